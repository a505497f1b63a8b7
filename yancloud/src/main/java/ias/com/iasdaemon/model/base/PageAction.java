/*
 * Binds, through Gson annotations, one activity name to the list of Action steps taken on that
 * page, kept in list order.
 */
package ias.com.iasdaemon.model.base;

import com.google.iasgson.annotations.Expose;
import com.google.iasgson.annotations.SerializedName;

import java.util.List;

/**
 * The steps taken on one page (activity).
 */
public class PageAction {
    @SerializedName("activity")
    @Expose
    public String activity;

    @SerializedName("actions")
    @Expose
    public List<Action> actions;
}
