/*
 * Tests the report form: its field checks, the camera and gallery flows with their permission
 * requests, the photo previews, and the upload of photos followed by the post. choose() taps a
 * slot and a dialog item, and answer() and grantAll() settle permission requests. camera() and
 * gallery() then return a picture the way those apps do, and waitFor() lets background tasks
 * finish. toast() prefixes the toast count, so every check also proves how many toasts came before
 * it.
 */
package caldavex.maalenet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.core.content.FileProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

/**
 * The report form as the main screen's button opens it. The test plays the host: the permission
 * dialog, the camera and gallery apps; the portal stand-in takes the uploads and the post.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureActivityTest {
    /**
     * Storage toast text shared by the denial cases, which compare it after a count prefix.
     */
    private static final String STORAGE = "כדי לצרף תמונה, יש לאפשר שימוש בהרשאה 'אחסון'";
    private PictureActivity activity;
    /**
     * Request codes answered so far, each followed by a space, in the order they came.
     */
    private String asked = "";

    @Before
    public void open() throws Exception {
        PortalServer.start();
        // FileProvider keeps its roots in a static cache, but each test here has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The form is opened from the main screen's report button so it gets the same intent a
        // user's tap gives.
        Activity main = Robolectric.buildActivity(MainActivityNew.class).setup().get();
        main.findViewById(R.id.reportBtn).performClick();
        activity = Robolectric.buildActivity(PictureActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void formReportsTheFirstEmptyFieldAndPostsWhenAllAreFilled() throws Exception {
        // Checks stop at the first empty field, name then email then text; the rising count shows
        // each submit raised one toast.
        assertEquals("1:חובה למלא את שמך המלא", submit("", "", "t"));
        assertEquals("2:חובה למלא כתובת מייל", submit("n", "", "t"));
        assertEquals("3:חובה לכתוב את תוכן הידיעה", submit("n", " ", ""));
        // The return is ignored; a space in the email field passes the check and the post goes
        // out.
        submit("n", " ", "t"); // whitespace counts as filled
        waitFor(activity::isFinishing);
        // The email is posted untrimmed.
        assertEquals(" ", PortalServer.posts.get(0).get("frmEmail"));
    }

    @Test
    public void chooserCameraAsksCameraThenStorageAndShowsTheCaptureScaled() throws Exception {
        activity.findViewById(R.id.photo3).performClick();
        assertArrayEquals(new CharSequence[] {"צלם תמונה חדשה", "בחר תמונה מהגלריה", "ביטול"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Cancel asks for nothing and starts nothing.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        camera(R.id.photo3, 1300);
        // The camera asks 224 and then 228, each answered with a grant.
        assertEquals("224 228 ", asked);
        // A 1300 px capture is shown at 650 px, half its size.
        assertEquals("650x650", shown(R.id.photo3).getWidth() + "x" + shown(R.id.photo3).getHeight());
        // Only the tapped slot shows the picture.
        assertNull(shown(R.id.photo1));
    }

    @Test
    public void galleryAsksStorageThenPicksAndShowsThePick() throws Exception {
        gallery(R.id.photo2, 1300);
        // The gallery only needs storage, asked under 227.
        assertEquals("227 ", asked);
        // The same halving as the camera: 1300 becomes 650.
        assertEquals(650, shown(R.id.photo2).getWidth());
        assertNull(shown(R.id.photo1));
    }

    @Test
    public void aPickReachesAFormRecreatedWhileThePickerWasOpen() throws Exception {
        File file = new File(activity.getFilesDir(), "picked.png");
        Files.write(file.toPath(), png(60));
        // Result delivered with no slot chosen first, as after the form is recreated while the
        // picker is open; it must be taken without an error toast.
        activity.onActivityResult(34962, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void eachDenialShowsItsToast() throws Exception {
        // Camera item, then a denial of the camera request.
        choose(R.id.photo1, 0);
        answer(false);
        assertEquals("1:לא ניתן להשתמש במצלמה", toast());
        choose(R.id.photo1, 0);
        answer(true);
        // Camera granted and storage denied gives the storage toast.
        answer(false);
        assertEquals("2:" + STORAGE, toast());
        // Gallery item: only storage is asked, and it is denied.
        choose(R.id.photo1, 1);
        answer(false);
        assertEquals("3:" + STORAGE, toast());
        // storage taken back while the camera app ran: asked again (223)
        choose(R.id.photo1, 0);
        // Camera is held from the earlier grant, so the pending request is granted and the capture
        // starts.
        answer(true);
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Storage is revoked while the capture runs, so returning the result asks again.
        shadowOf(activity.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The new request comes under 223, and its denial gives a third storage message.
        assertEquals(223, answer(false));
        assertEquals("4:כדי להשתמש בתמונה יש לאפשר שימוש בהרשאה 'אחסון'", toast());
    }

    @Test
    public void submitUploadsEachPhotoAndPostsTheirLinksOrFadesOnFailure() throws Exception {
        // The overlay comes from a static field of PictureActivity, so it is the one the task
        // toggles.
        View overlay = PictureActivity.loadingOverlay.container;
        // the form lets no empty field through, but the portal refuses a post without a name
        activity.new PostSubmitTask().execute("", "e", "t");
        // The overlay shows as soon as the task starts, before the portal answers.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("1:התרחשה שגיאה, אנא נסה שנית", toast());
        waitFor(() -> overlay.getVisibility() != View.VISIBLE);
        // It ends INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, overlay.getVisibility());
        // A refused post is not recorded.
        assertTrue(PortalServer.posts.isEmpty());
        camera(R.id.photo1, 80);
        // The file behind slot 1 is removed, so the upload fails, no post is made and the toast
        // count moves to 2.
        assertTrue(new File(activity.getPhoto1Path()).delete()); // gone before it was sent
        submit("n", "e@x", "t");
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("2:התרחשה שגיאה, אנא נסה שנית", toast());
        assertTrue(PortalServer.posts.isEmpty());

        // Fresh photos for slots 1 and 4, whose bytes are compared after upload.
        byte[] first = camera(R.id.photo1, 80);
        byte[] fourth = gallery(R.id.photo4, 60);
        submit("n", "e@x", "t");
        waitFor(activity::isFinishing);
        assertEquals("3:נשלח בהצלחה!", toast());
        Map<String, String> post = PortalServer.posts.get(0);
        // Each posted photo field holds a link from which the exact bytes written are read back.
        assertArrayEquals(first, new URL(post.get("frmPhoto")).openStream().readAllBytes());
        assertArrayEquals(fourth, new URL(post.get("frmPhoto4")).openStream().readAllBytes());
        // The concatenation is empty only if both fields are present and empty; a missing field
        // would add null.
        assertEquals("", post.get("frmPhoto2") + post.get("frmPhoto3"));
    }

    /**
     * Fills the three fields and taps send; returns the latest toast with its count, which is the
     * previous toast if the tap raised none.
     */
    private String submit(String name, String email, String text) {
        ((EditText) activity.findViewById(R.id.editText1)).setText(name);
        ((EditText) activity.findViewById(R.id.editText2)).setText(email);
        ((EditText) activity.findViewById(R.id.editText3)).setText(text);
        activity.findViewById(R.id.FrmBtn).performClick();
        return toast();
    }

    private static String toast() {
        return ShadowToast.shownToastCount() + ":" + ShadowToast.getTextOfLatestToast();
    }

    private void choose(int slot, int item) {
        activity.findViewById(slot).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Plays the permission dialog for the activity's pending request; gives its request code. */
    private int answer(boolean grant) {
        // The shadow records requestPermissions as an activity started for result under the
        // request code.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (grant) {
            // Granting on the application makes later permission checks pass, as after a real
            // dialog.
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        // One result entry is sent, so each request is taken to ask for a single permission.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        asked += request.requestCode + " ";
        return request.requestCode;
    }

    /** Grants whatever the activity asks for, as the user would. */
    private void grantAll() {
        // Answers until the next pending intent is not a permission request; something must be
        // pending, since peek gives null when nothing is.
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(
                shadowOf(activity).peekNextStartedActivityForResult().intent.getAction())) {
            answer(true);
        }
    }

    /** Camera app: writes a size² PNG at the capture intent's output uri. */
    private byte[] camera(int slot, int size) throws Exception {
        choose(slot, 0);
        grantAll();
        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The app names where the camera writes, and its authority must be the app's FileProvider.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("caldavex.maalenet.myfileprovider", output.getAuthority());
        byte[] png = png(size);
        // Writes through the content resolver so the bytes reach the file behind the provider uri.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(png);
        }
        // RESULT_OK with no data, as camera apps report a capture written to the output uri.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        return png;
    }

    /** Gallery app: the picked uri is a file:// uri of a size² PNG. */
    private byte[] gallery(int slot, int size) throws Exception {
        choose(slot, 1);
        grantAll();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Picks come back under 34962, the same code the recreated-form test sends directly.
        assertEquals(34962, pick.requestCode);
        // The same file name is reused, so a later pick overwrites an earlier one.
        File file = new File(activity.getFilesDir(), "picked.png");
        byte[] png = png(size);
        Files.write(file.toPath(), png);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return png;
    }

    private static byte[] png(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // The fill colour shifts with size, so pictures of different sizes differ in pixels as
        // well as dimensions.
        bitmap.eraseColor(0xff2e7d32 + size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 has no effect on lossless PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Bitmap shown(int slot) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(slot)).getDrawable();
        // Null when the slot shows no drawable; a drawable that is not a BitmapDrawable fails the
        // cast.
        return drawable == null ? null : drawable.getBitmap();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds, about 10 s, stopping as soon as done holds; it never fails by itself,
        // so the assertion after it reports a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
