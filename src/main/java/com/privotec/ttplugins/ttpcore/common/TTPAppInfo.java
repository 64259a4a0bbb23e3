/*
 * The host app as the suite sees it: the activity it runs in and the app's version name.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.app.Activity;
import android.content.pm.PackageManager;

public class TTPAppInfo {
    private final Activity activity;

    public TTPAppInfo(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The version name from the package manager, or null when it has none. */
    public String getAppVer() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
