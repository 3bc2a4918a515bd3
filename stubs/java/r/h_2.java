// Stand-in for androidx.collection.SimpleArrayMap (the first commit calls it r.h_2).
package r;

public class h_2<K, V> extends androidx.collection.SimpleArrayMap<K, V> {
}
