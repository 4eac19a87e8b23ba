package unnamed;

import android.graphics.Typeface;

/**
 * Receives a loaded font; TaskRunnable kind 8 hands it over on the main thread.
 */
public abstract class BaseActivity {
    public abstract void setTypeface(Typeface typeface);
}
