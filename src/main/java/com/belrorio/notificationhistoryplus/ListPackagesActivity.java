/*
 * Shows the installed apps with a status flag per app that the user can toggle one at a time,
 * filter by name, or set for every app at once, and saves each change through PackageDAO. onCreate
 * wires up the views and starts LoadList, an AsyncTask whose background step fills the static
 * lists mFullList (every known app) and mListPackages (the rows shown). Its completion step then
 * builds a new adapter over mListPackages. Searches, the back key, the refresh menu entry and bulk
 * changes all go through createList, so every reload uses the same task and progress dialog.
 * Single-app and bulk changes write to the database first, then either update the item in memory
 * or reload the list.
 */
package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrorio.notificationhistoryplus.adapter.ListPackagesAdapter;
import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.model.App;
import com.belrorio.notificationhistoryplus.util.Globals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The activity is its own list-item and button click listener; initViews registers it on the
 * ListView and on both image buttons.
 */
public class ListPackagesActivity extends AppCompatActivity implements ActivityInterface, AdapterView.OnItemClickListener, View.OnClickListener {

    public final static String TAG = "ListPackagesActivity";

    private Activity activity;
    private PackageDAO mPackageDao;
    private ListPackagesAdapter mAdapter;
    private AutoCompleteTextView eSetText;
    private ArrayAdapter<String> mAppNamesAdapter;
    Resources res;
    PackageManager pm = null;
    ApplicationInfo applicationInfo = null;
    /**
     * True while the shown list is unfiltered. onPreExecute sets it to true and only the keyword
     * path of LoadList sets it back to false; the back key reads it to decide between clearing the
     * filter and closing the screen.
     */
    private boolean fullList = true;
    private ProgressDialog pDialog;

    //ITEMS
    public static List<App> mListPackages = new ArrayList<>();
    /**
     * Static, so it outlives this activity instance within the process. While it is non-empty,
     * LoadList rebuilds the shown list from it instead of reading the database, and reloadList
     * empties it to force a fresh read.
     */
    public static List<App> mFullList = new ArrayList<>();

