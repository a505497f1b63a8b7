/*
 * Gson model that groups an app's activity extraction rules under its package name. The
 * constructor stores both arguments as given, so the list is the caller's own reference.
 */
package ias.com.iasdaemon.model.dp;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import java.util.List;

public class AppExtract {
    @SerializedName("package_name")
    @Expose
    public String package_name;

    @SerializedName("activities")
    @Expose
    public List<ActivityExtractor> activities;

    public AppExtract(String package_name, List<ActivityExtractor> activities) {
        this.package_name = package_name;
        this.activities = activities;
    }
}
