// Stand-in for the gateway SDK's app.gateway.GatewayPoster (no registry serves the SDK): the
// app's user agent for its HTTPS posts.
package app.gateway;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GatewayPoster {

    private GatewayPoster() {
    }

    /** For example "com.fenbevex.sealoneble/1.0 (Android 15)". */
    public static String buildUserAgent(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version known
        }
        return context.getPackageName() + "/" + (version != null ? version : "0")
                + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
