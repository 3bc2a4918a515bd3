/*
 * Passes each font-family-files entry straight to a TypefaceCompatApi29Impl owned by this object,
 * with no fallback to the base class's single-file loader.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.graphics.TypefaceCompatApi29Impl;

/** API 29+: androidx's TypefaceCompatApi29Impl, which uses the public android.graphics.fonts.Font and FontFamily builders. */
public class Api29TypefaceImpl extends TypefaceCompatBaseImpl {
    /**
     * Each instance creates its own delegate; none is shared between instances.
     */
    private final TypefaceCompatApi29Impl impl = new TypefaceCompatApi29Impl();

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        return impl.createFromFontFamilyFilesResourceEntry(context, entry, resources, style);
    }
}
