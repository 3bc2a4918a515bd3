// Stand-in for androidx.core.provider.FontRequestWorker, which androidx keeps package-private.
package fontprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FontRequestWorker {
    /** Fetched typefaces by key (request identifier-style). */
    public static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    /** Fetches on one background thread, ended after 10 s idle. */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(), runnable -> new Thread(runnable, "fonts-androidx"));
    /** Guards pendingReplies, the callers waiting for an asynchronous fetch by key. */
    public static final Object lock = new Object();
    public static final SimpleArrayMap<String, ArrayList<Consumer<TypefaceResult>>> pendingReplies = new SimpleArrayMap<>();

    /** The typeface, or the failure reason (0 on success). */
    public static final class TypefaceResult {
        public final Typeface typeface;
        public final int result;

        public TypefaceResult(Typeface typeface) {
            this.typeface = typeface;
            result = 0;
        }

        public TypefaceResult(int reason) {
            typeface = null;
            result = reason;
        }
    }

    /** Hands the result to every caller waiting for its key, and forgets them. */
    public static final class ReplyToWaiting implements Consumer<TypefaceResult> {
        private final String key;

        public ReplyToWaiting(String key) {
            this.key = key;
        }

        @Override
        public void accept(TypefaceResult result) {
            ArrayList<Consumer<TypefaceResult>> consumers;
            synchronized (lock) {
                consumers = pendingReplies.remove(key);
            }
            if (consumers != null) {
                for (Consumer<TypefaceResult> consumer : consumers) {
                    consumer.accept(result);
                }
            }
        }
    }

    /**
     * The cached typeface, else fetched from the provider, built and cached. Failures keep
     * FontRequestCallback's reasons: -1 no provider, -2 wrong certificates, 1 no font, a font's own
     * positive result code, -3 any other error.
     */
    public static TypefaceResult getFontSync(String key, Context context, FontRequest request, int style) {
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            return new TypefaceResult(typeface);
        }
        FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new TypefaceResult(-1);
        }
        if (result.getStatusCode() != FontFamilyResult.STATUS_OK) {
            return new TypefaceResult(result.getStatusCode() == FontFamilyResult.STATUS_WRONG_CERTIFICATES ? -2 : -3);
        }
        FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new TypefaceResult(1);
        }
        for (FontInfo font : fonts) {
            if (font.getResultCode() != 0) {
                return new TypefaceResult(font.getResultCode() < 0 ? -3 : font.getResultCode());
            }
        }
        // The style parameter is never used here, since buildTypeface takes no style, whereas
        // androidx's worker passes style on to TypefaceCompat.createFromFontInfo.
        typeface = FontsContractCompat.buildTypeface(context, null, fonts);
        if (typeface == null) {
            return new TypefaceResult(-3);
        }
        typefaceCache.put(key, typeface);
        return new TypefaceResult(typeface);
    }
}
