/*
 * Robolectric tests for ArticleGallery, opened at index 1 of a two-picture array whose pictures
 * come from the local PortalServer. They check the page counter and that both pictures were
 * requested, the storage permission flow before a share, and closing. They also check
 * CustomViewPager, which passes touches on to its pages until it is made swipeable.
 */
package caldavex.maalenet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import com.squareup.picasso.Picasso;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import portal.PortalServer;

/** ArticleGallery as an imageviewer link with num=1 opens it. */
@RunWith(RobolectricTestRunner.class)
public class ArticleGalleryTest {
    /**
     * Format for the two picture addresses; %d becomes 1 or 2, and the server records the matching
     * paths.
     */
    static final String PIC = "https://www.photo-portal.example/pics/g2-%d-n.png";
    /**
     * Registered as the output stream for the media content URI, so it collects whatever the share
     * writes there.
     */
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ArticleGallery ag;

    @Before
    public void open() throws Exception {
        PortalServer.start();
        for (int p = 1; p < 3; p++) { // Picasso's memory cache outlives a test
            Picasso.with(org.robolectric.RuntimeEnvironment.getApplication()).invalidate(String.format(PIC, p));
        }
        // curImage 1 opens the second of the two pictures, which is why the counter starts at 2/2.
        Intent i = new Intent().putExtra("curImage", 1).putExtra("objectsArray",
                "[{\"href\":\"" + String.format(PIC, 1) + "\"},{\"href\":\"" + String.format(PIC, 2) + "\"}]");
        ag = Robolectric.buildActivity(ArticleGallery.class, i).setup().get();
        shadowOf(ag.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), jpeg);
        GallerySwipeTest.settle();
    }

    @Test
    public void counterFollowsPagesThatLoadTheirHref() {
        TextView num = ag.findViewById(R.id.galNum);
        assertEquals("2/2", num.getText().toString());
        assertTrue(PortalServer.requests.containsAll(List.of("/pics/g2-1-n.png", "/pics/g2-2-n.png")));
        ag.viewPager.setCurrentItem(0);
        assertEquals("1/2", num.getText().toString());
    }

    @Test
    public void shareAsksForStorageUnderCode225() {
        String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE"};
        ag.findViewById(R.id.shareImg).performClick();
        assertEquals(225, shadowOf(ag).getLastRequestedPermission().requestCode);
        // Clears any activity started so far, so the next one popped after the grant can only be
        // the share.
        shadowOf(ag).getNextStartedActivity();
        // A denial shows the toast and starts nothing; a repeat answer starts the share only after
        // the app has been granted the permission.
        ag.onRequestPermissionsResult(225, storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("כדי לשתף את התמונות יש לאפשר שימוש בהרשאה 'אחסון'", ShadowToast.getTextOfLatestToast());
        shadowOf(ag.getApplication()).grantPermissions(storage);
        ag.onRequestPermissionsResult(225, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(ag).getNextStartedActivity();
        assertEquals("image/jpeg", share.getType());
        assertEquals("content://media/external/images/media/1", share.getExtras().get(Intent.EXTRA_STREAM).toString());
        // A non-empty stream shows an image was written to the media URI before it was shared.
        assertTrue(jpeg.size() > 0);
    }

    @Test
    public void closeFinishes() {
        ag.findViewById(R.id.closeImg).performClick();
        assertTrue(ag.isFinishing());
    }

    @Test
    public void customViewPagerPassesTouchesOnUntilSwipeable() {
        // A standalone pager with two plain views, each recording the action codes it receives.
        CustomViewPager pager = new CustomViewPager(ag, null);
        List<Integer> seen = new ArrayList<>();
        pager.setAdapter(new PagerAdapter() {
            public int getCount() { return 2; }
            public boolean isViewFromObject(View v, Object o) { return v == o; }
            public Object instantiateItem(ViewGroup c, int i) {
                View v = new View(ag);
                v.setOnTouchListener((x, e) -> seen.add(e.getActionMasked()));
                c.addView(v);
                return v;
            }
        });
        ag.setContentView(pager);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pager);
        // While not swipeable, the page view gets DOWN (0), three MOVEs (2) and UP (1), and the
        // pager stays on page 0; after setSwipeable(true), the same leftward drag moves it to page
        // 1.
        assertEquals(List.of(0, 2, 2, 2, 1), seen);
        assertEquals(0, pager.getCurrentItem());
        pager.setSwipeable(true);
        drag(pager);
        assertEquals(1, pager.getCurrentItem());
    }

    static void drag(View v) {
        // x runs 250, 200, 150, 100, 50 at times 50 to 250 ms; a is 0 for the first event and 2
        // afterwards, and the event at x=50 takes action 1.
        for (int x = 250, a = 0; x > 0; x -= 50, a = 2) { // DOWN, MOVEs, UP
            v.dispatchTouchEvent(MotionEvent.obtain(0, 300 - x, x > 50 ? a : 1, x, 100, 0));
        }
    }
}
