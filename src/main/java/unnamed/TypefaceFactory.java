package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * Builds typefaces from the files that a font provider returned.
 */
public final class TypefaceFactory {
    public static final TypefaceFactory impl = new TypefaceFactory();

    /**
     * Builds the typeface from the first usable font in the given style (Typeface.BOLD/ITALIC
     * bits); null when there is none or its file cannot be read.
     */
    public Typeface createFromFontInfo(Context context, FontResult[] fonts, int style) {
        for (FontResult font : fonts) {
            if (font.resultCode != 0) {
                continue;
            }
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(font.uri, "r", null)) {
                if (descriptor == null) {
                    return null;
                }
                return new Typeface.Builder(descriptor.getFileDescriptor())
                        .setWeight((style & Typeface.BOLD) != 0 ? 700 : 400)
                        .setItalic((style & Typeface.ITALIC) != 0)
                        .build();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
