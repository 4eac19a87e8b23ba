package unnamed;

import Ixlebex.work.R;
import Ixlebex.work.ui.MainActivity;

import org.json.JSONObject;

/**
 * Shows the outcome of IP check number {@code request}; the answer of an older check is ignored.
 */
public final class IpCheckCallback {
    public final MainActivity activity;
    public final int request;

    /** vpnRequest only steers the task's retries; the sequence number alone decides staleness. */
    public IpCheckCallback(MainActivity activity, int request, boolean vpnRequest) {
        this.activity = activity;
        this.request = request;
    }

    /** Main thread; result is null when the check failed. */
    public final void onResult(JSONObject result) {
        if (request != activity.ipCheckSequence) {
            return;
        }
        String ip = result == null ? "" : result.optString("ip", "").trim();
        if (ip.isEmpty()) {
            activity.binding.ipText.setText(R.string.unknown_value);
            activity.binding.countryText.setText(R.string.unknown_value);
            SvgFlagLoader.load(activity.binding.countryFlag, null, R.drawable.midas_logo);
        } else {
            String code = result.optString("country_code", "");
            String country = result.optString("country", "").trim();
            activity.binding.ipText.setText(ip);
            if (country.isEmpty()) {
                activity.binding.countryText.setText(R.string.unknown_value);
            } else {
                activity.binding.countryText.setText(country);
            }
            SvgFlagLoader.load(activity.binding.countryFlag, code, R.drawable.midas_logo);
        }
        activity.binding.refreshIpButton.setEnabled(true);
        activity.binding.refreshIpButton.setAlpha(1f);
    }
}
