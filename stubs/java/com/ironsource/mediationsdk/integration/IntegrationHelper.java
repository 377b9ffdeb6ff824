// Stand-in for the IronSource integration checker: logs that the stand-in SDK is in use.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.i("IronSource", "stand-in SDK, no ad networks integrated");
    }
}
