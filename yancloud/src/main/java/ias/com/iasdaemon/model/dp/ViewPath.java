package ias.com.iasdaemon.model.dp;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

/**
 * Where a value is read on a page: the view's xpath and its resource id.
 */
public class ViewPath {
    @SerializedName("xpath")
    @Expose
    public String xpath;

    @SerializedName("resource_id")
    @Expose
    public String resource_id;
}
