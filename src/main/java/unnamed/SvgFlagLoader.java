/*
 * Shows a country flag in an ImageView by rendering an SVG asset for a two-letter code, caching
 * rendered pictures by code. Codes are trimmed and lower-cased, so " US " loads flags/us.svg.
 * Anything that is not exactly two letters, and any failure to load or render, shows the fallback
 * resource instead.
 */
package unnamed;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;

import java.util.Locale;

public abstract class SvgFlagLoader {
    /**
     * Default LruCache sizing counts entries, so the cache holds 40 pictures and evicts the least
     * recently used one.
     */
    public static final LruCache<String, Picture> pictureCache = new LruCache<String, Picture>(40);

    public static void load(ImageView iconView, String rawCountryCode, int fallbackResId) {
        String code = "";
        if (rawCountryCode != null) {
            String candidate = rawCountryCode.trim().toLowerCase(Locale.US);
            if (candidate.matches("[a-z]{2}")) {
                code = candidate;
            }
        }
        if (code.isEmpty()) {
            // The fallback resets the layer type to none, so a view reused after showing a flag
            // does not stay in software rendering.
            iconView.setLayerType(View.LAYER_TYPE_NONE, null);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(fallbackResId);
            return;
        }
        try {
            Picture picture = pictureCache.get(code);
            if (picture == null) {
                picture = SVG.getFromAsset(iconView.getContext().getAssets(),
                        "flags/" + code + ".svg").renderToPicture();
                pictureCache.put(code, picture);
            }
            // Pictures are drawn in software
            iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageDrawable(new PictureDrawable(picture));
        } catch (Exception x) {
            iconView.setLayerType(View.LAYER_TYPE_NONE, null);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(fallbackResId);
        }
    }
}
