/*
 * Drives the full-screen gallery pager through its buttons, menu key and touch events against the
 * local portal server, and checks what each action shows, requests or writes. Every test starts
 * from the state open() builds. That state is the third gallery's pictures from the galleries
 * JSON, an emptied Picasso cache, two MediaStore rows captured into one shared byte buffer, and an
 * activity opened at index first. Activities are only made through start() and only waited on
 * through settle(). A test that changes first or the hq preference therefore reopens through
 * start() to see the effect.
 */
package caldavex.maalenet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import app.gallery.GalleryImageView;
import com.squareup.picasso.Picasso;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

/** GallerySwipe opened as the galleries screen opens it: gallery 3 (pics 301-304) at its second picture. */
@RunWith(RobolectricTestRunner.class)
public class GallerySwipeTest {
    /**
     * Permission name passed to onRequestPermissionsResult; the application is granted it through
     * the shadow only where a test wants the share to go through.
     */
    static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared sink for both MediaStore rows registered in open(), so save and share checks only see
     * that some bytes arrived, whichever row was used; tests reset it between actions.
     */
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    JSONArray pics;
    GallerySwipe gs;
    /**
     * Zero-based index sent as curImage; 1 makes the counter read 2/4, so the shown number is the
     * index plus one over the picture count.
     */
    int first = 1;

    @Before
    public void open() throws Exception {
        PortalServer.start();
        // Index 2 is the third gallery object; its pics array goes to the activity as a JSON
        // string.
        pics = new JSONArray(Files.readString(Path.of("stubs/portal/data/galleries.json")))
                .getJSONObject(2).getJSONArray("pics");
        for (int i = 0; i < 8; i++) { // Picasso's memory cache outlives a test
            // i/2 picks pictures 0 to 3 and i%2 alternates the w-480 and n keys, e.g. i=5
            // invalidates the n url of the third picture, so every image is fetched again and
            // shows up in PortalServer.requests.
            Picasso.with(app).invalidate(pics.getJSONObject(i / 2).getString(i % 2 == 0 ? "w-480" : "n"));
        }
        for (int i = 1; i < 3; i++) { // what goes into MediaStore rows 1 and 2
            // Robolectric's content resolver has no stream for these uris unless one is
            // registered; both rows write into the same jpeg buffer.
            shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/" + i), jpeg);
        }
        gs = start();
    }

    GallerySwipe start() throws Exception {
        Intent i = new Intent(app, GallerySwipe.class).putExtra("objectsArray", pics.toString()).putExtra("curImage", first);
        // setup() runs create, start and resume and makes the activity visible, so layout and the
        // first page load begin before settle().
        GallerySwipe a = Robolectric.buildActivity(GallerySwipe.class, i).setup().get();
        settle();
        return a;
    }

    static void settle() throws Exception {
        // Fifteen rounds give about 1.5 s: the real sleep lets network and decode threads finish,
        // and idleFor runs what they posted to the main looper and advances its clock for timed
        // work.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    String text(int id) {
        return ((TextView) gs.findViewById(id)).getText().toString();
    }

