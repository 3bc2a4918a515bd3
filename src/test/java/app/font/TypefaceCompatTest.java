/*
 * Robolectric tests for TypefaceCompat.createFromFontInfo, with native graphics so that typefaces
 * are really built. A fake font provider installed under another package answers each query with
 * one row and serves the project's font file; it counts queries and can block on a latch. The
 * tests cover a files entry cached under its resource uid, and a system family returned without
 * querying. They also cover a blocking load repeated from cache, a blocking timeout reported as
 * -3, and two async callers sharing one provider query. The callback records every result or
 * failure reason in order.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.TypedValue;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.ProviderResourceEntry;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TypefaceCompatTest {
    static final String FONT = "src/main/assets/fonts/OpenSansHebrew-Regular.ttf";
    static final String PKG = "test.fontprovider";
    /**
     * The package is installed with these signature bytes, and the request's certificate list
     * names the same bytes, so the two match.
     */
    static final byte[] CERT = {1, 2, 3};
    /**
     * Static because Robolectric builds the provider instance, not the test; registerProvider
     * resets it before each test.
     */
    static final AtomicInteger queries = new AtomicInteger();
    /** When set, the provider answers only once it opens. */
    static volatile CountDownLatch gate;

    /** A font provider of another app: one font per query, the project's font file. */
    public static class FontProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            queries.incrementAndGet();
            try {
                // Waits at most five seconds, so a gate that is never opened slows a test down but
                // does not hang it.
                if (gate != null) gate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // A single row with only an _id column, so every query yields exactly one font entry.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {1});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same project font file read-only.
            return ParcelFileDescriptor.open(new File(FONT), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Gets Typeface objects on success and Integer reasons on failure, so list equality checks
     * both the order and the kind of each event.
     */
    final List<Object> events = new ArrayList<>();
    final ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
        @Override public void onFontRetrieved(Typeface typeface) { events.add(typeface); }
        @Override public void onFontRetrievalFailed(int reason) { events.add(reason); }
    };

    @Before
    public void registerProvider() {
        queries.set(0);
        gate = null;
        ProviderInfo provider = new ProviderInfo();
        // The authority and package match what load puts into the FontRequest.
        provider.authority = PKG + ".fonts";
        provider.packageName = PKG;
        provider.name = FontProvider.class.getName();
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.providers = new ProviderInfo[] {provider};
        info.signatures = new Signature[] {new Signature(CERT)};
        // Installing the package makes the provider and its signature visible through the package
        // manager; buildContentProvider then creates a live provider under the authority.
        shadowOf(app.getPackageManager()).installPackage(info);
        Robolectric.buildContentProvider(FontProvider.class).create(provider);
    }

    Typeface load(String query, int strategy, int timeout, String family, boolean entrySettings) {
        // The certificate list holds one set containing CERT, the bytes the package was installed
        // with.
        FontRequest request = new FontRequest(PKG + ".fonts", PKG, query, List.of(List.of(CERT)));
        ProviderResourceEntry entry = new ProviderResourceEntry(request, strategy, timeout, family);
        // The resource id, path and the two zeros are the same on every call; the blocking tests
        // pass strategy 0 and the async test passes 1.
        return TypefaceCompat.createFromFontInfo(app, entry, app.getResources(), android.R.string.ok, "res/font/f.xml", 0, 0, callback, entrySettings);
    }

    void idle() {
        // Runs everything queued on the main looper before events are checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void filesEntryIsCachedUnderResourceUid() {
        int fontId = 0x7f7f0001;
        // Answers the made-up font id with an asset path and passes every other id to the real
        // lookup.
        Resources res = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override public void getValue(int id, TypedValue value, boolean resolveRefs) {
                if (id != fontId) super.getValue(id, value, resolveRefs);
                else value.string = "assets/fonts/OpenSansHebrew-Regular.ttf";
            }
        };
        FontFamilyFilesResourceEntry entry = new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {
            new FontFileResourceEntry("res/font/f.ttf", 400, false, null, 0, fontId)});
        Typeface typeface = TypefaceCompat.createFromFontInfo(app, entry, res, android.R.string.ok, "res/font/f.xml", 0, 0, callback, false);
        assertNotNull(typeface);
        assertEquals(List.of(typeface), events);
        // The cache key is rebuilt from the same resources, id, path and zeros, so assertSame
        // shows that the returned typeface is the one stored.
        assertSame(typeface, TypefaceCompat.typefaceCache.get(TypefaceCompat.createResourceUid(res, android.R.string.ok, "res/font/f.xml", 0, 0)));
    }

    @Test
    public void systemFamilyComesWithoutProvider() {
        Typeface typeface = load("system", 0, -1, "serif", true);
        // The result equals Typeface.create for the named family, and queries stays 0, so the
        // provider was never asked.
        assertEquals(Typeface.create("serif", 0), typeface);
        assertEquals(List.of(typeface), events);
        assertEquals(0, queries.get());
    }

    @Test
    public void blockingLoadsOnceThenFromCache() {
        Typeface first = load("blocking", 0, -1, null, true);
        idle();
        assertNotNull(first);
        // The second load returns the same object while the query count stays at 1, so the repeat
        // came from the cache.
        assertSame(first, load("blocking", 0, -1, null, true));
        idle();
        assertEquals(List.of(first, first), events);
        assertEquals(1, queries.get());
    }

    @Test
    public void blockingTimeoutFailsWithMinus3() {
        // The latch holds the provider past the 100 ms timeout; finally opens it so the blocked
        // query can finish.
        gate = new CountDownLatch(1);
        try {
            assertNull(load("timeout", 0, 100, null, true));
            idle();
            assertEquals(List.of(-3), events);
        } finally {
            gate.countDown();
        }
    }

    @Test
    public void asyncLoadsOnceForTwoCallers() throws InterruptedException {
        gate = new CountDownLatch(1);
        // Both async calls return null at once while the provider is blocked; opening the gate
        // afterwards lets the single query finish.
        assertNull(load("async", 1, -1, null, false));
        assertNull(load("async", 1, -1, null, false));
        gate.countDown();
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper until both
        // callbacks have arrived.
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(events.get(0) instanceof Typeface);
        // Both callers received the very same Typeface from one query.
        assertEquals(List.of(events.get(0), events.get(0)), events);
        assertEquals(1, queries.get());
    }
}
