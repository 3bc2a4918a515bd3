package caldavex.maalenet;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;

import com.onesignal.OneSignal;

/**
 * Process-wide setup that runs once, before any activity, service or receiver is created.
 */
public class Maalenet extends Application {

    /**
     * This method is for use in emulated process environments.  It will
     * never be called on a production Android device, where processes are
     * removed by simply killing them; no user code (including this callback)
     * is executed when doing so.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Called when the application is starting, before any other application
     * objects have been created.  Implementations should be as quick as
     * possible (for example using lazy initialization of state) since the
     * time spent in this function directly impacts the performance of
     * starting the first activity, service, or receiver in a process.
     * If you override this method, be sure to call super.onCreate().
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= 24) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        // These calls run in this order at every process start, ahead of the first activity.
        OneSignal.initWithContext(this);
        OneSignal.H();

        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");

        OneSignal.V(new OneSignal.t_2() {

        });
        OneSignal.g();
    }

    /**
     * Called by the system when the device configuration changes while your
     * component is running.  Note that, unlike activities, other components
     * are never restarted when a configuration changes: they must always deal
     * with the results of the change, by checking the current configuration
     * values and/or handling it in the callback methods.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * This is called when the overall system is running low on memory,
     * and would like actively running processes to tighten their belts.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
