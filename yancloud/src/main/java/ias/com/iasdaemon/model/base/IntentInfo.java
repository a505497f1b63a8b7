package ias.com.iasdaemon.model.base;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import java.util.Map;

/**
 * One intent of a deep link: its action, its uri and its extras (values may hold ${name}
 * placeholders).
 */
public class IntentInfo {
    @SerializedName("action")
    @Expose
    public String action;

    @SerializedName("uri")
    @Expose
    public String uri;

    @SerializedName("extras")
    @Expose
    public Map<String, String> extras;
}
