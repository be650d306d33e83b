/* Stand-in for the Fabric SDK: crash reporting is not rebuilt, so starting kits does nothing. */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
