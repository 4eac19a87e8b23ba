package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Activity that hands activity and permission results to the listeners registered with
 * registerForResult; each registration's request code is its position in the list.
 */
public abstract class HostActivity extends Activity {
    public final ArrayList<ResultLauncher> launchers = new ArrayList<>();

    /**
     * May be called from a field initializer, before onCreate.
     */
    public final ResultLauncher registerForResult(ActivityResultListener listener, ResultContract contract) {
        ResultLauncher launcher = new ResultLauncher(this, launchers.size(), listener, contract);
        launchers.add(launcher);
        return launcher;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode >= 0 && requestCode < launchers.size()) {
            launchers.get(requestCode).listener.onResult(new LaunchResult(resultCode, data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode >= 0 && requestCode < launchers.size()) {
            // A cancelled request arrives with no results and counts as denied.
            launchers.get(requestCode).listener.onResult(
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
