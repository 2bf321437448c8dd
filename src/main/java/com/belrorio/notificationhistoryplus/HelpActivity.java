/*
 * Shows a help page whose title, text and optional link are read from the launching intent's
 * extras. onCreate binds the views before reading the extras, because it writes straight into
 * them. The link row is hidden unless HELP_LINK passes Globals.isValidValue, and a tap on it opens
 * the link with ACTION_VIEW when Globals.isConnected answers true, or shows the not-online toast
 * otherwise.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.util.Globals;

/**
 * Shows a help text given by the caller: HELP_TITLE as the screen title and HELP_DETAIL as the
 * body. When HELP_LINK is given, a tappable part with HELP_LINK_TITLE and HELP_LINK_DETAIL opens it.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "HelpActivity";

    private Activity activity;
    private Resources res;

    private Toolbar tTopBar;
    private TextView tHelpDetail, tHelpLinkTitle, tHelpLinkDetail;
    private View lHelpLink;

    private String helpLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();

        // Must come before the extras are read, since the text views are filled right after.
        initViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String helpTitle = extras.getString("HELP_TITLE");
            // Without a title the screen keeps its default label
            if (Globals.isValidValue(helpTitle)) {
                setTitle(helpTitle);
            }
            // The "" default leaves the text empty when the extra is absent.
            tHelpDetail.setText(extras.getString("HELP_DETAIL", ""));

            // When there are no extras this stays null, so the link row is hidden below.
            helpLink = extras.getString("HELP_LINK");
            tHelpLinkTitle.setText(extras.getString("HELP_LINK_TITLE", ""));
            tHelpLinkDetail.setText(extras.getString("HELP_LINK_DETAIL", ""));
        }

        // The link part is shown only when there is a link to open
        lHelpLink.setVisibility(Globals.isValidValue(helpLink) ? View.VISIBLE : View.GONE);
    }

    private void initViews() {
        tHelpDetail = findViewById(R.id.tHelpDetail);
        lHelpLink = findViewById(R.id.lHelpLink);
        lHelpLink.setOnClickListener(this);
        tHelpLinkTitle = findViewById(R.id.tHelpLinkTitle);
        tHelpLinkDetail = findViewById(R.id.tHelpLinkDetail);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.lHelpLink) {
            // The link is opened only while connected; offline, a toast explains why nothing
            // opened.
            if (Globals.isConnected(activity)) {
                Globals.startExternalActivity(helpLink, Intent.ACTION_VIEW, activity);
            } else {
                Globals.showToastMessage(res.getString(R.string.not_online), activity);
            }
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
