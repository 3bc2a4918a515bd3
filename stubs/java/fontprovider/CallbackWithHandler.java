// Stand-in for androidx.core.provider.CallbackWithHandler, which androidx keeps package-private.
package fontprovider;

import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

public final class CallbackWithHandler {
    /** The callback, told on handler. */
    public final FontRequestCallback callback;
    public final Handler handler;

    public CallbackWithHandler(FontRequestCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    /** Posts the typeface or the failure reason to the callback. */
    public void onTypefaceResult(FontRequestWorker.TypefaceResult result) {
        handler.post(result.result == 0 ? new TypefaceRetrieved(callback, result.typeface)
                : new TypefaceRequestFailed(callback, result.result));
    }

    /** Hands an asynchronous result on to a CallbackWithHandler. */
    public static final class ResultConsumer implements Consumer<FontRequestWorker.TypefaceResult> {
        private final CallbackWithHandler callback;

        public ResultConsumer(CallbackWithHandler callback) {
            this.callback = callback;
        }

        @Override
        public void accept(FontRequestWorker.TypefaceResult result) {
            callback.onTypefaceResult(result);
        }
    }
}
