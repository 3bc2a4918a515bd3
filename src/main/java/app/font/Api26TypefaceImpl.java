/*
 * Hands every font-family-files entry to one androidx TypefaceCompatApi26Impl held by the object.
 * The package-private constructor lets a subclass supply a different androidx implementation while
 * keeping this delegation.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.graphics.TypefaceCompatApi26Impl;

/** API 26-27: androidx's TypefaceCompatApi26Impl, which fills API 26's hidden FontFamily from the asset manager. */
public class Api26TypefaceImpl extends TypefaceCompatBaseImpl {
    /**
     * Set once in the constructor; every load goes through it, so the base class's own loader is
     * never used here.
     */
    private final TypefaceCompatApi26Impl impl;

    public Api26TypefaceImpl() {
        this(new TypefaceCompatApi26Impl());
    }

    Api26TypefaceImpl(TypefaceCompatApi26Impl impl) {
        this.impl = impl;
    }

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        return impl.createFromFontFamilyFilesResourceEntry(context, entry, resources, style);
    }
}
