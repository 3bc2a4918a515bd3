/*
 * Keeps the parent's copy-to-cache, add, delete and build loop, but adds each font as a read-only
 * memory map of its cached file and passes the entry's TTC index along with weight and italic.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/** API 24-25: every file of the entry, mapped into memory, in one hidden android.graphics.FontFamily. */
public class Api24TypefaceImpl extends Api21TypefaceImpl {
    /** Hidden FontFamily.addFontWeightStyle(ByteBuffer font, int ttcIndex, List axes, int weight, boolean italic); null where absent. */
    public static final Method privateMethod = fontFamilyMethod("addFontWeightStyle", ByteBuffer.class, int.class, List.class, int.class, boolean.class);

    @Override
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Unlike the parent, this never checks whether the hidden method was found and never falls
        // back to the single-file base loader.
        return createFromFontFamily(context, entry, resources, style);
    }

    @Override
    boolean addFontFile(Object family, File file, FontFileResourceEntry font) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // A mapping from FileChannel.map stays valid after its channel is closed, so the
            // buffer handed to the family outlives this try block.
            ByteBuffer buffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            // Arguments follow the looked-up signature in order: buffer, TTC index, axes list
            // (null here), weight, italic.
            return (Boolean) privateMethod.invoke(family, buffer, font.getTtcIndex(), null, font.getWeight(), font.isItalic());
        }
    }
}
