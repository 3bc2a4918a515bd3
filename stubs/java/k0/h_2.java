// Stand-in for androidx.core.provider.FontRequestWorker's consumer of an asynchronous result (the first commit calls it k0.h_2).
package k0;

public final class h_2 implements m0.a_2<k_2.a_2> {
    private final c_2 a;

    public h_2(c_2 callback) {
        a = callback;
    }

    @Override
    public void a(k_2.a_2 result) {
        a.a(result);
    }
}
