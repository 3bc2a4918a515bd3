// Stand-in for androidx.core.provider.RequestExecutor.ReplyRunnable (package-private there).
package fontprovider;

import android.os.Handler;

import androidx.core.util.Consumer;

import java.util.concurrent.Callable;

public final class ReplyRunnable<T> implements Runnable {
    private final Handler handler;
    private final Callable<T> callable;
    private final Consumer<T> consumer;

    public ReplyRunnable(Handler handler, Callable<T> callable, Consumer<T> consumer) {
        this.handler = handler;
        this.callable = callable;
        this.consumer = consumer;
    }

    /** Runs the callable here and hands its result (null on an exception) to the consumer on the handler. */
    @Override
    public void run() {
        T result;
        try {
            result = callable.call();
        } catch (Exception e) {
            result = null;
        }
        T finalResult = result;
        handler.post(() -> consumer.accept(finalResult));
    }
}
