/*
 * Plain data holder for an app's package name, version name, version code and display name.
 */
package ias.com.iasdaemon.model.base;

public class AppInfo {
    public String packageName;
    public String versionName;
    public int versionCode;
    public String appName;
}
