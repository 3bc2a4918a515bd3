// Stand-in for androidx.core.content.res.FontResourcesParserCompat and its entries (the first commit calls it e0.d_2).
package e0;

import androidx.core.content.res.FontResourcesParserCompat;

public final class d_2 {
    /** FamilyResourceEntry: a parsed font family resource. */
    public interface b_2 {
    }

    /** FontFamilyFilesResourceEntry: a holds androidx's entry, which the typeface impls hand on. */
    public static final class c_2 implements b_2 {
        public final FontResourcesParserCompat.FontFamilyFilesResourceEntry a;

        public c_2(FontResourcesParserCompat.FontFamilyFilesResourceEntry entry) {
            a = entry;
        }
    }

    /** ProviderResourceEntry: a the request, b the timeout in ms, c the fetch strategy (0 blocking, 1 async), d the system family name. */
    public static final class e_2 implements b_2 {
        public final k0.f a;
        public final int b;
        public final int c;
        public final String d;

        public e_2(FontResourcesParserCompat.ProviderResourceEntry entry) {
            a = new k0.f(entry.getRequest());
            b = entry.getTimeout();
            c = entry.getFetchStrategy();
            d = entry.getSystemFontFamilyName();
        }
    }
}
