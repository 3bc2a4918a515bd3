// Stand-in for androidx.core.provider.CallbackWithHandler's success runnable (package-private there).
package fontprovider;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

public final class TypefaceRetrieved implements Runnable {
    private final FontRequestCallback callback;
    private final Typeface typeface;

    public TypefaceRetrieved(FontRequestCallback callback, Typeface typeface) {
        this.callback = callback;
        this.typeface = typeface;
    }

    @Override
    public void run() {
        callback.onTypefaceRetrieved(typeface);
    }
}
