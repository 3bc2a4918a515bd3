/*
 * Builds Typeface objects from parsed font resource entries and keeps them in a 16-entry cache
 * keyed by resource identity. A static initializer picks one platform-specific implementation once
 * per process. createFromFontInfo then either asks a font provider, through FontRequestWorker's
 * shared cache, executor and pending-reply map, or builds the typeface from bundled font files
 * through that implementation. Results reach the caller's FontCallback through ResultCallback,
 * mostly by posting to the main looper. Each non-null result is stored under the key from
 * createResourceUid.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import fontprovider.CallbackWithHandler;
import fontprovider.FontLoadTask;
import fontprovider.FontRequestWorker;
import fontprovider.ReplyRunnable;
import fontprovider.TypefaceRequestFailed;
import fontprovider.TypefaceRetrieved;

public final class TypefaceCompat {
    /**
     * Chosen once in the static block below; every entry that is not provider-backed is built
     * through it.
     */
    public static final TypefaceCompatBaseImpl impl;
    /**
     * Holds at most 16 typefaces, keyed by createResourceUid strings, and is filled only at the
     * end of createFromFontInfo.
     */
    public static final LruCache<String, Typeface> typefaceCache;

    /**
     * Adapts provider results to a ResourcesCompat.FontCallback. A null callback turns both
     * methods into no-ops, so callers that only need the return value can pass null.
     */
    public static final class ResultCallback extends FontsContractCompat.FontRequestCallback {
        public final ResourcesCompat.FontCallback callback;

        public ResultCallback(ResourcesCompat.FontCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onTypefaceRetrieved(Typeface typeface) {
            if (callback != null) {
                callback.onFontRetrieved(typeface);
            }
        }

        @Override
        public void onTypefaceRequestFailed(int reason) {
            if (callback != null) {
                callback.onFontRetrievalFailed(reason);
            }
        }
    }

    static {
        // Picks the newest implementation the platform supports
        TypefaceCompatBaseImpl typefaceImpl;
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 29) {
            typefaceImpl = new Api29TypefaceImpl();
        } else if (sdkInt >= 28) {
            typefaceImpl = new Api28TypefaceImpl();
        } else if (sdkInt >= 26) {
            typefaceImpl = new Api26TypefaceImpl();
        } else {
            // On API 24 and 25 the Api24 implementation is used only if its reflected private
            // method was found. Otherwise selection falls through to Api21, or to the base class
            // below 21.
            boolean api24Usable = false;
            if (sdkInt >= 24) {
                Method privateMethod = Api24TypefaceImpl.privateMethod;
                if (privateMethod == null) {
                    Log.w("TypefaceCompatApi24Impl",
                            "Unable to collect necessary private methods.Fallback to legacy implementation.");
                }
                api24Usable = privateMethod != null;
            }
            if (api24Usable) {
                typefaceImpl = new Api24TypefaceImpl();
            } else {
                typefaceImpl = sdkInt >= 21 ? new Api21TypefaceImpl() : new TypefaceCompatBaseImpl();
            }
        }
        impl = typefaceImpl;
        typefaceCache = new LruCache<>(16);
    }

    /**
     * Joins package name, path, cookie, resource id and style with dashes. For example, package
     * app, path res/font/a.xml, cookie 1, id 42 and style 0 give app-res/font/a.xml-1-42-0.
     * getResourcePackageName throws if resId is unknown.
     */
    public static String createResourceUid(Resources resources, int resId, String path, int cookie, int style) {
        StringBuilder builder = new StringBuilder(resources.getResourcePackageName(resId));
        builder.append('-');
        builder.append(path);
        builder.append('-');
        builder.append(cookie);
        builder.append('-');
        builder.append(resId);
        builder.append('-');
        builder.append(style);
        return builder.toString();
    }

    /**
     * Returns the typeface when it can be made now. It returns null while an asynchronous provider
     * request is pending; in that case fontCallback learns the outcome later.
     */
    public static Typeface createFromFontInfo(Context context, FontResourcesParserCompat.FamilyResourceEntry entry, Resources resources, int resId, String path, int cookie, int style, ResourcesCompat.FontCallback fontCallback, boolean useEntrySettings) {
        Typeface typeface;
        if (entry instanceof FontResourcesParserCompat.ProviderResourceEntry) {
            FontResourcesParserCompat.ProviderResourceEntry providerEntry = (FontResourcesParserCompat.ProviderResourceEntry) entry;
            typeface = null;
            Typeface systemTypeface;
            // A named system family wins only if Typeface.create yields something other than the
            // default, so a name that just resolves to the default counts as absent. A system
            // typeface is returned at once and never reaches typefaceCache.
            if (providerEntry.getSystemFontFamilyName() == null || providerEntry.getSystemFontFamilyName().isEmpty()) {
                systemTypeface = null;
            } else {
                Typeface create = Typeface.create(providerEntry.getSystemFontFamilyName(), 0);
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                systemTypeface = (create == null || create.equals(defaultTypeface)) ? null : create;
            }
            if (systemTypeface != null) {
                if (fontCallback != null) {
                    fontCallback.onFontRetrieved(systemTypeface);
                }
                return systemTypeface;
            }
            // Stays true unless this call is the first to register a waiter for its key, so only
            // that first call starts a load.
            boolean alreadyRequested = true;
            // With useEntrySettings, the entry decides: fetch strategy 0 means blocking, and the
            // timeout is in ms. Otherwise the call blocks only when there is no callback, and -1
            // means no time limit.
            boolean isBlocking = useEntrySettings ? providerEntry.getFetchStrategy() == 0 : fontCallback == null;
            int timeout = useEntrySettings ? providerEntry.getTimeout() : -1;
            // Results are posted to the main looper, so the callback runs there even when the load
            // happens on the worker executor.
            Handler handler = new Handler(Looper.getMainLooper());
            ResultCallback resultCallback = new ResultCallback(fontCallback);
            CallbackWithHandler callbackWithHandler = new CallbackWithHandler(resultCallback, handler);
            FontRequest request = providerEntry.getRequest();
            if (isBlocking) {
                // Provider results are cached by request identifier plus style; for example,
                // identifier q with style 1 gives q-1. This cache is separate from this class's
                // resource-keyed cache.
                String key = request.getIdentifier() + "-" + style;
                Typeface cached = FontRequestWorker.typefaceCache.get(key);
                if (cached != null) {
                    // Even on a cache hit the callback is posted rather than called, so it is
                    // delivered later on the main looper.
                    handler.post(new TypefaceRetrieved(resultCallback, cached));
                    typeface = cached;
                } else if (timeout == -1) {
                    // No time limit: the load runs on the calling thread, which waits for the
                    // provider.
                    FontRequestWorker.TypefaceResult fontResult = FontRequestWorker.getFontSync(key, context, request, style);
                    callbackWithHandler.onTypefaceResult(fontResult);
                    typeface = fontResult.typeface;
                } else {
                    FontLoadTask loadTask = new FontLoadTask(key, context, request, style);
                    try {
                        // Bounded wait: the load runs on the shared executor, and this thread
                        // waits at most timeout milliseconds, for example 500 when the entry's
                        // timeout is 500.
                        Future future = FontRequestWorker.executor.submit(loadTask);
                        Object result;
                        try {
                            result = future.get(timeout, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException e) {
                            // A failure inside the task reaches the caller as an unchecked
                            // exception, not as a callback failure.
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (TimeoutException e) {
                            // A timeout is rethrown as InterruptedException so that it and a real
                            // interrupt share the catch below. That catch posts failure reason -3
                            // and leaves typeface null.
                            throw new InterruptedException("timeout");
                        }
                        FontRequestWorker.TypefaceResult fontResult = (FontRequestWorker.TypefaceResult) result;
                        callbackWithHandler.onTypefaceResult(fontResult);
                        typeface = fontResult.typeface;
                    } catch (InterruptedException e) {
                        Handler callbackHandler = callbackWithHandler.handler;
                        TypefaceRequestFailed failure = new TypefaceRequestFailed(callbackWithHandler.callback, -3);
                        callbackHandler.post(failure);
                    }
                }
            } else {
                String key = request.getIdentifier() + "-" + style;
                Typeface cached = FontRequestWorker.typefaceCache.get(key);
                if (cached != null) {
                    handler.post(new TypefaceRetrieved(resultCallback, cached));
                    typeface = cached;
                } else {
                    CallbackWithHandler.ResultConsumer consumer = new CallbackWithHandler.ResultConsumer(callbackWithHandler);
                    // The lock guards pendingReplies, which all requests share. Callers asking for
                    // the same key while a load is in flight join its consumer list instead of
                    // starting another load.
                    synchronized (FontRequestWorker.lock) {
                        SimpleArrayMap<String, ArrayList<Consumer<FontRequestWorker.TypefaceResult>>> pendingRequests = FontRequestWorker.pendingReplies;
                        ArrayList<Consumer<FontRequestWorker.TypefaceResult>> consumers = pendingRequests.getOrDefault(key, null);
                        if (consumers != null) {
                            consumers.add(consumer);
                        } else {
                            ArrayList<Consumer<FontRequestWorker.TypefaceResult>> newConsumers = new ArrayList<>();
                            newConsumers.add(consumer);
                            pendingRequests.put(key, newConsumers);
                            alreadyRequested = false;
                        }
                    }
                    if (!alreadyRequested) {
                        FontLoadTask.Async loadTask = new FontLoadTask.Async(key, context, request, style);
                        ThreadPoolExecutor executor = FontRequestWorker.executor;
                        FontRequestWorker.ReplyToWaiting reply = new FontRequestWorker.ReplyToWaiting(key);
                        // The reply for this key goes through replyHandler: the caller's looper if
                        // the thread has one, otherwise the main looper.
                        Handler replyHandler = Looper.myLooper() == null ? new Handler(Looper.getMainLooper()) : new Handler();
                        executor.execute(new ReplyRunnable<>(replyHandler, loadTask, reply));
                    }
                }
            }
        } else {
            // Entries that are not provider-backed must be FontFamilyFilesResourceEntry, or the
            // cast throws ClassCastException. The callback hears synchronously here, with reason
            // -3 when the implementation returns null.
            typeface = impl.createFromFontFamilyFilesResourceEntry(context, (FontResourcesParserCompat.FontFamilyFilesResourceEntry) entry, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.onFontRetrieved(typeface);
                } else {
                    fontCallback.onFontRetrievalFailed(-3);
                }
            }
        }
        // Only a typeface obtained synchronously is cached under the resource key. The
        // asynchronous path has typeface null here and adds nothing.
        if (typeface != null) {
            typefaceCache.put(createResourceUid(resources, resId, path, cookie, style), typeface);
        }
        return typeface;
    }
}
