/*
 * Runs the app once as a device would and records what ends up on screen: the launcher activity,
 * or the screen one link leads to. start() passes every activity through show() so background
 * loads finish before anything is read. It uses find() to reach the WebView whose client decides
 * where a link goes, then draws the final window into a PNG. NATIVE graphics mode and the fixed
 * 360x640 dp qualifiers make the drawing real pixels at a known size.
 */
package caldavex.maalenet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/**
 * The start (README): Robolectric, the host here, creates the application and the manifest's
 * launcher activity as a phone does, with the portal stand-in up. -Dopen=<link> hands one link to
 * the shown WebView's client as a tap in the page would; an activity that this starts is shown in
 * turn. Prints the screen shown and writes its screenshot to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launch {

    @Test
    public void start() throws Exception {
        // The portal server must be up before the launcher activity loads its page.
        PortalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        System.out.println("application: " + context.getClass().getName());
        // The launch intent is resolved from the manifest, so the first screen is whatever
        // activity the manifest marks as launcher.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = show(launcher);
        String link = System.getProperty("open");
        if (link != null) {
            WebView page = find(shown.getWindow().getDecorView());
            // Calls the client directly; if the window holds no WebView, find returns null and
            // this line throws.
            page.getWebViewClient().shouldOverrideUrlLoading(page, link);
            // Only an activity started by the client is seen here; a link the WebView loads itself
            // leaves this null.
            Intent next = shadowOf(shown).getNextStartedActivity();
            System.out.println("link " + link + " -> " + next);
            // Only an explicit intent into this package is shown; implicit ones, such as dial or
            // share intents, have no component and are only printed.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(context.getPackageName())) {
                shown = show(next);
            }
        }
        System.out.println("screen: " + shown.getClass().getName() + (ShadowToast.getLatestToast() == null ? "" : ", toast: " + ShadowToast.getTextOfLatestToast()));
        View decor = shown.getWindow().getDecorView();
        // Width and height come from the laid-out decor view, so the qualifiers fix the image
        // size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist or FileOutputStream throws; quality 100 has no
        // effect on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Creates, starts and shows the activity the intent names, then lets its work finish. */
    private static Activity show(Intent intent) throws Exception {
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Background loads (AsyncTask, Picasso) post their results to the main looper, and Picasso
        // fades pictures in by the clock.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    /**
     * Depth-first search in child order: returns the first WebView found, or null when the tree
     * has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
