// Stand-in for androidx.core.provider.CallbackWithHandler's failure runnable (package-private there).
package fontprovider;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class TypefaceRequestFailed implements Runnable {
    private final FontRequestCallback callback;
    private final int reason;

    public TypefaceRequestFailed(FontRequestCallback callback, int reason) {
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        callback.onTypefaceRequestFailed(reason);
    }
}
