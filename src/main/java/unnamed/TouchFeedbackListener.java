package unnamed;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a pressed view slightly and restores it on release; the touch is not consumed, so clicks
 * still fire.
 */
public final class TouchFeedbackListener implements View.OnTouchListener {

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            view.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L).start();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            view.animate().scaleX(1f).scaleY(1f).setDuration(120L).start();
        }
        return false;
    }
}
