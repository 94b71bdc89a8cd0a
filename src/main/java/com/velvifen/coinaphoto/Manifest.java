/*
 * Exposes the app's cloud-to-device messaging permission name as a compile-time constant.
 */
package com.velvifen.coinaphoto;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.velvifen.coinaphoto.permission.C2D_MESSAGE";
    }
}
