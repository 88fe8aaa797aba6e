// Stand-in for the Fabric SDK entry point: no reporting service here; with() only logs the kits it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        Log.d("Fabric", "with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
