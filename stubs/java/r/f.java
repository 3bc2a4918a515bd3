// Stand-in for androidx.collection.LruCache (the first commit calls it r.f).
package r;

public class f<K, V> extends android.util.LruCache<K, V> {
    public f(int maxSize) {
        super(maxSize);
    }

    /** get. */
    public final V a(K key) {
        return get(key);
    }

    /** put. */
    public final V b(K key, V value) {
        return put(key, value);
    }
}
