/*
 * Screen with a backup button and a restore button for the history database. Each button calls
 * BackupHelper on the click and shows a success or failure toast chosen by the boolean it returns.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.util.BackupHelper;
import com.belrorio.notificationhistoryplus.util.Globals;

/**
 * Backup and restore of the history database. BackupHelper does the copying; a restore also sets
 * BackupHelper.dataChanged, so an open list screen reloads on resume.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "SettingsActivity";

    private Activity activity;
    private Resources res;

    private Toolbar tTopBar;
    private Button bBackup, bRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.settings);

        activity = this;
        res = getResources();

        bBackup = findViewById(R.id.bBackup);
        bBackup.setOnClickListener(this);
        bRestore = findViewById(R.id.bRestore);
        bRestore.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bBackup:
                // The copy runs inside the click handler, so the toast appears only after it ends.
                boolean backedUp = BackupHelper.backupDatabase(activity);
                Globals.showToastMessage(res.getString(backedUp ? R.string.backup_successful : R.string.backup_failed), activity);
                break;
            case R.id.bRestore:
                // The copy is made only when DBHelper.checkDbIsValid accepts the backup, so a
                // missing or invalid file leaves the current history untouched.
                boolean restored = BackupHelper.restoreDatabase(activity);
                // The toast is picked from the returned flag: true gives the success text, false
                // the failure text.
                Globals.showToastMessage(res.getString(restored ? R.string.restore_successful : R.string.restore_failed), activity);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen; false is returned for every item.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }
}
