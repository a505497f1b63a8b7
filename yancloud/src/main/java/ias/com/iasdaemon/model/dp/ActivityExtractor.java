/*
 * Gson model of one activity's extraction rule: the activity name (JSON key activityName), a type
 * string, and a map from keys to ViewPath entries.
 */
package ias.com.iasdaemon.model.dp;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import java.util.HashMap;

public class ActivityExtractor {
    @SerializedName("activityName")
    @Expose
    public String activity_name;

    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("content")
    @Expose
    public HashMap<String, ViewPath> content;
}