    //VIEWS
    private ListView lPackages;
    private View lEmptyListPackages;
    private TextView tEmptyListPackages;
    private ImageButton bSearchApp, bCancelText;
    private Toolbar tTopBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_packages);

        tTopBar = findViewById(R.id.tTopBar);
        setSupportActionBar(tTopBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity = this;
        res = getResources();
        pm = getPackageManager();

        initViews();

        mPackageDao = new PackageDAO(this);

        // The first load has no keyword and no refresh, so it reads the stored apps, or scans the
        // installed apps when none are stored yet.
        createList(null, false);
    }

    /**
     * Each call starts a new LoadList. It has to run on the UI thread because the task's pre and
     * post steps touch views and the dialog.
     */
    public void createList(String keyword, boolean refresh){
        LoadList load = new LoadList(keyword, refresh);
        load.execute();
    }

    @Override
    public void onClick(View view) {
        String keyword = eSetText.getText().toString();
        // Search filters only when the field holds valid text and otherwise focuses the field for
        // typing. Cancel works in two stages: the first press clears the text, and a press with an
        // empty field reloads the full list and hides the keyboard.
        switch (view.getId()) {
            case R.id.bSearchApp:
                if (Globals.isValidValue(keyword)) {
                    createList(keyword, false);
                } else {
                    eSetText.requestFocus();
                    Globals.showKeyboard(activity, eSetText);
                }
                break;
            case R.id.bCancelText:
                if (Globals.isValidValue(keyword)) {
                    eSetText.setText("");
                } else {
                    createList(null, false);
                    Globals.hideKeyboard(activity, eSetText);
                }
                break;
        }
    }

    /**
     * A single dialog instance is created once and reused across loads. It is not cancelable, so
     * the list can't be used while a load runs. Failures, for example showing it after the window
     * is gone, are only printed.
     */
    public void setProgressDialog(boolean show) {
        try {
            if (show) {
                if (pDialog == null) {
                    pDialog = new ProgressDialog(activity);
                }
                pDialog.setMessage(res.getString(R.string.loading));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            } else {
                dismissProgressDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissProgressDialog() {
        try {
            if (pDialog != null && pDialog.isShowing()) {
                pDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismissing here keeps the dialog from staying attached to an activity that is no longer
        // visible.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the DAO that onCreate opened.
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here; onKeyDownAction decides whether it clears the
        // filter or finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyDownAction();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onKeyDownAction() {
        // With a filter active, the first back press reloads the full list and clears the search
        // text; the next one closes the screen.
        if (!fullList) {
            createList(null, false);
            eSetText.setText("");
        } else {
            finish();
        }
    }

    private void initViews(){

        lPackages = findViewById(R.id.lPackages);
        tEmptyListPackages = findViewById(R.id.tEmptyListPackages);
        lEmptyListPackages = findViewById(R.id.lEmptyListPackages);

        lPackages.setOnItemClickListener(this);
        bCancelText = findViewById(R.id.bCancelText);
        bCancelText.setOnClickListener(this);
        bSearchApp = findViewById(R.id.bSearchApp);
        bSearchApp.setOnClickListener(this);

        //FILL AutoCompleteTextView (search)
        eSetText = findViewById(R.id.eSetText);
        eSetText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each non-empty edit builds a new suggestion adapter from mFullList. When nothing
                // matches, the previous adapter stays attached.
                if (Globals.isValidValue(charSequence)) {
                    String[] suggestions = getAllPackageNamesSuggestions(charSequence.toString());
                    if (Globals.isValidValue(suggestions)) {
                        mAppNamesAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, suggestions);
                        mAppNamesAdapter.notifyDataSetChanged();
                        eSetText.setAdapter(mAppNamesAdapter);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        eSetText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyword is read from the field, which the dropdown has already filled with
                // the chosen suggestion, so it filters by the full app name.
                String keyword = null;
                try {
                    keyword = eSetText.getText().toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                createList(keyword, false);
            }
        });

    }

    /**
     * Matches by a case-insensitive substring of the app name. For example, "Ma" becomes "ma",
     * apps [Maps, Gmail, Maps] give [Maps, Gmail, Maps], and the result holds Maps and Gmail once
     * each.
     */
    public String[] getAllPackageNamesSuggestions(String keyword){
        // Returns null before the first load has filled mFullList and when nothing matches; the
        // text watcher checks the result with Globals.isValidValue before using it.
        if (!Globals.isValidValue(mFullList)) {
            return null;
        }
        List<String> listPackages = new ArrayList<String>();
        keyword = keyword.toLowerCase(Locale.getDefault());
        for (App packageItem : mFullList) {
            String tmp = packageItem.getApp_name().toLowerCase(Locale.getDefault());
            if (tmp.contains(keyword)) {
                listPackages.add(packageItem.getApp_name());
            }
        }
        if (!Globals.isValidValue(listPackages)) {
            return null;
        }
        //REMOVE DUPLICATES
        Set<String> hashSet = new HashSet<String>();
        // The HashSet drops repeated names but does not keep the list order, so suggestion order
        // can differ from list order.
        hashSet.addAll(listPackages);
        return hashSet.toArray(new String[hashSet.size()]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the current items on return to the screen. mAdapter is still null
        // until the first LoadList completes.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_list_packages_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Bundle bundle = new Bundle();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.disableAll:
                // Bulk changes run only after the user confirms in the dialog. Here 1 is written
                // for every app, while enableAll below writes 0.
                Runnable disableAll = new Runnable() {
                    @Override
                    public void run() {
                        manageNotifications(1, res.getString(R.string.ignore_future_notifications_alert));
                    }
                };
                showDialogConfirmation(disableAll,
                        res.getString(R.string.add_to_the_blacklist),
                        res.getString(R.string.ignore_future_notifications_confirmation));
                break;
            case R.id.enableAll:
                Runnable enableAll = new Runnable() {
                    @Override
                    public void run() {
                        manageNotifications(0, res.getString(R.string.services_enabled));
                    }
                };
                showDialogConfirmation(enableAll,
                        res.getString(R.string.enable_all),
                        res.getString(R.string.enable_all_notifications_confirmation));
                break;
            case R.id.help:
                bundle.putString("HELP_TITLE", res.getString(R.string.blacklist));
                bundle.putString("HELP_DETAIL", res.getString(R.string.blacklist_help_info));
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, HelpActivity.class);
                break;
            case R.id.refresh:
                // Passing true makes LoadList rescan the installed applications instead of reading
                // the stored ones.
                reloadList(true);
                break;
            default:
                break;
        }
         return false;
    }

    /**
     * Shows the empty-state view instead of the list when there is nothing to display, including
     * when the list is null.
     */
    public void refreshList() {
        boolean isEmpty = (mListPackages == null || mListPackages.isEmpty());
        lEmptyListPackages.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        lPackages.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        final App packageItem = mAdapter.getItem(position);
        // The app's own package can't be toggled; tapping it only shows an error toast.
        if (packageItem.getPackage_name().equals("com.belrorio.notificationhistoryplus")) {
            Toast.makeText(activity, res.getString(R.string.error), Toast.LENGTH_LONG).show();
            return;
        }
        // A status of 1 becomes 0, and any other value becomes 1. Going to 1 asks for confirmation
        // first, while going back to 0 is written immediately.
        final int status = packageItem.getStatus() == 1 ? 0 : 1;
        if (status == 1) {
            Runnable addBlacklist = new Runnable() {
                @Override
                public void run() {
                    managePackageNotifications(packageItem, 1, res.getString(R.string.ignore_future_notifications_package_alert));
                }
            };
            showDialogConfirmation(addBlacklist,
                    res.getString(R.string.add_to_the_blacklist),
                    res.getString(R.string.ignore_future_notifications_package_confirmation));
        } else {
            managePackageNotifications(packageItem, status, res.getString(R.string.blacklist_package_deleted_successfully));
        }
    }

    /**
     * Runs one load or filter pass. Its fields are read in doInBackground, and the static lists it
     * writes there are read by onPostExecute on the UI thread.
     */
    class LoadList extends AsyncTask<Long, String, String> {
        String keyword;
        boolean refresh = false;
        public LoadList(String keyword, boolean refresh) {
            this.keyword = keyword;
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reset before the work starts, so a load that exits early still counts as the
            // unfiltered list.
            fullList = true;
            setProgressDialog(true);
        }

        @Override
        protected String doInBackground(Long... params) {
            try {
                // The keyword path filters the in-memory mFullList without touching the database.
                // If mFullList is empty, it returns and leaves mListPackages as it was.
                if (Globals.isValidValue(keyword)) {
                    if (!Globals.isValidValue(mFullList)) {
                        return null;
                    }
                    List<App> listKeyword = new ArrayList<App>();
                    String k = keyword.toLowerCase(Locale.getDefault());
                    for (int i=0; i<mFullList.size();i++) {
                        if (isCancelled()) {
                            return null;
                        }
                        String tmp = mFullList.get(i).getApp_name().toLowerCase(Locale.getDefault());
                        if (tmp.contains(k)) {
                            listKeyword.add(mFullList.get(i));
                        }
                    }
                    mListPackages = new ArrayList<App>(listKeyword);
                    listKeyword.clear();
                    fullList = false;
                } else {
                    if (Globals.isValidValue(mFullList)) {
                        // The copy is shallow: it holds the same App objects as mFullList, so the
                        // setStatus calls below also refresh the statuses seen through mFullList.
                        // Each status is taken from enabledAppExists, giving 1 when it returns
                        // true and 0 otherwise.
                        mListPackages = new ArrayList<App>(mFullList);
                        for (int i=0;i<mListPackages.size();i++) {
                            if (isCancelled()) {
                                return null;
                            }
                            boolean exists = mPackageDao.enabledAppExists(mListPackages.get(i).getPackage_name());
                            mListPackages.get(i).setStatus(exists ? 1 : 0);
                        }
                    } else {
                        // With no apps in memory, a refresh always rescans the installed apps.
                        // Otherwise the stored apps are used, with a scan only when the table is
                        // empty. mFullList then becomes a copy of the result.
                        if (refresh) {
                            mListPackages = mPackageDao.refreshInstalledApplications(activity);
                        } else {
                            //DB
                            if (mPackageDao.getAppsCount() > 0) {
                                mListPackages = mPackageDao.getAllApps();
                            } else {
                                mListPackages = mPackageDao.refreshInstalledApplications(activity);
                            }
                        }
                        mFullList.clear();
                        mFullList = new ArrayList<App>(mListPackages);
                    }
                    fullList = true;
                }
            } catch (Exception e) {
                // Exceptions are only printed, so onPostExecute still runs with whatever
                // mListPackages holds.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A new adapter is built over the current mListPackages each time, because the
            // background step may have replaced that list object.
            mAdapter = new ListPackagesAdapter(activity, mListPackages);
            lPackages.setAdapter(mAdapter);
            refreshList();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            setProgressDialog(false);
        }
    }
    
    /**
     * Clearing both lists sends LoadList to its load branch instead of reusing mFullList. Clearing
     * the text fires onTextChanged with empty text, which builds no suggestions.
     */
    private void reloadList(boolean refresh) {
        mFullList.clear();
        mListPackages.clear();
        eSetText.setText("");
        Globals.hideKeyboard(activity, eSetText);
        createList(null, refresh);
    }

    private void manageNotifications(int status, String message) {
        // Does nothing when no rows are shown. Otherwise it writes the status to every app in the
        // database and reloads without a refresh, so the new values are read back from storage.
        if (mListPackages != null && !mListPackages.isEmpty()) {
            mPackageDao.updateAllApps(status, "status");
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            reloadList(false);
        }
    }

    private void managePackageNotifications(App packageItem, int status, String message) {
        // The item is updated in the database by its id and then in memory, so
        // notifyDataSetChanged shows the change without reloading the list.
        mPackageDao.updateApp(status, packageItem.get_id(), "status");
        packageItem.setStatus(status);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void releaseResources() {
        mPackageDao.close();
    }

    private void showDialogConfirmation(final Runnable action, String title, String message) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        // The confirmed action runs before the dialog is dismissed; the "no" answer is a neutral
        // button that only dismisses.
        mBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action != null) {
                    action.run();
                }
                dialog.dismiss();
            }
        });
        mBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog mDialog = mBuilder.create();
        mDialog.show();

    }
}
