/*
 * Robolectric tests for GalleryActivity against the local PortalServer. They cover the gallery
 * list in two columns, and the empty-answer toast with the loading overlay still hidden. They also
 * cover JsonHttpClient giving null on failures, opening a gallery's pictures and then a picture's
 * swipe screen, and closing by back or the toolbar. GalleryActivity keeps its galleries, views and
 * base URL in static fields, so galleries is cleared before each build and every step waits with
 * settle.
 */
package caldavex.maalenet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.gallery.GalleryAdapter;
import app.gallery.GalleryGridAdapter;
import app.gallery.JsonHttpClient;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private GalleryActivity activity;

    @Before
    public void setUp() throws Exception {
        PortalServer.start();
        // Cleared so the activity built next starts without a list left over from an earlier test.
        GalleryActivity.galleries = null;
        Intent intent = new Intent(Intent.ACTION_VIEW).setClassName("caldavex.maalenet", GalleryActivity.class.getName());
        activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        settle();
    }

    /** Lets the load task's request and its onPostExecute, and the overlay's fade, run. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of 100 ms real sleep plus 100 ms of main-looper time, about 2 s of each,
        // let the background request finish and its posted work run.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private GridView grid(int id) {
        return (GridView) activity.findViewById(id);
    }

    @Test
    public void galleriesLoadIntoTwoColumns() {
        GridView galleries = grid(R.id.listViewGall);
        assertEquals(View.VISIBLE, galleries.getVisibility());
        assertEquals(2, galleries.getNumColumns());
        GalleryAdapter adapter = (GalleryAdapter) galleries.getAdapter();
        // The server answers with three galleries; the name check reads position 1's view straight
        // from the adapter.
        assertEquals(3, adapter.getCount());
        TextView name = (TextView) adapter.getView(1, null, galleries).findViewById(R.id.txt);
        assertEquals("ספורט", name.getText().toString());
        // After the fade the overlay is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, GalleryActivity.loadingOverlay.container.getVisibility());
        assertTrue(PortalServer.requests.contains("/app/get_galleries_new.php?v=1"));
    }

    @Test
    public void noGalleriesGiveTheToastAndTheOverlayStillFades() throws Exception {
        // One base URL leads to an endpoint that answers with something other than galleries, the
        // other to a missing path; both must end in the same toast.
        String[] answers = {"https://www.portal.example/app/add_usersPosts.php?", "https://www.portal.example/missing/"};
        for (String baseUrl : answers) {
            GalleryActivity.galleries = null;
            // Each round shows the overlay again and clears the toasts, so it is judged on its own
            // result.
            GalleryActivity.loadingOverlay.container.setVisibility(View.VISIBLE);
            ShadowToast.reset();
            GalleryActivity.baseUrl = baseUrl;
            new GalleryActivity.LoadGalleriesTask().execute();
            settle();
            // The base URL is the assertion message, naming which answer failed.
            assertEquals(baseUrl, "לא נמצאו תמונות", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, GalleryActivity.loadingOverlay.container.getVisibility());
        }
    }

    @Test
    public void aFailedRequestGivesNullNotAnEarlierAnswer() {
        JsonHttpClient client = new JsonHttpClient();
        HashMap<String, String> none = new HashMap<>();
        // An unusable address gives null. One client then gets a good POST answer and must still
        // give null for a missing path and for a PUT, not its earlier answer.
        assertNull(new JsonHttpClient().performRequest("no address", "GET", none));
        assertNotNull(client.performRequest(GalleryActivity.baseUrl + "app/get_galleries_new.php", "POST", none));
        assertNull(client.performRequest(GalleryActivity.baseUrl + "missing", "POST", none));
        assertNull(client.performRequest(GalleryActivity.baseUrl + "app/get_galleries_new.php", "PUT", none));
    }

    @Test
    public void aGalleryShowsItsPicturesAndBackReturns() throws Exception {
        // Position 2 is the third gallery, which has four pictures.
        grid(R.id.listViewGall).performItemClick(null, 2, 0);
        settle();
        GridView pictures = grid(R.id.gridViewSub);
        assertEquals(View.VISIBLE, GalleryActivity.gallerySubView.getVisibility());
        assertEquals(View.GONE, GalleryActivity.galleryView.getVisibility());
        assertEquals(3, pictures.getNumColumns());
        assertEquals(4, ((GalleryGridAdapter) pictures.getAdapter()).getCount());

        // Tapping picture 1 starts GallerySwipe with curImage 1 and the full array, whose second
        // item has id 302.
        pictures.performItemClick(null, 1, 0);
        Intent swipe = shadowOf(activity).getNextStartedActivity();
        assertEquals(GallerySwipe.class.getName(), swipe.getComponent().getClassName());
        assertEquals(1, swipe.getIntExtra("curImage", -1));
        JSONArray pics = new JSONArray(swipe.getStringExtra("objectsArray"));
        assertEquals("302", pics.getJSONObject(1).getString("id"));

        // The first back returns from the pictures to the list, and the second finishes the
        // activity.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, GalleryActivity.galleryView.getVisibility());
        assertEquals(View.GONE, GalleryActivity.gallerySubView.getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarBackCloses() {
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        // Closing shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }
}
