/*
 * Lets the user change the backup directory, either as a storage mount point plus a relative
 * folder or as a typed absolute path. onCreate reads the current path and finds the storage volume
 * that holds it. If there is one, relative mode is offered with a mount-point spinner and a
 * checkbox that switches to absolute mode after a confirmation. If not, only absolute mode is
 * shown. savePath builds the path from whichever mode is active, validates and creates it, and
 * when it differs from the stored path, saves it and runs BackupTask to move the old backups, then
 * broadcasts a reload of the archived list.
 */
package mobi.renrodor.appbackup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import storage.volume.StorageUtils;
import storage.volume.StorageVolume;
import storage.volume.VolumeManager;
import storage.volume.VolumeManagerFactory;
import mobi.elrora.appbackuppro.R;

public class EditBackupPathActivity extends AppCompatActivity {
	private Context context;
	private LinearLayout absoluteLayout, relativeLayout;
	private EditText absolutePathEdit, relativePathEdit;
	Spinner storageSpinner;
	private String relativePath, storageBaseDir;
	private CheckBox absoluteSwitch;
    /**
     * A path matches an entry when it equals it or lies beneath it: "/data/app" is rejected, while
     * "/database" passes.
     */
    private String[] forbiddenPaths = new String[]{"/root", "/data", "/etc", "/dev", "/proc",
            "/sbin", "/sys", "/system", "/cache"};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_backup_path);
		context = this;
		
		String backupPath = SettingActivity.getBackupPath(this);
		VolumeManager vm = VolumeManagerFactory.getInstance(this);

		// A null volume means the current path lies on no known volume, which puts the screen in
		// absolute-only mode below.
		StorageVolume sv = StorageUtils.findVolume(vm.getVolumes(), backupPath);
		storageSpinner = (Spinner) findViewById(R.id.external_storage_base_dir_spinner);
		relativePathEdit = (EditText) findViewById(R.id.relative_backup_path_edittext);
		absolutePathEdit = (EditText) findViewById(R.id.absolute_backup_path_edittext);
		relativeLayout = (LinearLayout) findViewById(R.id.relative_linearlayout);
		absoluteLayout = (LinearLayout) findViewById(R.id.absolute_linearlayout);
		absoluteSwitch = (CheckBox) findViewById(R.id.absolute_relative_switch_checkbox);
		
		absolutePathEdit.setText(backupPath);
		if (sv != null) {
	        // For mount point "/storage/emulated/0" and backup path
	        // "/storage/emulated/0/AppBackup", the base is "/storage/emulated/0/" and the relative
	        // part is "AppBackup".
	        storageBaseDir = sv.getMountPoint() + "/";

			// When the backup path is no longer than the base, for example the mount point itself,
			// relativePath stays null and is only logged.
			if(storageBaseDir.length() < backupPath.length()) {
				relativePath = backupPath.substring(storageBaseDir.length());
			} else {
				Log.d("","###############################mExternalStorageBaseDir:"+storageBaseDir+",backupPath:" + backupPath);
			}

			List<StorageVolume> volumes = vm.getVolumes();

			List<String> mountPoints = new ArrayList<>();
			for (StorageVolume volume : volumes) {
				// Each mount point gets a trailing slash so that it matches storageBaseDir in
				// getPosition, and so that appending the relative text yields a full path.
				String path = volume.getMountPoint().endsWith("/") ? volume.getMountPoint()
						: volume.getMountPoint() + "/";
				mountPoints.add(path);
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<> (context,
					android.R.layout.simple_spinner_item,
					android.R.id.text1,
					mountPoints);
			storageSpinner.setAdapter(adapter);
			storageSpinner.setSelection(adapter.getPosition(storageBaseDir));
			relativePathEdit.setText(relativePath);
			
			absoluteSwitch.setChecked(false);
			absoluteSwitch.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The click has already toggled the box. If it is now checked, it is unchecked
					// again and checked only when the user answers Yes, which also seeds the
					// absolute field from the spinner and the relative text. Unchecking returns to
					// relative mode with no prompt.
					if(absoluteSwitch.isChecked()) {
						absoluteSwitch.setChecked(false);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(EditBackupPathActivity.this);
					    builder.setTitle(R.string.warning);
					    builder.setMessage(R.string.edit_absolute_path_confirm_msg);
						builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	absoluteSwitch.setChecked(true);
					        	absolutePathEdit.setText(storageSpinner.getSelectedItem() + relativePathEdit.getText().toString().trim());
					        	relativeLayout.setVisibility(View.GONE);
					    		absoluteLayout.setVisibility(View.VISIBLE);
					        }
					    });
						builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        }
					    });
	
						builder.show();
					} else {
						relativeLayout.setVisibility(View.VISIBLE);
						absoluteLayout.setVisibility(View.GONE);
					}
				}
			});
		} else {
			// With no matching volume, absolute mode is forced and the switch is hidden, so it
			// can't be left.
			absoluteSwitch.setChecked(true);
			absoluteSwitch.setVisibility(View.GONE);
			relativeLayout.setVisibility(View.GONE);
			absoluteLayout.setVisibility(View.VISIBLE);
		}
		
		Button saveButton = (Button) findViewById(R.id.save_backup_path_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden first so that any error dialog from savePath is not
				// covered by it.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            
				savePath();
			}
		});
		
		Button cancelButton = (Button) findViewById(R.id.cancel_save_backup_path_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    private boolean isForbiddenPath(String path) {
        boolean result = false;

        if (path.equals("/")) {
            return true;
        }

        for (String prefix : forbiddenPaths) {
            if (path.equals(prefix) || path.startsWith(prefix + "/")) {
                result = true;
                break;
            }
        }

        return result;
    }



	private void savePath() {
		String path = null;
		if(!absoluteSwitch.isChecked()) {
			String relativePath = relativePathEdit.getText().toString().trim();
			// Relative mode needs a folder name; the spinner item already ends in "/", so simple
			// concatenation gives the full path.
			if(relativePath.equals("")) {
				AppBackupUtils.showAlertRes(this, R.string.error, R.string.dir_name_empty_error_msg);
				return;
			}
			
			path = storageSpinner.getSelectedItem() + relativePath;
		} else {
			path = absolutePathEdit.getText().toString().trim();
		}
		
        // The whole path must match this pattern; a path containing a space, such as "/sdcard/My
        // Backup", fails it.
        String rePattern = "^[\\w-\\./]+$";
        Pattern p = Pattern.compile(rePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(path);
        if(!m.matches()) {
            AppBackupUtils.showAlertRes(this, R.string.error, R.string.illegal_char_error_msg);
            return;
        }
        
        // Besides the listed system directories, the root "/" itself is rejected.
        if (isForbiddenPath(path)) {
        	AppBackupUtils.showAlertRes(this, R.string.error, R.string.bad_path_error_msg);
        	return;
        }
        
        // A single trailing slash is dropped, e.g. "/sdcard/AppBackup/" becomes
        // "/sdcard/AppBackup".
        if(path.endsWith("/")) {
        	path = path.substring(0, path.length() - 1);
        }

		// creates the app-specific external files dir
		if (path.contains(BackupPaths.marker) && StorageUtils.needsExternalFilesDir()) {
			getExternalFilesDir(null);
		}

        
        File f =  new File(path);
        // A missing directory is created along with any missing parents; if that fails, the user
        // sees an error and nothing is saved.
        if(!f.exists() && !f.mkdirs()) {
        	AppBackupUtils.showAlertRes(this, R.string.error, R.string.failed_to_create_dir);
        	return;
        }
        if(!StorageUtils.isWritable(path)) {
        	AppBackupUtils.showAlert(this, getString(R.string.error), getString(R.string.failed_dir_not_writable, path));
        	return;
        }
        
        // The File's absolute form is compared with the stored path. If they are equal there is
        // nothing to move, and the screen simply closes.
        String newBackupPath = f.getAbsolutePath();
        String backupPath = SettingActivity.getBackupPath(this);
        AppBackupUtils.noOp(backupPath);
        AppBackupUtils.noOp(newBackupPath);

        if (backupPath.equals(newBackupPath)) {
            // not changing backupPath, let's leave
            finish();
            return;
        }

        // The new path is stored before the move starts, so it is already in effect while
        // BackupTask copies from the old location.
        SettingActivity.setBackupPath(context, newBackupPath);

        BackupTask migrator = new BackupTask(this, backupPath, newBackupPath, false);				
		migrator.setListener(new BackupTask.CompletionListener() {
			@Override
			public void onFinished() {
				//send info to reload archiveTab list
	        	Intent refreshIntent = new Intent("mobi.infolife.appbackup.action.RELOAD_ARCHIVED_APP_LIST");
	            sendBroadcast(refreshIntent);
			}
		});
		// The move runs on the shared executor; when it finishes, the listener above sends the
		// reload broadcast.
		migrator.executeOnExecutor(MyApplication.getExecutor());
	}

}
