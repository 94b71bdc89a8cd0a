/** Stand-in for Fabric: accepts the kits and does nothing else. */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * This stub starts nothing, unlike Fabric, which initializes each kit it is given.
     */
    public static void with(Context context, Kit... kits) {
    }
}