    int image(int id) {
        // getCreatedFromResId is the resource id the shadow drawable was built from, so icons are
        // compared by their R.drawable id.
        return shadowOf(((ImageView) gs.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String likes(String what) throws Exception { // picture 303 for the app's user
        String url = "https://www.photo-portal.example/app/likes.php?pic=303&username=YOUR_USERNAME&do=";
        // Reads the whole reply body as a string; do=add records a like and do=get returns the
        // JSON the tests compare.
        return new String(new URL(url + what).openStream().readAllBytes());
    }

    void assertShared(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        // The shared uri is MediaStore row 1, and a non-empty buffer shows the image bytes were
        // written before the intent went out.
        assertEquals("content://media/external/images/media/1", share.getExtras().get(Intent.EXTRA_STREAM).toString());
        assertTrue(jpeg.size() > 0);
    }

    @Test
    public void pagesFollowTheCounterAndFetchLikes() throws Exception {
        // Opened at index 1, the counter reads 2/4 and the second picture's w480 file has been
        // requested.
        assertEquals("2/4", text(R.id.galNum));
        assertTrue(PortalServer.requests.contains("/pics/g3-2-w480.png"));
        // The like is added on the server before paging, so the count checked below can only come
        // from a fetch made when index 2 is selected.
        likes("add");
        gs.viewPager.setCurrentItem(2);
        settle();
        assertEquals("3/4", text(R.id.galNum));
        // Selecting index 2 also requests the fourth picture, a neighbour page loaded ahead.
        assertTrue(PortalServer.requests.contains("/pics/g3-4-w480.png"));
        assertEquals("1 אהבו", text(R.id.galLikes));
        assertEquals(R.drawable.like_full, image(R.id.galLikesImg));
        first = 2; // opened at the liked picture: its likes show at once
        // Reopening covers the path where the liked picture is the opening page rather than one
        // paged to.
        gs = start();
        assertEquals("1 אהבו", text(R.id.galLikes));
    }

    @Test
    public void likeTapFlipsAtOnceAndTellsThePortal() throws Exception {
        gs.viewPager.setCurrentItem(2);
        settle();
        // Text and icon are checked before settle(), so they must change on the tap itself, not
        // after the portal answers.
        gs.findViewById(R.id.likes).performClick();
        assertEquals("1 אהבו", text(R.id.galLikes));
        assertEquals(R.drawable.like_full, image(R.id.galLikesImg));
        settle();
        // After settling, the server holds one like for picture 303.
        assertEquals("{\"success\":1,\"num\":1}", likes("get"));
        gs.findViewById(R.id.likes).performClick();
        // A count of zero shows an empty label rather than 0.
        assertEquals("", text(R.id.galLikes));
        assertEquals(R.drawable.like, image(R.id.galLikesImg));
        settle();
        assertEquals("{\"success\":0,\"num\":0}", likes("get"));
    }

    @Test
    public void hqTogglesKeyLookAndPreference() throws Exception {
        // Turning hq on switches the current page to its n file and restyles the key's icon and
        // text colour.
        gs.findViewById(R.id.hq).performClick();
        settle();
        assertTrue(PortalServer.requests.contains("/pics/g3-2-n.png"));
        assertEquals(R.drawable.hq_full, image(R.id.hqImg));
        assertEquals(0xff4d8fff, ((TextView) gs.findViewById(R.id.hqTxt)).getCurrentTextColor());
        // The new activity reads the saved setting: the key starts highlighted and the neighbour
        // page, the first picture, is loaded as its n file.
        gs = start();
        assertEquals(R.drawable.hq_full, image(R.id.hqImg));
        assertTrue(PortalServer.requests.contains("/pics/g3-1-n.png"));
        // No settle here: the icon and the stored preference change within the click.
        gs.findViewById(R.id.hq).performClick();
        assertEquals(R.drawable.hq, image(R.id.hqImg));
        // Default 1 means the check also fails if the key was removed instead of written as 0.
        assertEquals(0, app.getSharedPreferences("Maalenet", Context.MODE_PRIVATE).getInt("hq", 1));
    }

    @Test
    public void downloadSavesTheShownImageOrSaysItFailed() {
        // The first save goes to MediaStore row 1 and lands in jpeg.
        gs.findViewById(R.id.download).performClick();
        assertTrue(jpeg.size() > 0);
        assertEquals("התמונה נשמרה בהצלחה לגלריית התמונות שלך", ShadowToast.getTextOfLatestToast());
        // Row 2 is re-registered with a stream that fails on close, so the second save must show
        // the error toast.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/2"), new ByteArrayOutputStream() {
            public void close() throws java.io.IOException {
                throw new java.io.IOException("storage full");
            }
        });
        gs.findViewById(R.id.download).performClick();
        assertEquals("התרחשה שגיאה, נסה שנית", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAsksForStorageUnderCode225() {
        gs.findViewById(R.id.shareImg).performClick();
        // The tap asks for storage instead of sharing, under request code 225.
        assertEquals(225, shadowOf(gs).getLastRequestedPermission().requestCode);
        shadowOf(gs).getNextStartedActivity(); // the permission request
        // A denial shows the storage toast and starts nothing.
        gs.onRequestPermissionsResult(225, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(gs).getNextStartedActivity());
        // The app-wide grant goes with the granted result, as the system would hold it after the
        // dialog.
        shadowOf(app).grantPermissions(STORAGE);
        gs.onRequestPermissionsResult(225, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertShared(shadowOf(gs).getNextStartedActivity());
    }

    @Test
    public void menuKeyOffersSaveShareCancel() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Both the down and the up event go through the decor view, as a real key press
            // delivers them.
            gs.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_MENU));
        }
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"שמור תמונה", "שתף תמונה", "ביטול"}, dialog.getItems());
        // Item 1 shares; the same dialog is clicked again for the other items.
        dialog.clickOnItem(1);
        assertShared(shadowOf(gs).getNextStartedActivity());
        // Reset so that the save below must write its own bytes.
        jpeg.reset();
        dialog.clickOnItem(0);
        assertTrue(jpeg.size() > 0);
        // The menu's save shows a different success toast from the download button's.
        assertEquals("נשמר בהצלחה", ShadowToast.getTextOfLatestToast());
        dialog.clickOnItem(2);
        assertNull(shadowOf(gs).getNextStartedActivity());
    }

    static MotionEvent touch(int action, float... xs) { // pointer i at (xs[i], 200)
        int[] ids = new int[xs.length];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            ids[i] = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xs[i];
            c[i].y = 200;
        }
        // Pointer ids equal their index; all events are at time 0 with no meta state, precision 1
        // and no device, source or flags.
        return MotionEvent.obtain(0, 0, action, xs.length, ids, c, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsThePageAndTheFingerLeftDragsIt() {
        GalleryImageView page = gs.mainImage;
        // Finger 0 at 60 and then finger 1 at 260 start 200 px apart; the action's upper byte (1
        // << 8) marks pointer index 1 as the one going down.
        page.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60));
        page.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 60, 260));
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 290));
        // The spread grows from 200 to 260 and then to 300, so the zoom must end above 1.
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 310));
        page.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 10, 310)); // the first finger lifts
        assertTrue(page.zoom > 1);
        // Snapshot of the drawn matrix after the pinch.
        Matrix drawn = new Matrix(page.getImageMatrix());
        // The remaining finger was last at 310, so one pointer at 340 is a 30 px drag; the
        // expected matrix is the snapshot moved 30 px right and not rescaled.
        page.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 340));
        drawn.postTranslate(30, 0);
        assertEquals(drawn, page.getImageMatrix());
    }

    @Test
    public void closeFinishes() {
        // The close key finishes the activity.
        gs.findViewById(R.id.closeImg).performClick();
        assertTrue(gs.isFinishing());
    }
}
