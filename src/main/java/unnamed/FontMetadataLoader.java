package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.FontRequest;
import android.provider.FontsContract;

/**
 * Loads an emoji font from a font provider; SingleTargetTask kind 9 runs the load and reports to
 * the callback.
 */
public final class FontMetadataLoader {
    public final Context context;
    public final Object lock = new Object();
    public MetadataCallback callback;
    private final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request, MetadataCallback callback) {
        this.context = context;
        this.request = request;
        this.callback = callback;
    }

    /**
     * Asks the provider for the font. A provider that fails or returns no font throws.
     */
    public FontResult fetchFont() throws PackageManager.NameNotFoundException {
        FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
        if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContract.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return new FontResult(fonts[0].getUri(), fonts[0].getResultCode());
    }

    /**
     * Ends the load: the callback is dropped, so it is told at most once.
     */
    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
