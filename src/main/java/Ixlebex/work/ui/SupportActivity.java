package Ixlebex.work.ui;

import Ixlebex.work.R;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.widget.Switch;
import android.widget.TextView;

import dev.dev7.lib.v2ray.services.LocalVpnMetrics;

import unnamed.EventLogger;
import unnamed.SingleTargetTask;

/**
 * Support screen: where to get help, the traffic this device has sent through the VPN, and the
 * switch that turns usage statistics off (erasing them here and on the service) or on again.
 */
public final class SupportActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        showTotals();
        Switch statistics = findViewById(R.id.analyticsSwitch);
        statistics.setChecked(getApplicationContext()
                .getSharedPreferences(LocalVpnMetrics.PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(LocalVpnMetrics.KEY_ENABLED, true));
        statistics.setOnCheckedChangeListener((button, checked) -> setStatisticsEnabled(checked));
    }

    private void setStatisticsEnabled(boolean enabled) {
        LocalVpnMetrics.setCollectionEnabled(this, enabled);
        if (!enabled) {
            // The service erases what it holds for this installation (SingleTargetTask kind 16).
            EventLogger.executor.execute(new SingleTargetTask(16, EventLogger.installationId(this)));
        }
        showTotals();
    }

    private void showTotals() {
        LocalVpnMetrics.Snapshot totals = LocalVpnMetrics.snapshot(this);
        ((TextView) findViewById(R.id.supportDownload)).setText(
                getString(R.string.support_download, Formatter.formatShortFileSize(this, totals.downloadBytes)));
        ((TextView) findViewById(R.id.supportUpload)).setText(
                getString(R.string.support_upload, Formatter.formatShortFileSize(this, totals.uploadBytes)));
        ((TextView) findViewById(R.id.supportConnected)).setText(
                getString(R.string.support_connected, DateUtils.formatElapsedTime(totals.connectedSeconds)));
    }
}
