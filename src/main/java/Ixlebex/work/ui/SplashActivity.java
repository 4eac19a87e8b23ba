package Ixlebex.work.ui;

import Ixlebex.work.R;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.MiddlewareCallback;
import unnamed.RuntimeConfig;
import unnamed.TaskRunnable;

/**
 * Launcher screen: shows the service's user and traffic counts while the version check runs, then
 * opens the main screen unless the service is in maintenance or this version must be updated.
 */
public final class SplashActivity extends Activity {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public boolean startupFinished;
    public RuntimeConfig runtimeConfig;
    public boolean configLoaded;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Kind 1 asks the service off the main thread and posts kind 2 back through this handler.
        executor.execute(new TaskRunnable(new Handler(Looper.getMainLooper()), 1, new MiddlewareCallback(this)));
    }

    /**
     * Goes on to the main screen once; maintenance or a forced update for an older installed
     * version stops here with a notice.
     */
    public final void continueStartup() {
        if (startupFinished) {
            return;
        }
        TextView status = findViewById(R.id.splashStatus);
        if (runtimeConfig.maintenance) {
            status.setText(R.string.splash_maintenance);
            return;
        }
        if (runtimeConfig.forceUpdate && installedVersionCode() < runtimeConfig.latestVersionCode) {
            status.setText(getString(R.string.splash_update_required, runtimeConfig.latestVersionName));
            status.setOnClickListener(view -> startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(runtimeConfig.updateUrl))));
            return;
        }
        startupFinished = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private int installedVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
