// Stand-in for androidx.core.provider.CallbackWithHandler (the first commit calls it k0.c_2).
package k0;

import android.os.Handler;

public final class c_2 {
    /** The callback, told on handler b. */
    public final q3.a_2 a;
    public final Handler b;

    public c_2(q3.a_2 callback, Handler handler) {
        a = callback;
        b = handler;
    }

    /** onTypefaceResult: posts the typeface or the failure reason to the callback. */
    public void a(k_2.a_2 result) {
        b.post(result.b == 0 ? new a_2(a, result.a) : new b_2(a, result.b));
    }
}
