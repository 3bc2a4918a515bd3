// Stand-in for androidx.core.provider.FontRequestWorker (the first commit calls it k0.k_2).
package k0;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class k_2 {
    /** Fetched typefaces by key (request identifier-style). */
    public static final r.f<String, Typeface> a = new r.f<>(16);
    /** Fetches on one background thread, ended after 10 s idle. */
    public static final ThreadPoolExecutor b = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(), runnable -> new Thread(runnable, "fonts-androidx"));
    /** Guards d, the callers waiting for an asynchronous fetch by key. */
    public static final Object c = new Object();
    public static final r.h_2<String, ArrayList<m0.a_2<a_2>>> d = new r.h_2<>();

    /** TypefaceResult: the typeface a, or the failure reason b (0 on success). */
    public static final class a_2 {
        public final Typeface a;
        public final int b;

        public a_2(Typeface typeface) {
            a = typeface;
            b = 0;
        }

        public a_2(int reason) {
            a = null;
            b = reason;
        }
    }

    /**
     * getFontSync: the cached typeface, else fetched from the provider, built and cached. Failures keep
     * FontRequestCallback's reasons: -1 no provider, -2 wrong certificates, 1 no font, a font's own
     * positive result code, -3 any other error.
     */
    public static a_2 a(String key, Context context, f request, int style) {
        Typeface typeface = a.a(key);
        if (typeface != null) {
            return new a_2(typeface);
        }
        FontFamilyResult result;
        try {
            result = FontsContractCompat.fetchFonts(context, null, request.a);
        } catch (PackageManager.NameNotFoundException e) {
            return new a_2(-1);
        }
        if (result.getStatusCode() != FontFamilyResult.STATUS_OK) {
            return new a_2(result.getStatusCode() == FontFamilyResult.STATUS_WRONG_CERTIFICATES ? -2 : -3);
        }
        FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            return new a_2(1);
        }
        for (FontInfo font : fonts) {
            if (font.getResultCode() != 0) {
                return new a_2(font.getResultCode() < 0 ? -3 : font.getResultCode());
            }
        }
        typeface = FontsContractCompat.buildTypeface(context, null, fonts);
        if (typeface == null) {
            return new a_2(-3);
        }
        a.b(key, typeface);
        return new a_2(typeface);
    }
}
