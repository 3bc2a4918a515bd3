// Stand-in for the push-notification SDK's entry class, with the members Maalenet calls. The push
// service can't be reached here, so each call is only logged; nothing is sent or received.
package com.onesignal;

import android.content.Context;
import android.util.Log;

public final class OneSignal {

    /** The handler Maalenet hands to V; it declares nothing that is called. */
    public interface t_2 {
    }

    public static void initWithContext(Context context) {
        Log.d("PushStandIn", "initWithContext " + context.getPackageName());
    }

    public static void H() {
        Log.d("PushStandIn", "H");
    }

    public static void setAppId(String appId) {
        Log.d("PushStandIn", "setAppId " + appId);
    }

    public static void V(t_2 handler) {
        Log.d("PushStandIn", "V");
    }

    public static void g() {
        Log.d("PushStandIn", "g");
    }
}
