/*
 * Sends one request for a registration: kind 1 asks for a single permission, and every other kind
 * starts an activity for a result. Both use requestCode, so the answer can be matched back to
 * listener.
 */
package unnamed;

import android.content.Intent;

/**
 * Starts the request of one registration; the result comes back to its listener through
 * HostActivity.
 */
public final class ResultLauncher {
    public final HostActivity host;
    public final int requestCode;
    public final ActivityResultListener listener;
    public final ResultContract contract;

    public ResultLauncher(HostActivity host, int requestCode, ActivityResultListener listener, ResultContract contract) {
        this.host = host;
        this.requestCode = requestCode;
        this.listener = listener;
        this.contract = contract;
    }

    public final void launch(Object input) {
        if (contract.kind == 1) {
            host.requestPermissions(new String[] {(String) input}, requestCode);
        } else {
            host.startActivityForResult((Intent) input, requestCode);
        }
    }
}
