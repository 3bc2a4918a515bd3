// Stand-in for androidx.core.provider.CallbackWithHandler's failure runnable (the first commit calls it k0.b_2).
package k0;

public final class b_2 implements Runnable {
    private final q3.a_2 a;
    private final int b;

    public b_2(q3.a_2 callback, int reason) {
        a = callback;
        b = reason;
    }

    @Override
    public void run() {
        a.a(b);
    }
}
