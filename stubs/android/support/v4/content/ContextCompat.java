/* Stand-in for the support library's ContextCompat: hands on to the framework's Context. */
package android.support.v4.content;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        return context.startForegroundService(intent);
    }
}
