package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.dao.QueryHelper;
import com.belrorio.notificationhistoryplus.model.App;
import com.belrorio.notificationhistoryplus.util.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Advanced search for one list screen, chosen by NOTIFICATION_TYPE. It builds the selection and its
 * args from a keyword and an app, sends them with the SEARCH broadcast to the open list screen and
 * closes.
 */
public class SearchActivity extends AppCompatActivity implements ActivityInterface, View.OnClickListener {

    public static final String TAG = "SearchActivity";

    private Activity activity;
    private Resources res;
    private PackageManager pm;

    private Toolbar tTopBar;
    private EditText eSearchKeyword;
    private Spinner sSearchApp;
    private Button bSearch;

    private int notificationType;

    /**
     * Apps with notifications of this type. Spinner position 0 is "all apps", so position p
     * stands for mListApps.get(p - 1).
     */
    private List<App> mListApps = new ArrayList<>();

    private NotificationDAO mNotificationDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.advanced_search);

        activity = this;
        res = getResources();
        pm = getPackageManager();
        mNotificationDao = new NotificationDAO(this);

        // Same defaults as the list screen: 1 when extras exist but lack the key
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            notificationType = extras.getInt("NOTIFICATION_TYPE", 1);
        }

        initViews();
        loadApps();
    }

    private void initViews() {
        eSearchKeyword = findViewById(R.id.eSearchKeyword);
        sSearchApp = findViewById(R.id.sSearchApp);
        bSearch = findViewById(R.id.bSearch);
        bSearch.setOnClickListener(this);
    }

    /**
     * Fills the app choice with the label of each app, or its package name when it is no longer
     * installed.
     */
    private void loadApps() {
        mListApps = mNotificationDao.getAllApps(notificationType);

        List<String> appLabels = new ArrayList<>();
        appLabels.add(res.getString(R.string.all_apps));
        for (App app : mListApps) {
            String packageName = app.getPackage_name();
            String label = packageName;
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, 0);
                label = pm.getApplicationLabel(applicationInfo).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Keep the package name
            }
            appLabels.add(label);
        }

        ArrayAdapter<String> mAppsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, appLabels);
        mAppsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sSearchApp.setAdapter(mAppsAdapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.bSearch) {
            search();
        }
    }

    /**
     * Clauses and their args are appended in the same order, so each placeholder lines up with
     * its argument. The type always comes first, so a search never crosses screens.
     */
    private void search() {
        String keyword = eSearchKeyword.getText().toString();
        String packageName = null;
        int position = sSearchApp.getSelectedItemPosition();
        if (position > 0 && position <= mListApps.size()) {
            packageName = mListApps.get(position - 1).getPackage_name();
        }

        String querySelection = "";
        List<String> querySelectionArgs = new ArrayList<>();

        querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.typeQuerySelection);
        querySelectionArgs.addAll(Arrays.asList(QueryHelper.getTypeQuerySelectionArgs(notificationType)));

        if (Globals.isValidValue(keyword)) {
            querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.keywordQuerySelection);
            querySelectionArgs.addAll(Arrays.asList(QueryHelper.getKeywordQuerySelectionArgs(keyword)));
        }

        if (packageName != null) {
            querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.packageNameQuerySelection);
            querySelectionArgs.addAll(Arrays.asList(QueryHelper.getPackageNameQuerySelectionArgs(packageName)));
        }

        Bundle bundle = new Bundle();
        bundle.putString("QUERY_SELECTION", querySelection);
        bundle.putStringArray("QUERY_SELECTION_ARGS", querySelectionArgs.toArray(new String[0]));
        Globals.sendGenericBroadcast(activity, "com.belrorio.notificationhistoryplus.SEARCH", bundle);

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public void releaseResources() {
        mNotificationDao.close();
    }
}
