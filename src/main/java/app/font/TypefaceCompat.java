package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import k0.o_2;

/**
 * Builds typefaces from font-resource entries, using one platform-specific implementation picked
 * at class load and caching non-null results by resource uid.
 */
public final class TypefaceCompat {
    public static final TypefaceCompatBaseImpl impl;
    public static final r.f<String, Typeface> typefaceCache;

    public static final class ResultCallback extends q3.a_2 {
        public final e0.f.f_2 callback;

        public ResultCallback(e0.f.f_2 callback) {
            this.callback = callback;
        }

        @Override
        public void b(Typeface typeface) {
            if (callback != null) {
                callback.b(typeface);
            }
        }

        @Override
        public void a(int reason) {
            if (callback != null) {
                callback.a(reason);
            }
        }
    }

    static {
        // Picks the newest implementation the platform supports
        TypefaceCompatBaseImpl typefaceImpl;
        int sdkInt = Build.VERSION.SDK_INT;
        // Checks run newest-first so the first match wins. The API 24 implementation is taken only
        // when its reflected method resolved; otherwise API 21+ uses the API 21 implementation and
        // older platforms use the base one.
        if (sdkInt >= 29) {
            typefaceImpl = new Api29TypefaceImpl();
        } else if (sdkInt >= 28) {
            typefaceImpl = new Api28TypefaceImpl();
        } else if (sdkInt >= 26) {
            typefaceImpl = new Api26TypefaceImpl();
        } else {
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
        // Holds at most 16 typefaces, keyed by createResourceUid.
        typefaceCache = new r.f<>(16);
    }

    /**
     * Key is package-path-cookie-resId-style. For example, path "res/font/a.xml", cookie 3, resId
     * 2131230720 and style 1 give "<package>-res/font/a.xml-3-2131230720-1". The package lookup
     * throws Resources.NotFoundException for an unknown resId.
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
     * Provider entries first try a named system font, then a provider request, either blocking or
     * asynchronous; other entries go to impl. Returns null for asynchronous loads, failures and
     * timeouts. Only non-null results are cached.
     */
    public static Typeface createFromFontInfo(Context context, e0.d_2.b_2 entry, Resources resources, int resId, String path, int cookie, int style, e0.f.f_2 fontCallback, boolean useEntrySettings) {
        Typeface typeface;
        if (entry instanceof e0.d_2.e_2) {
            e0.d_2.e_2 providerEntry = (e0.d_2.e_2) entry;
            typeface = null;
            Typeface systemTypeface;
            if (providerEntry.d == null || providerEntry.d.isEmpty()) {
                systemTypeface = null;
            } else {
                Typeface create = Typeface.create(providerEntry.d, 0);
                Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
                // A family name that resolves to the default typeface counts as not found, so the
                // provider request still runs.
                systemTypeface = (create == null || create.equals(defaultTypeface)) ? null : create;
            }
            if (systemTypeface != null) {
                if (fontCallback != null) {
                    fontCallback.b(systemTypeface);
                }
                return systemTypeface;
            }
            boolean alreadyRequested = true;
            // With useEntrySettings, the entry decides: c == 0 means blocking, and b is the
            // timeout in ms. Otherwise the call blocks only when there is no callback, and -1
            // means no time limit.
            boolean isBlocking = useEntrySettings ? providerEntry.c == 0 : fontCallback == null;
            int timeout = useEntrySettings ? providerEntry.b : -1;
            Handler handler = new Handler(Looper.getMainLooper());
            ResultCallback resultCallback = new ResultCallback(fontCallback);
            k0.c_2 callbackWithHandler = new k0.c_2(resultCallback, handler);
            k0.f request = providerEntry.a;
            if (isBlocking) {
                // The same key format is used in both branches, so blocking and asynchronous loads
                // share cached results.
                String key = request.e + "-" + style;
                Typeface cached = k0.k_2.a.a(key);
                if (cached != null) {
                    // A cache hit still notifies the callback through the main looper, so the
                    // callback never runs inside this call.
                    handler.post(new k0.a_2(resultCallback, cached));
                    typeface = cached;
                } else if (timeout == -1) {
                    // Timeout -1 loads on the calling thread with no limit.
                    k0.k_2.a_2 fontResult = k0.k_2.a(key, context, request, style);
                    callbackWithHandler.a(fontResult);
                    typeface = fontResult.a;
                } else {
                    k0.g_2 loadTask = new k0.g_2(key, context, request, style);
                    try {
                        Future future = k0.k_2.b.submit(loadTask);
                        Object result;
                        try {
                            result = future.get(timeout, TimeUnit.MILLISECONDS);
                        } catch (ExecutionException e) {
                            throw new RuntimeException(e);
                        } catch (InterruptedException e) {
                            throw e;
                        } catch (TimeoutException e) {
                            // A timeout is turned into InterruptedException so one catch reports
                            // failure -3 through the callback handler; typeface stays null.
                            throw new InterruptedException("timeout");
                        }
                        k0.k_2.a_2 fontResult = (k0.k_2.a_2) result;
                        callbackWithHandler.a(fontResult);
                        typeface = fontResult.a;
                    } catch (InterruptedException e) {
                        Handler callbackHandler = callbackWithHandler.b;
                        k0.b_2 failure = new k0.b_2(callbackWithHandler.a, -3);
                        callbackHandler.post(failure);
                    }
                }
            } else {
                String key = request.e + "-" + style;
                Typeface cached = k0.k_2.a.a(key);
                if (cached != null) {
                    handler.post(new k0.a_2(resultCallback, cached));
                    typeface = cached;
                } else {
                    k0.h_2 consumer = new k0.h_2(callbackWithHandler);
                    // Under this lock, the first caller for a key registers the consumer list and
                    // starts the load; later callers only append, so each key loads once however
                    // many callers wait.
                    synchronized (k0.k_2.c) {
                        r.h_2<String, ArrayList<m0.a_2<k0.k_2.a_2>>> pendingRequests = k0.k_2.d;
                        ArrayList<m0.a_2<k0.k_2.a_2>> consumers = pendingRequests.getOrDefault(key, null);
                        if (consumers != null) {
                            consumers.add(consumer);
                        } else {
                            ArrayList<m0.a_2<k0.k_2.a_2>> newConsumers = new ArrayList<>();
                            newConsumers.add(consumer);
                            pendingRequests.put(key, newConsumers);
                            alreadyRequested = false;
                        }
                    }
                    if (!alreadyRequested) {
                        k0.i_2 loadTask = new k0.i_2(key, context, request, style);
                        ThreadPoolExecutor executor = k0.k_2.b;
                        k0.j_2 reply = new k0.j_2(key);
                        // The reply runs on the caller's looper, or on the main looper when the
                        // thread has none.
                        Handler replyHandler = Looper.myLooper() == null ? new Handler(Looper.getMainLooper()) : new Handler();
                        executor.execute(new o_2<>(replyHandler, loadTask, reply));
                    }
                }
            }
        } else {
            // The callback gets either the typeface or failure code -3.
            typeface = impl.a(context, (e0.d_2.c_2) entry, resources, style);
            if (fontCallback != null) {
                if (typeface != null) {
                    fontCallback.b(typeface);
                } else {
                    fontCallback.a(-3);
                }
            }
        }
        if (typeface != null) {
            typefaceCache.b(createResourceUid(resources, resId, path, cookie, style), typeface);
        }
        return typeface;
    }
}
