package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Told the outcome of a FontMetadataLoader (SingleTargetTask kind 9).
 */
public abstract class MetadataCallback {
    public abstract void onLoaded(EmojiMetadata metadata);

    public abstract void onFailed(Throwable error);

    /**
     * Returns the emoji metadata of an OpenType font: the "Emji" data map of its "meta" table.
     */
    public static ByteBuffer readMetadata(ByteBuffer font) throws IOException {
        ByteBuffer buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN);
        int metaOffset = -1;
        int tableCount = buffer.getShort(4) & 0xFFFF;
        // The table records follow the 12-byte header, 16 bytes each: tag, checksum, offset, length.
        for (int i = 0; i < tableCount; i++) {
            int record = 12 + i * 16;
            if (buffer.getInt(record) == tag("meta")) {
                metaOffset = buffer.getInt(record + 8);
                break;
            }
        }
        if (metaOffset >= 0) {
            // The meta table: version, flags, reserved, map count, then maps of tag, offset, length.
            int mapCount = buffer.getInt(metaOffset + 12);
            for (int i = 0; i < mapCount; i++) {
                int map = metaOffset + 16 + i * 12;
                if (buffer.getInt(map) == tag("Emji")) {
                    buffer.position(metaOffset + buffer.getInt(map + 4));
                    buffer.limit(buffer.position() + buffer.getInt(map + 8));
                    return buffer.slice();
                }
            }
        }
        throw new IOException("Cannot read metadata.");
    }

    private static int tag(String name) {
        return (name.charAt(0) << 24) | (name.charAt(1) << 16) | (name.charAt(2) << 8) | name.charAt(3);
    }
}
