// Stand-in for the ActiveAndroid ORM, written from this app's callers: reads manifest meta-data.
package com.activeandroid.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The application's meta-data value for name, or null. */
    @SuppressWarnings("deprecation")
    public static Object getMetaData(Context context, String name) {
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return data == null ? null : data.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
