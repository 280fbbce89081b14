/*
 * onCreate registers on the default EventBus and starts ScanTask on a plain thread. ScanTask posts
 * ScanProgress events, which onScanEvent receives on the main thread and routes by stage:
 * generation and scan steps move the percentage bar and name the package being checked, completion
 * swaps the scan panel for the result panel, and error or cancel only change the status text.
 * onDestroy flags the task cancelled and unregisters so no further events reach the destroyed
 * views; the thread itself is neither stopped nor joined here.
 */
package mobi.renrodor.appbackup.virusScan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.trustlook.sdk.cloudscan.CloudScanClient;
import com.trustlook.sdk.data.ScanResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import mobi.elrora.appbackuppro.R;

/**
 * Scans the installed apps with the cloud-scan client, shows the progress, then the risky apps and
 * the device risks. Leaving the screen cancels a running scan.
 */
public class CloudScanActivity extends AppCompatActivity {

    private ScanTask scanTask;
    private AnimatingProgressBar progressBar;
    private TextView tvPercent;
    private TextView tvStatus;
    private TextView tvChecking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_scan);
        setTitle(R.string.scan_title);
        progressBar = (AnimatingProgressBar) findViewById(R.id.pb_scan);
        // With a maximum of 100, the percent values set in showProgress fill the bar at 100.
        progressBar.setMax(100);
        tvPercent = (TextView) findViewById(R.id.tv_percent);
        tvStatus = (TextView) findViewById(R.id.tv_scan_status);
        tvChecking = (TextView) findViewById(R.id.tv_checking);

        // Registering before the thread starts ensures even the first posted event is delivered.
        EventBus.getDefault().register(this);
        scanTask = new ScanTask(this, new ScanProgress(), new CloudScanClient(this));
        // A plain Thread, not tied to the activity's lifecycle; the only way to stop it is
        // setCancelled in onDestroy.
        new Thread(scanTask).start();
    }

    @Override
    protected void onDestroy() {
        scanTask.setCancelled(true);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanEvent(ScanProgress progress) {
        switch(progress.getStage()) {
            case GEN_ONE:
                // GEN_ONE takes the package name from the SDK info being prepared, while SCAN_ONE
                // takes it from the current scan result.
                showProgress(progress, progress.getSdkInfo().getPackageName());
                break;
            case SCAN_ONE:
                showProgress(progress, progress.getCurrentResult().getSdkResult().getPackageName());
                break;
            case GEN_COMPLETE:
                // No package name here: the percentage updates and the previous "checking" line
                // stays as it was.
                showProgress(progress, null);
                break;
            case SCAN_COMPLETE:
                showResult(progress);
                break;
            case ERROR:
                tvStatus.setText(R.string.scan_failed);
                break;
            case CANCEL:
                tvStatus.setText(R.string.scan_cancelled);
                break;
            default:
                break;
        }
    }

    private void showProgress(ScanProgress progress, String packageName) {
        progressBar.setProgress(progress.getPercent());
        tvPercent.setText(progress.getPercent() + "%");
        if(packageName != null)
            tvChecking.setText(getString(R.string.checking) + " " + packageName);
    }

    private void showResult(ScanProgress progress) {
        // Hides the progress panel and shows the result panel in its place.
        findViewById(R.id.ll_scan_panel).setVisibility(View.GONE);
        findViewById(R.id.ll_result_panel).setVisibility(View.VISIBLE);
        List<AppScanResult> results = progress.getResults();
        List<RiskItem> risks = progress.getRiskItems();

        TextView tvSummary = (TextView) findViewById(R.id.tv_summary);
        // Detections take priority. With no detections, the health message shows only when there
        // are no risks either; otherwise the summary is hidden and only the risk rows show.
        if(!results.isEmpty())
            tvSummary.setText(R.string.virus_detect);
        else if(risks.isEmpty())
            tvSummary.setText(getString(R.string.overall_health) + ": " + getString(R.string.great));
        else
            tvSummary.setVisibility(View.GONE);

        LinearLayout llRisks = (LinearLayout) findViewById(R.id.ll_risks);
        // ScanTask posts one ScanProgress object, so a late event may be read as SCAN_COMPLETE again
        llRisks.removeAllViews();
        for(RiskItem risk : risks) {
            // Inflated with the parent for its layout params but not attached; addView below
            // attaches it.
            View row = LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_2, llRisks, false);
            TextView title = (TextView) row.findViewById(android.R.id.text1);
            title.setText(risk.getTitle());
            title.setCompoundDrawablesWithIntrinsicBounds(risk.getIconRes(), 0, 0, 0);
            ((TextView) row.findViewById(android.R.id.text2)).setText(risk.getDetail());
            llRisks.addView(row);
        }

        ScanResultAdapter adapter = new ScanResultAdapter(this, results);
        // Read-only is turned off so that rows can report actions to the listener set next.
        adapter.setReadOnly(false);
        adapter.setActionListener(new ScanResultAdapter.OnItemActionListener() {
            @Override
            public void onItemAction(View view, int pos, Object data) {
                // data is cast to ScanResult, so the adapter must pass an object of that type, or
                // the cast fails.
                String packageName = ((ScanResult) data).getPackageName();
                // ACTION_DELETE with a package: URI asks the system to uninstall that app, and the
                // user confirms in the system's dialog.
                startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName)));
            }
        });
        ((ListView) findViewById(R.id.lv_results)).setAdapter(adapter);
    }
}
