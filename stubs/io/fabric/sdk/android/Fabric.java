/*
 * Stand-in for the Fabric crash-reporting service, which no registry here serves.
 * It starts no reporting and sends nothing: it only logs that the kits were handed in.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Gives a new instance on every call, unlike Fabric's shared one.
     */
    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "crash reporting stand-in: " + kits.length + " kit(s), nothing is reported");
        return new Fabric();
    }
}
