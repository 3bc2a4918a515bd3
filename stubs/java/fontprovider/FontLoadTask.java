// Stand-in for androidx.core.provider.FontRequestWorker's fetch tasks (package-private there).
package fontprovider;

import android.content.Context;

import androidx.core.provider.FontRequest;

import java.util.concurrent.Callable;

/** A blocking fetch: FontRequestWorker.getFontSync. */
public class FontLoadTask implements Callable<FontRequestWorker.TypefaceResult> {
    private final String key;
    private final Context context;
    private final FontRequest request;
    private final int style;

    public FontLoadTask(String key, Context context, FontRequest request, int style) {
        this.key = key;
        this.context = context;
        this.request = request;
        this.style = style;
    }

    @Override
    public FontRequestWorker.TypefaceResult call() {
        return FontRequestWorker.getFontSync(key, context, request, style);
    }

    /** An asynchronous fetch: any error becomes failure -3 (font load error). */
    public static final class Async extends FontLoadTask {
        public Async(String key, Context context, FontRequest request, int style) {
            super(key, context, request, style);
        }

        @Override
        public FontRequestWorker.TypefaceResult call() {
            try {
                return super.call();
            } catch (Throwable t) {
                return new FontRequestWorker.TypefaceResult(-3);
            }
        }
    }
}
