package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.util.Globals;

/**
 * Entry screen while notification access is off. It explains that the app needs that access and
 * opens the system settings for it; once the listener service runs, it hands back to MainActivity.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "WelcomeActivity";

    private Activity activity;

    private Toolbar tTopBar;
    private Button bNotificationAccess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // No Up button: this is the entry screen while notification access is off
        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        activity = this;

        bNotificationAccess = findViewById(R.id.bNotificationAccess);
        bNotificationAccess.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs when the user comes back from the settings screen, so granting access there
        // leads straight into the app.
        if (Globals.isNLServiceRunning(this)) {
            Globals.startGenericActivity(activity, null, Intent.FLAG_ACTIVITY_NEW_TASK, MainActivity.class);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bNotificationAccess) {
            Intent notificationListenerSettings = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivity(notificationListenerSettings);
        }
    }
}
