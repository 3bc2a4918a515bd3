// Stand-in for androidx.core.provider.FontRequestWorker's asynchronous fetch task (the first commit calls it k0.i_2).
package k0;

import android.content.Context;

public final class i_2 extends g_2 {
    public i_2(String key, Context context, f request, int style) {
        super(key, context, request, style);
    }

    /** Any error becomes failure -3 (font load error). */
    @Override
    public k_2.a_2 call() {
        try {
            return super.call();
        } catch (Throwable t) {
            return new k_2.a_2(-3);
        }
    }
}
