package com.jalvaro.lagujrocksv2;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public class ActivityNames
{
    /**
     * The label of the activity at index of activity_000_classes, as the manifest gives it, or the
     * application's name when the index is not in the list.
     */
    public static String getActivityName(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            try {
                PackageManager pm = context.getPackageManager();
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            }
            catch (PackageManager.NameNotFoundException e) {
                return classNames[index];
            }
        }
        return context.getString(R.string.app_name);
    }
}
