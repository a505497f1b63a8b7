package ias.com.iasdaemon.util;

import android.content.Context;
import android.content.res.Resources;

public class ViewUtil {

    /**
     * The entry name of the resource id in the package's resources ("title" for R.id.title), or
     * null when the package or the id is unknown.
     */
    public static String getFieldName(Context context, String pkgName, int id) {
        try {
            return context.getPackageManager().getResourcesForApplication(pkgName).getResourceEntryName(id);
        } catch (Resources.NotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the class or one of its super classes is named RecyclerView (of any support
     * library), which this code can't link against.
     */
    public static boolean fromRecyclerView(Class<?> viewClass) {
        for (Class<?> c = viewClass; c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("RecyclerView"))
                return true;
        }
        return false;
    }
}
