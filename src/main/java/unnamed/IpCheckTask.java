package unnamed;

import org.json.JSONObject;

/**
 * Asks the service for the public IP and its country and hands the answer, or null on failure, to
 * the callback on the main thread.
 */
public final class IpCheckTask implements Runnable {
    public static final String ENDPOINT = "https://vpnservice.example/api/public/v1/ip";

    public final IpCheckCallback callback;
    public final boolean vpnRequest;

    public IpCheckTask(IpCheckCallback callback, boolean vpnRequest) {
        this.callback = callback;
        this.vpnRequest = vpnRequest;
    }

    @Override
    public final void run() {
        JSONObject result = null;
        // A tunnel that has just come up may drop the first request, so a check made while
        // connected is tried up to three times, one second apart.
        for (int attempt = vpnRequest ? 3 : 1; attempt > 0 && result == null; attempt--) {
            try {
                result = new JSONObject(NetworkClient.fetchText(ENDPOINT));
            } catch (Exception e) {
                if (attempt > 1) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException interrupted) {
                        break;
                    }
                }
            }
        }
        final JSONObject answer = result;
        callback.activity.runOnUiThread(() -> callback.onResult(answer));
    }
}
