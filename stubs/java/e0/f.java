// Stand-in for androidx.core.content.res.ResourcesCompat.FontCallback (the first commit calls it e0.f.f_2).
package e0;

import android.graphics.Typeface;

public final class f {
    /** FontCallback: told of the font that was retrieved, or why none was. */
    public abstract static class f_2 {
        /** onFontRetrieved. */
        public abstract void b(Typeface typeface);

        /** onFontRetrievalFailed, with a FontsContractCompat.FontRequestCallback FAIL_REASON_* code. */
        public abstract void a(int reason);
    }
}
