/*
 * Pairs an Android ResolveInfo with a label, package name and activity name; the constructor sets
 * all four package-private fields and the getters only read them.
 */
package sticker;

import android.content.pm.ResolveInfo;

public class AppEntry {

    ResolveInfo resolveInfo;
    String label;
    String packageName;
    String activityName;

    public AppEntry(ResolveInfo resolveInfo, String label, String packageName, String activityName) {
        this.resolveInfo = resolveInfo;
        this.label = label;
        this.packageName = packageName;
        this.activityName = activityName;
    }

    public String getLabel() {
        return label;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getActivityName() {
        return activityName;
    }
    public ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

}
