package ias.com.iasdaemon.model.base;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

/**
 * A function link as stored: its lists are kept as JSON strings, which FunctionLink.fromFDL parses.
 */
public class FunctionDeepLink {
    @SerializedName("did")
    @Expose
    int did;

    @SerializedName("type")
    @Expose
    String type;

    @SerializedName("target_activity")
    @Expose
    String targetActivity;

    @SerializedName("launch_activity")
    @Expose
    String launchActivity;

    /** JSON of a List of IntentInfo */
    @SerializedName("deep_link")
    @Expose
    String deepLink;

    /** JSON of a List of Action */
    @SerializedName("action")
    @Expose
    String action;

    /** JSON of a List of PageAction */
    @SerializedName("pageActions")
    @Expose
    String pageActions;

    public int getDid() {
        return did;
    }

    public String getType() {
        return type;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public String getLaunchActivity() {
        return launchActivity;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getAction() {
        return action;
    }

    public String getPageActions() {
        return pageActions;
    }
}
