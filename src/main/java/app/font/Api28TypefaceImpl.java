/*
 * Reuses its parent's delegation and only supplies androidx's TypefaceCompatApi28Impl through the
 * parent's package-private constructor.
 */
package app.font;

import androidx.core.graphics.TypefaceCompatApi28Impl;

/** API 28: androidx's TypefaceCompatApi28Impl, which builds with API 28's hidden Typeface.createFromFamiliesWithDefault. */
public class Api28TypefaceImpl extends Api26TypefaceImpl {
    public Api28TypefaceImpl() {
        super(new TypefaceCompatApi28Impl());
    }
}
