// Stand-in for androidx.core.provider.FontRequestWorker's reply to an asynchronous fetch (the first commit calls it k0.j_2).
package k0;

import java.util.ArrayList;

public final class j_2 implements m0.a_2<k_2.a_2> {
    private final String a;

    public j_2(String key) {
        a = key;
    }

    /** Hands the result to every caller waiting for key a, and forgets them. */
    @Override
    public void a(k_2.a_2 result) {
        ArrayList<m0.a_2<k_2.a_2>> consumers;
        synchronized (k_2.c) {
            consumers = k_2.d.remove(a);
        }
        if (consumers != null) {
            for (m0.a_2<k_2.a_2> consumer : consumers) {
                consumer.a(result);
            }
        }
    }
}
