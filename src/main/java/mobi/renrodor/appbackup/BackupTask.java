/*
 * Runs as an AsyncTask. onPreExecute opens the progress dialog only for an Activity context.
 * doInBackground gathers the files, reports their count, moves them one by one and then calls
 * deleteFilesNotIn. onPostExecute runs on the main thread and enables the dialog's done button
 * before calling the listener. Progress travels as value pairs through publishProgress to
 * onProgressUpdate. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so after
 * cancel neither the done button nor the listener is reached. setListener has to be called before
 * the task finishes for the listener to be heard.
 */
package mobi.renrodor.appbackup;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.renrodor.appbackup.ads.MoveAppDialog;
import mobi.renrodor.common.app.ApkUtils;

/**
 * Moves backup files (those in the given folders, or the given files) into toDir, then deletes the
 * emptied sources. Progress shows in a MoveAppDialog when started from an activity.
 */
public class BackupTask extends AsyncTask<Void, Integer, Void> {

    public interface CompletionListener {
        void onFinished();
    }

    private Context context;
    private List<String> sources;
    private String toDir;
    private boolean overwrite;
    private CompletionListener listener;
    private MoveAppDialog dialog;

    public BackupTask(Context context, String fromDir, String toDir, boolean overwrite) {
        // The list is created mutable here so that the single folder can be added after
        // delegating.
        this(context, new ArrayList<String>(), toDir, overwrite);
        sources.add(fromDir);
    }

    /**
     * files is stored as given, not copied, so the caller's list must not change while the task
     * runs.
     */
    public BackupTask(Context context, List<String> files, String toDir, boolean overwrite) {
        this.context = context;
        this.sources = files;
        this.toDir = toDir;
        this.overwrite = overwrite;
    }

    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (context instanceof Activity) {
            dialog = new MoveAppDialog((Activity) context);
            dialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        final List<File> files = ApkUtils.collectApkFiles(sources);
        publishProgress(files.size(), 0);
        ApkUtils.moveFiles(context, files, toDir, new ApkUtils.ProgressCallback() {
            @Override
            public void onFileProcessed(int index, String fileName) {
                // Sends 1 as the step, not the index, so onProgressUpdate adds one per file; the
                // count is sent again only to keep the pair shape.
                publishProgress(files.size(), 1);
            }

            @Override
            public boolean isCancelled() {
                // Lets ApkUtils check this task's cancelled state while it moves files.
                return BackupTask.this.isCancelled();
            }
        }, IconCache.getDefaultIcon(context), overwrite);
        ApkUtils.deleteFilesNotIn(sources, toDir);
        return null;
    }

    /**
     * values: the file count, then 0 for the start or 1 for one file moved.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        // Without an Activity there is no dialog, so progress updates are dropped.
        if (dialog == null) return;
        // Example: (12, 0) sets the maximum to 12 and each later (12, 1) adds one, so the bar is
        // full after twelve moves.
        if (values[1] == 0) {
            dialog.setMax(values[0]);
        } else {
            dialog.addProgress(values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (dialog != null) {
            dialog.enableDoneButton();
        }
        if (listener != null) {
            listener.onFinished();
        }
    }
}
