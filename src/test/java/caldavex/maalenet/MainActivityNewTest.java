/*
 * Checks the main portal screen: how the process starts, where each kind of link in the page
 * leads, how the refresh spinner tracks page loads, and how a missing connection hands off to
 * InternetActivity and back. setUp() builds a fresh MainActivityNew for each test and keeps its
 * WebView client. follow() feeds that client one link at a time and returns what it started, or
 * null when it started nothing.
 */
package caldavex.maalenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import app.gallery.RefreshWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityNewTest {
    /**
     * Home page the activity loads first; most links below are built on it so the client treats
     * them as portal pages.
     */
    private static final String PORTAL = "https://www.news-portal.example/";
    private Application app;
    private MainActivityNew main;
    private RefreshWebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        // The cast fails unless the activity installs a RefreshWebViewClient.
        client = (RefreshWebViewClient) main.webView.getWebViewClient();
    }

    /** Follows the link as a tap in the page would; returns what it started. */
    private Intent follow(String url) {
        // Every link tested, even a plain article, must be taken over by the client; the article
        // case shows the client then loads the page itself.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, url));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void processStartsMaalenetAndTheLauncherShowsThePortal() {
        assertTrue(app instanceof Maalenet);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivityNew.class.getName(), launcher.getComponent().getClassName());
        assertEquals(PORTAL, shadowOf(main.webView).getLastLoadedUrl());
        // Both static fields point at the live activity after setup.
        assertEquals(main, MainActivityNew.instance);
        assertEquals(main, MainActivityNew.mainActivity);
        main.findViewById(R.id.reportBtn).performClick();
        // The report button opens the report form.
        assertEquals(PictureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksGoToScreensAndApps() {
        assertEquals(Intent.ACTION_DIAL, follow("tel:031234567").getAction());
        assertEquals(GalleryActivity.class.getName(), follow(PORTAL + "galleries-app").getComponent().getClassName());
        // num becomes curImage, and the raw pics text is passed on unchanged as objectsArray.
        Intent viewer = follow(PORTAL + "imageviewer?num=2&pics=[{\"href\":\"a\"}]");
        assertEquals(ArticleGallery.class.getName(), viewer.getComponent().getClassName());
        assertEquals(2, viewer.getIntExtra("curImage", -1));
        assertEquals("[{\"href\":\"a\"}]", viewer.getStringExtra("objectsArray"));
        // A num that is not a number falls back to 0.
        assertEquals(0, follow(PORTAL + "imageviewer?num=x&pics=[]").getIntExtra("curImage", -1));
        Intent chooser = follow(PORTAL + "a?x=1&facebookshare=1");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the page link with facebookshare=1 removed, which leaves the trailing
        // &.
        assertEquals(PORTAL + "a?x=1&", share.getStringExtra(Intent.EXTRA_TEXT));
        // blank=1 opens the link itself, an empty blank value starts nothing, and a link value
        // opens that link.
        assertEquals(Uri.parse(PORTAL + "b?blank=1"), follow(PORTAL + "b?blank=1").getData());
        assertNull(follow(PORTAL + "b?blank="));
        assertEquals(Uri.parse("https://other.example/c"), follow(PORTAL + "b?blank=https://other.example/c").getData());
        // The blank: scheme opens what follows it only when that is a link.
        assertNull(follow("blank:nothing"));
        assertEquals(Uri.parse("https://other.example/d"), follow("blank:https://other.example/d").getData());
        assertEquals(Intent.ACTION_SENDTO, follow("mailto:news@portal.example").getAction());
        assertEquals(Uri.parse("geo:32.0,34.8"), follow("geo:32.0,34.8").getData());
        // An ordinary portal page starts nothing and is loaded into the WebView instead.
        assertNull(follow(PORTAL + "article/1"));
        assertEquals(PORTAL + "article/1", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void appsThatAreMissing() {
        // With activity checking on, Robolectric throws when an intent resolves to nothing, so
        // each null below means the client handled the missing app.
        shadowOf(app).checkActivities(true);
        assertNull(follow("whatsapp://send?text=hi"));
        // A messaging link with no app shows a toast naming the missing app.
        assertEquals("WhatsApp לא מותקנת אפליקציית על המכשיר", ShadowToast.getTextOfLatestToast());
        assertNull(follow("tel:031234567"));
        assertNull(follow("mailto:news@portal.example"));
        assertNull(follow("geo:32.0,34.8"));
        // A store activity is registered only for this market details intent.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        // A navigation link with no app falls back to the store page, which now resolves.
        assertEquals(market.getData(), follow("waze://?ll=32.0,34.8").getData());
    }

    @Test
    public void spinnerFollowsThePageAndAPullReloads() throws Exception {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeLayout);
        // The spinner follows the client's page callbacks.
        client.onPageStarted(main.webView, PORTAL, null);
        assertTrue(swipe.isRefreshing());
        client.onPageFinished(main.webView, PORTAL);
        assertFalse(swipe.isRefreshing());
        // The listener is private in SwipeRefreshLayout, so it is read by reflection to run a pull
        // without a gesture; this depends on the library's field name.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A pull reloads the current page exactly once.
        assertEquals(1, shadowOf(main.webView).getReloadInvocations());
    }

    @Test
    public void offlineAsksInternetActivityAndFollowsItsAnswer() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the connection can be restored later in the test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, creation asks InternetActivity for a result and loads nothing.
        MainActivityNew offline = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        IntentForResult asked = shadowOf(offline).getNextStartedActivityForResult();
        assertEquals(InternetActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertNull(shadowOf(offline.webView).getLastLoadedUrl());

        InternetActivity retry = Robolectric.buildActivity(InternetActivity.class, asked.intent).setup().get();
        // The retry button returns RESULT_OK.
        retry.findViewById(R.id.btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(retry).getResultCode());
        // The network is back before the OK result arrives, so the main screen then loads the
        // portal.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(offline).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals(PORTAL, shadowOf(offline.webView).getLastLoadedUrl());

        InternetActivity back = Robolectric.buildActivity(InternetActivity.class, asked.intent).setup().get();
        // Backing out of the offline screen returns RESULT_CANCELED, and that result finishes the
        // main screen.
        back.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        shadowOf(offline).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(offline.isFinishing());
    }
}
