// Stand-in for androidx.core.provider.FontRequestWorker's blocking fetch task (the first commit calls it k0.g_2).
package k0;

import android.content.Context;

import java.util.concurrent.Callable;

public class g_2 implements Callable<k_2.a_2> {
    private final String a;
    private final Context b;
    private final f c;
    private final int d;

    public g_2(String key, Context context, f request, int style) {
        a = key;
        b = context;
        c = request;
        d = style;
    }

    @Override
    public k_2.a_2 call() {
        return k_2.a(a, b, c, d);
    }
}
