/*
 * Gson model of one function link, with annotated fields mapped to JSON keys. fromFDL fills an
 * instance from a FunctionDeepLink: it copies the id, type and activity names directly, and parses
 * that object's serialized deep links, actions and page actions into typed lists. Apart from
 * fromFDL, the getters and setters only read and replace fields.
 */
package ias.com.iasdaemon.model.base;

import com.google.iasgson.Gson;
import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;
import com.google.iasgson.reflect.TypeToken;

import java.util.List;

public class FunctionLink {

    int did;
    @SerializedName("type")
    @Expose
    String type;

    /**
     * Read and written under the key app_url; fromFDL does not touch it, so it keeps whatever
     * value it had before that call.
     */
    @SerializedName("app_url")
    @Expose
    String app_ur;

    @SerializedName("deep_link")
    @Expose
    List<IntentInfo> deepLink;

    @SerializedName("action")
    @Expose
    List<Action> action;

    @SerializedName("target_activity")
    @Expose
    String targetActivity;

    @SerializedName("launch_activity")
    @Expose
    String launchActivity;

    @SerializedName("pageActions")
    @Expose
    List<PageAction> pageActions;

    public String getApp_ur() {
        return app_ur;
    }

    public void setApp_ur(String app_ur) {
        this.app_ur = app_ur;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDid() {
        return did;
    }

    public void setDid(int did) {
        this.did = did;
    }

    public List<IntentInfo> getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(List<IntentInfo> deepLink) {
        this.deepLink = deepLink;
    }

    public List<Action> getAction() {
        return action;
    }

    public void setAction(List<Action> action) {
        this.action = action;
    }

    public String getTargetActivity() {
        return targetActivity;
    }

    public void setTargetActivity(String targetActivity) {
        this.targetActivity = targetActivity;
    }

    public String getLaunchActivity() {
        return launchActivity;
    }

    public void setLaunchActivity(String launchActivity) {
        this.launchActivity = launchActivity;
    }

    public List<PageAction> getPageActions() {
        return pageActions;
    }

    public void setPageActions(List<PageAction> pageActions) {
        this.pageActions = pageActions;
    }

    /**
     * Overwrites every field except app_ur. Each list is replaced by Gson's parse of the matching
     * FunctionDeepLink value.
     */
    public void fromFDL(FunctionDeepLink functionDeepLink) {
        this.did = functionDeepLink.getDid();
        this.type = functionDeepLink.getType();
        this.targetActivity = functionDeepLink.getTargetActivity();
        this.launchActivity = functionDeepLink.getLaunchActivity();

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // IntentInfo objects rather than untyped maps; the two parses below do the same for Action
        // and PageAction.
        this.deepLink = gson.fromJson(functionDeepLink.getDeepLink(),
                new TypeToken<List<IntentInfo>>() {
                }.getType());
        this.action = gson.fromJson(functionDeepLink.getAction(),
                new TypeToken<List<Action>>() {
                }.getType());
        this.pageActions = gson.fromJson(functionDeepLink.getPageActions(),
                new TypeToken<List<PageAction>>() {
                }.getType());
    }
}
