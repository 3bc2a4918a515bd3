// Stand-in for androidx.core.util.Consumer (the first commit calls it m0.a_2).
package m0;

public interface a_2<T> {
    /** accept. */
    void a(T t);
}
