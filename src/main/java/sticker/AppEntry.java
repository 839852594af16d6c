package sticker;

import android.content.pm.ResolveInfo;

/**
 * Holds one ResolveInfo with its label, package and activity names. The constructor is the only
 * method that assigns the fields, but they are package-private, so same-package code can still
 * change them.
 */
public class AppEntry {

    ResolveInfo resolveInfo;
    String label;
    String packageName;
    String activityName;

    public AppEntry(ResolveInfo ri, String l, String pn, String an) {
        resolveInfo = ri;
        label = l;
        packageName = pn;
        activityName = an;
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
