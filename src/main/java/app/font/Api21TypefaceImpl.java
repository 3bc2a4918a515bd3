/*
 * Builds a Typeface from a font-family-files entry by copying each font resource to a cache file
 * and adding it by path to one FontFamily created through reflection, with its weight and italic
 * flag. The finished family goes through Typeface.createFromFamiliesWithDefault, and the requested
 * style is applied to the result. When the path-based add method is not found, the entry goes to
 * the base class's single-file loader instead. Subclasses replace only addFontFile and keep the
 * copy, add, delete and build loop.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

/** API 21-23: every file of the entry, by path, in one hidden android.graphics.FontFamily. */
public class Api21TypefaceImpl extends TypefaceCompatBaseImpl {
    /** Hidden FontFamily.addFontWeightStyle(String path, int weight, boolean italic); null where absent. */
    private static final Method addFont = fontFamilyMethod("addFontWeightStyle", String.class, int.class, boolean.class);

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // The reflective lookup runs once, in the static field, so this null check is the only
        // switch between the family path and the single-file fallback.
        return addFont == null ? super.createFromFontFamilyFilesResourceEntry(context, entry, resources, style) : createFromFontFamily(context, entry, resources, style);
    }

    /** Adds each file with addFontFile to a new FontFamily, then hidden Typeface.createFromFamiliesWithDefault. */
    final Typeface createFromFontFamily(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        try {
            Object family = Class.forName("android.graphics.FontFamily").getConstructor().newInstance();
            for (FontFileResourceEntry font : entry.getEntries()) {
                File file = copyToCacheFile(context, resources, font.getResourceId());
                try {
                    // One failing file ends the whole load: a null copy or a false from the add
                    // method returns null rather than a family missing that weight.
                    if (file == null || !addFontFile(family, file, font)) {
                        return null;
                    }
                } finally {
                    // The cache copy is deleted in finally whether the add succeeded, returned
                    // false or threw, so no copy is left behind by this loop.
                    if (file != null) {
                        file.delete();
                    }
                }
            }
            // createFromFamiliesWithDefault takes an array whose element class is known only at
            // run time, so the one-element array is built with Array.newInstance and its class
            // names the parameter type for getMethod.
            Object families = Array.newInstance(family.getClass(), 1);
            Array.set(families, 0, family);
            Method create = Typeface.class.getMethod("createFromFamiliesWithDefault", families.getClass());
            // Typeface.create derives the styled variant from the family's typeface; any
            // reflective, I/O or cast exception above ends in null.
            return Typeface.create((Typeface) create.invoke(null, families), style);
        } catch (Exception e) {
            return null;
        }
    }

    boolean addFontFile(Object family, File file, FontFileResourceEntry font) throws Exception {
        // The hidden method's Boolean result is unboxed; the weight and italic flag are autoboxed
        // into the invoke arguments.
        return (Boolean) addFont.invoke(family, file.getPath(), font.getWeight(), font.isItalic());
    }

    /** The public hidden method FontFamily.name(params), or null where the platform lacks it. */
    static Method fontFamilyMethod(String name, Class<?>... params) {
        try {
            // getMethod finds only public methods; a missing class or method gives null instead of
            // an exception.
            return Class.forName("android.graphics.FontFamily").getMethod(name, params);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
