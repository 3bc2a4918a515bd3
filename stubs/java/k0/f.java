// Stand-in for androidx.core.provider.FontRequest (the first commit calls it k0.f).
package k0;

import androidx.core.provider.FontRequest;

public final class f {
    /** The androidx request, handed on to FontsContractCompat.fetchFonts. */
    public final FontRequest a;
    /** Its identifier (authority-package-query), the start of its cache key. */
    public final String e;

    public f(FontRequest request) {
        a = request;
        e = request.getIdentifier();
    }
}
