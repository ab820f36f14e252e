// Stand-in for the host platform's application metadata: an app number maps to its app id.
package kd.bos.entity;

public class AppMetadataCache {

    /** The stand-in uses the app number as its id. */
    public static AppInfo getAppInfo(String appNumber) {
        return appNumber == null ? null : new AppInfo(appNumber);
    }
}
