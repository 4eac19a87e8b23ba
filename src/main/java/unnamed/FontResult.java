package unnamed;

import android.net.Uri;

/**
 * One font file that a font provider returned: its content URI and the provider's result code
 * (0 means the file can be used).
 */
public final class FontResult {
    public final Uri uri;
    public final int resultCode;

    public FontResult(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
