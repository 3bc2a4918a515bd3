// Stand-in for androidx.core.provider.RequestExecutor.ReplyRunnable (the first commit calls it k0.o_2).
package k0;

import android.os.Handler;

import java.util.concurrent.Callable;

public final class o_2<T> implements Runnable {
    private final Handler a;
    private final Callable<T> b;
    private final m0.a_2<T> c;

    public o_2(Handler handler, Callable<T> callable, m0.a_2<T> consumer) {
        a = handler;
        b = callable;
        c = consumer;
    }

    /** Runs the callable here and hands its result (null on an exception) to the consumer on the handler. */
    @Override
    public void run() {
        T result;
        try {
            result = b.call();
        } catch (Exception e) {
            result = null;
        }
        T finalResult = result;
        a.post(() -> c.a(finalResult));
    }
}
