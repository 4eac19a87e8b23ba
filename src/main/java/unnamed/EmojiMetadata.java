package unnamed;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

/**
 * An emoji font loaded for use: its typeface and the emoji metadata read from the font file.
 */
public final class EmojiMetadata {
    public final Typeface typeface;
    public final ByteBuffer metadata;

    public EmojiMetadata(Typeface typeface, ByteBuffer metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
