// Stand-in for androidx.core.provider.FontsContractCompat.FontRequestCallback (the first commit calls it q3.a_2).
package q3;

import android.graphics.Typeface;

public class a_2 {
    /** onTypefaceRetrieved. */
    public void b(Typeface typeface) {
    }

    /** onTypefaceRequestFailed, with a FAIL_REASON_* code (-3 font load error, -2 wrong certificates, -1 provider not found, or the provider's own). */
    public void a(int reason) {
    }
}
