/* Stand-in for the Crashlytics kit of the Fabric SDK: an empty kit, crash reporting is not rebuilt. */
package com.crashlytics.android;

public class Crashlytics {
}
