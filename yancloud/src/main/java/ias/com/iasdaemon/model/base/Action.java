package ias.com.iasdaemon.model.base;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

/**
 * One UI step on the way to a function: its kind (a click, a text input), the view it acts on and
 * the text it types.
 */
public class Action {
    @SerializedName("type")
    @Expose
    public String type;

    @SerializedName("xpath")
    @Expose
    public String xpath;

    @SerializedName("text")
    @Expose
    public String text;
}
