// Stand-in for androidx.core.provider.CallbackWithHandler's success runnable (the first commit calls it k0.a_2).
package k0;

import android.graphics.Typeface;

public final class a_2 implements Runnable {
    private final q3.a_2 a;
    private final Typeface b;

    public a_2(q3.a_2 callback, Typeface typeface) {
        a = callback;
        b = typeface;
    }

    @Override
    public void run() {
        a.b(b);
    }
}
