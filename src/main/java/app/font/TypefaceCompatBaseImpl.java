/*
 * Default loader that picks the single font file of an entry nearest to the requested style,
 * copies that resource into the cache folder, builds a Typeface from the copy and then deletes it.
 * The static copy helper is shared with the reflective family loaders in this package, which also
 * delete each copy once it is loaded.
 */
package app.font;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Before API 21: the entry's file nearest to the style, copied to a temp file and loaded from it. */
public class TypefaceCompatBaseImpl {
    /** The typeface of a font-family-files entry for style, or null. */
    public Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style) {
        // Nearest weight (700 bold, else 400) first, then the same italic
        FontFileResourceEntry best = null;
        // Starts at the largest int, so the first file always becomes the first candidate.
        int bestScore = Integer.MAX_VALUE;
        for (FontFileResourceEntry font : entry.getEntries()) {
            // Weight distance counts double and an italic mismatch adds one, so between different
            // weights the nearer weight always wins. For BOLD|ITALIC, an upright 700 scores
            // 0*2+1=1 and an italic 600 scores 100*2+0=200, so the upright bold is chosen.
            int score = Math.abs(font.getWeight() - ((style & Typeface.BOLD) != 0 ? 700 : 400)) * 2
                    + (font.isItalic() == ((style & Typeface.ITALIC) != 0) ? 0 : 1);
            // Only a strictly lower score replaces the candidate, so on a tie the earlier file in
            // the entry is kept.
            if (score < bestScore) {
                best = font;
                bestScore = score;
            }
        }
        File file = copyToCacheFile(context, resources, best.getResourceId());
        try {
            // A RuntimeException from createFromFile gives null, just as a failed copy does.
            return file == null ? null : Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** A copy of a font file resource in a new file of the cache folder, or null. */
    static File copyToCacheFile(Context context, Resources resources, int resId) {
        // The name is built from System.nanoTime, so successive copies get different names in the
        // cache folder.
        File file = new File(context.getCacheDir(), ".font" + System.nanoTime());
        try (InputStream in = resources.openRawResource(resId); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8192-byte chunks and stops as soon as read returns no bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            // A partial file left by a failed open, read or write is removed, so callers get
            // either a full copy or null.
            file.delete();
            return null;
        }
    }
}
