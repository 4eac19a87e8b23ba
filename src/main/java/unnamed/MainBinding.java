/*
 * Gathers the main screen's views into final fields that the constructor sets once, so other code,
 * such as ServiceStatsReceiver through activity.binding, reaches a view through a field instead of
 * looking it up. Each field keeps the view instance it was given for the life of the binding.
 */
package unnamed;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * The views of activity_main that the main screen uses. The root is the ScrollView itself, so
 * scrollView is the same view as root.
 */
public final class MainBinding {
    public final ScrollView root;
    public final FrameLayout connectButton;
    public final ImageView connectPowerButton;
    public final ImageView countryFlag;
    public final TextView countryText;
    /**
     * ServiceStatsReceiver writes the download speed here as a formatted size followed by "/s".
     */
    public final TextView downloadText;
    /**
     * ServiceStatsReceiver writes the connection time here as hh:mm:ss.
     */
    public final TextView durationText;
    public final LinearLayout freeConnectedNotice;
    public final MaterialButton freeConnectedPremiumButton;
    public final TextView freeServiceBadge;
    public final TextView ipText;
    public final MaterialButton languageButton;
    public final MaterialButton premiumButton;
    public final ImageButton refreshIpButton;
    public final ShapeableImageView serviceFlag;
    public final LinearLayout servicePanel;
    public final TextView serviceText;
    public final ImageButton shareButton;
    public final TextView statusHint;
    public final TextView statusText;
    public final ImageButton supportButton;
    /**
     * ServiceStatsReceiver writes the upload speed here as a formatted size followed by "/s".
     */
    public final TextView uploadText;

    /**
     * Callers pass the views by position in exactly this order; nine parameters are TextView, so
     * swapping two of them still compiles but puts text in the wrong view.
     */
    public MainBinding(ScrollView root, FrameLayout connectButton, ImageView connectPowerButton, ImageView countryFlag,
            TextView countryText, TextView downloadText, TextView durationText, LinearLayout freeConnectedNotice,
            MaterialButton freeConnectedPremiumButton, TextView freeServiceBadge, TextView ipText,
            MaterialButton languageButton, MaterialButton premiumButton, ImageButton refreshIpButton,
            ScrollView scrollView, ShapeableImageView serviceFlag, LinearLayout servicePanel, TextView serviceText,
            ImageButton shareButton, TextView statusHint, TextView statusText, ImageButton supportButton,
            TextView uploadText) {
        // Every argument is stored unchanged and none is checked for null, so a missing view only
        // fails when a caller first touches its field.
        this.root = root;
        this.connectButton = connectButton;
        this.connectPowerButton = connectPowerButton;
        this.countryFlag = countryFlag;
        this.countryText = countryText;
        this.downloadText = downloadText;
        this.durationText = durationText;
        this.freeConnectedNotice = freeConnectedNotice;
        this.freeConnectedPremiumButton = freeConnectedPremiumButton;
        this.freeServiceBadge = freeServiceBadge;
        this.ipText = ipText;
        this.languageButton = languageButton;
        this.premiumButton = premiumButton;
        this.refreshIpButton = refreshIpButton;
        this.serviceFlag = serviceFlag;
        this.servicePanel = servicePanel;
        this.serviceText = serviceText;
        this.shareButton = shareButton;
        this.statusHint = statusHint;
        this.statusText = statusText;
        this.supportButton = supportButton;
        this.uploadText = uploadText;
    }
}
