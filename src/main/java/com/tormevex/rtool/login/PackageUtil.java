package com.tormevex.rtool.login;

import android.content.Context;
import android.content.pm.PackageManager;

/** Asks the package manager whether another app is installed and which version it is. */
public class PackageUtil {

    public static boolean isInstalled(Context context, String pkg) {
        return getPkgVersionName(context, pkg) != null;
    }

    public static String getPkgVersionName(Context context, String pkg) {
        try {
            String name = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
