package com.belrorio.notificationhistoryplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.belrorio.notificationhistoryplus.adapter.ListNotificationsAdapter;
import com.belrorio.notificationhistoryplus.dao.NotificationDAO;
import com.belrorio.notificationhistoryplus.dao.PackageDAO;
import com.belrorio.notificationhistoryplus.dao.QueryHelper;
import com.belrorio.notificationhistoryplus.model.Notification;
import com.belrorio.notificationhistoryplus.util.AdsHelper;
import com.belrorio.notificationhistoryplus.util.BackupHelper;
import com.belrorio.notificationhistoryplus.util.Globals;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists stored notifications for one screen, chosen by notificationType: 1 is notifications, 2 is
 * archived and 0 is trash. The same screen shows either the full list for that type or a filtered
 * subset of it, tracked by fullList.
 */
public class ListNotificationsActivity extends AppCompatActivity implements ActivityInterface,
		ListInterface, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = "MainActivity";
	
	public static final String EXTRA_NOTIFICATION = "notification";
	public static final String EXTRA_NOTIFICATION_ID = "id";
	
	/**
	 * Static, so every instance shares it. onResume reloads the list when it is set, and every
	 * finished load clears it.
	 */
	public static boolean dataChanged = false;
	private int notificationType, interstitialAccesses;
	
	private Activity activity;
	private Resources res;
	
	private Toolbar tTopBar;
	private ListView lNotifications;
	private View lEmptyListNotifications;
	private TextView tEmptyListNotifications;
	private ImageButton bCancelText, bSearchNotification, bSearchNotificationAdvanced;
	private EditText eSetText;
	private ProgressDialog pDialog;
	
	private ListNotificationsAdapter mAdapter;
	private List<Notification> mListNotifications = new ArrayList<>();
	/**
	 * False only while search or package results are shown. The title count, the empty-list text
	 * and the back key all depend on it.
	 */
	private boolean fullList = true;

	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	
	private NotificationDAO mNotificationDao;
	private PackageDAO mPackageDao;
	
	private BroadcastReceiver notificationReceiver;

	/**
	 * Scratch state for the keyword and package queries. resetQuery empties both before each query
	 * is built, so a new query never inherits earlier clauses or args.
	 */
	private String querySelection = "";
	private List<String> querySelectionArgs = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_notifications);
		
		//Set up the Toolbar as the Activity's App Bar
		tTopBar = findViewById(R.id.tTopBar);
		setSupportActionBar(tTopBar);

		/*
			Set up Up navigation on the Toolbar:
			Get a reference to the ActionBar using the getSupportActionBar() method to retrieve the
			AppCompat version and call setDisplayHomeAsUpEnabled(true),causing the Up button to be
			displayed
		*/
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		activity = this;
		res = getResources();
		mNotificationDao = new NotificationDAO(this);
		mPackageDao = new PackageDAO(this);
		
		initViews();
		Bundle extras = getIntent().getExtras();
		
		// With no extras, notificationType keeps its field default of 0, the trash value. With
		// extras but no key, it becomes 1.
		if(extras != null){
			notificationType = extras.getInt("NOTIFICATION_TYPE", 1);
		}

		//Set up the receiver in order to catch the notification broadcast intent
		notificationReceiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.belrorio.notificationhistoryplus.REFRESH");
		filter.addAction("com.belrorio.notificationhistoryplus.SEARCH");
		//Only the notifications screen listens for newly received notifications
		if(notificationType == 1){
			filter.addAction("com.belrorio.notificationhistoryplus.NEW_NOTIFICATION");
		}

		// Not exported, so only broadcasts sent from inside this app reach the receiver.
		ContextCompat.registerReceiver(this, notificationReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

		//Set up the adapter and refresh the list
		mAdapter = new ListNotificationsAdapter(activity,mListNotifications);
		lNotifications.setAdapter(mAdapter);
		// Loads in the background; the adapter set just above is replaced when the load finishes.
		createList();

		//Init the ad service and load the ad banner unit
		initAds(AdsHelper.isPersonalizedAds(activity));

		// Both flags are cleared here because the list has just been loaded, so the first onResume
		// does not load it a second time.
		dataChanged = false;
		BackupHelper.dataChanged = false;
		
	}

	//Init and load the ads
	public void initAds(final boolean personalizedAds){

		//Do not show ads if premium version is enabled
		if(Globals.isPremiumUser(activity)){

			findViewById(R.id.adView).setVisibility(View.GONE);

			// mAdView stays null on this path, which is why onPause, refreshAd and
			// releaseResources check it for null first.
			return;
		}

		try{

			MobileAds.initialize(this, new OnInitializationCompleteListener() {

				//Do nothing
				public void onInitializationComplete(InitializationStatus initializationStatus) {}
			});

			mAdView = findViewById(R.id.adView);
			mAdView.setVisibility(View.VISIBLE);
			mAdView.loadAd(AdsHelper.getAdRequest(personalizedAds));

			//Set up and load the interstitial ad
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdUnitId(res.getString(R.string.ads_notifications_interstitial_id));
			mInterstitialAd.loadAd(AdsHelper.getAdRequest(personalizedAds));
			// Only one interstitial is kept loaded, and a new one is requested as each one closes,
			// so it is ready for the next show.
			mInterstitialAd.setAdListener(new AdListener() {
				public void onAdClosed() {

					//Load the next interstitial after the current is closed
					mInterstitialAd.loadAd(AdsHelper.getAdRequest(personalizedAds));
				}

				public void onAdLoaded() {
					super.onAdLoaded();
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Refresh the banner ad unit view and the interstitial object ads
	public void refreshAd() {

		try{

			// If the user became premium after the banner was created, the banner is destroyed and
			// the field is nulled so later lifecycle calls skip it.
			if(mAdView != null){

				//Premium version enabled, no ad will be shown
				if(Globals.isPremiumUser(activity)){

					//Destroy the AdView
					mAdView.destroy();
					mAdView.setVisibility(View.GONE);

					mAdView = null;

					return;
				}

				//Refresh the ad banner unit
				mAdView.resume();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Show the interstitial ad object to the user
	public void showInterstitialAd(){

		//Do not show pop up if premium version is enabled
		if(Globals.isPremiumUser(activity)){
			return;
		}

		// The preference holds the number of item opens since the last ad. For example, a stored
		// value of 3 becomes 4 and is saved; a stored value of 4 becomes 5 and an ad is tried.
		interstitialAccesses = (Globals.loadIntPreferences("main_activity_accesses", "preferences", activity, 0) + 1);

		//If need to increment the accesses more
		if(interstitialAccesses < 5){

			//Increment once more
			Globals.savePreferences("main_activity_accesses", interstitialAccesses, "preferences", activity);
		}
		else{

			// The counter is reset only when an ad is actually shown. If none is loaded, nothing
			// is saved and the next open tries again at 5.
			try{

				//If the ad is already loaded
				if(mInterstitialAd != null && mInterstitialAd.isLoaded()){

					//Show the ad
					mInterstitialAd.show();

					//Reset the counter
					Globals.savePreferences("main_activity_accesses", 0, "preferences", activity);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void setActivityTitle(){
		
		// When filtered, the shown count is appended, for example "Archived (3)". An unknown type
		// leaves the title empty, and the next method replaces it with the app name.
		int listLength = mListNotifications.size();
		
		//Prepare the basis for the title
		String title = "";
		
		//Get title depending on the corresponding index
		switch (notificationType){

	        case 1 :	//Notifications

	            title = res.getString(R.string.notifications);

	            break;
	        case 2 :	//Archived

	            title = res.getString(R.string.archived);

	            break;
	        case 0 :	//Trash

	            title = res.getString(R.string.trash);

	            break;
	        default:

	            break;
	    }
		
		//If not all records are currently being displayed
		if(!fullList){

			//Add the current count of items displayed on the list
			title += (" (" + String.valueOf(listLength) + ")");
		}
		
		//Update the activity title
		setActivityTitle(title);
		
	}
	
	/**
	 * An invalid or empty title is replaced by the app name, so the action bar never shows a blank
	 * title.
	 */
	private void setActivityTitle(String title){
		
		//Fall back to the app name
		if(!Globals.isValidValue(title)){
			
			title = res.getString(R.string.app_name);
		}
		
		//Modify the actionbar title
		activity.setTitle(title);
	}
	
	/**
	 * A filtered list that comes back empty always shows the search-criteria message, whatever the
	 * type.
	 */
	private void setEmptyListText(){
	
		//Get corresponding empty list notification message by default
		String message = res.getString(R.string.no_data);
		
		//If all records are currently being displayed
		if(fullList){
		
			switch (notificationType){
			
		        case 1 :	//Notifications
		        
		        	message = res.getString(R.string.no_notification_info);
		            
		            break;
		        case 2 :	//Archived
		        
		        	message = res.getString(R.string.no_data);
		            
		            break;
		        case 0 :	//Trash
		        
		        	message = res.getString(R.string.no_data);
		            
		            break;
		        default:
		        
		            break;
		    }
		}
		else{
			
			message = res.getString(R.string.no_info_meets_search_criteria);
		}
		
		//Set the corresponding empty message to display on screen
		tEmptyListNotifications.setText(message);
		
	}

	//When a new notification item is received
	public void onAddItem(Notification notification) {

		//If the notification history list is at capacity
		if(mListNotifications.size() >= 500){
			// At 500 items the oldest one is dropped before the new one is added, as the service
			// moves the oldest stored row to trash. The database is not touched.
			mListNotifications.remove( mListNotifications.get(0) );
		}
		
		//Add item to the list
		mListNotifications.add(notification);
		
		//Refresh
		refreshList();
		// Handing the list to the adapter again keeps it showing the same list this activity
		// changes.
		mAdapter.setItems(mListNotifications);
		mAdapter.notifyDataSetChanged();
		
	}
	
	//When an item is updated
	public void onUpdateItem(Notification notification) {}
	
	//When an item from list is archived
	public void onArchiveItem(Notification notification) {
			
		//Update corresponding item
		mNotificationDao.updateNotification(2, notification.get_id(), "type");
		
		//Refresh both the main list and the list shown after search
		mListNotifications.remove(notification);
		// The item is removed from the in-memory list by equality only; the database row changed
		// above is not reloaded.
		refreshList();
		restoreFullListContext();
		
		//Refresh
		mAdapter.setItems(mListNotifications);
		mAdapter.notifyDataSetChanged();
		
		//Let the user know
		Toast.makeText(activity, R.string.notification_archived_successfully, Toast.LENGTH_SHORT).show();
		
	}
	
	//When an item from list is restored
	public void onRestoreItem(Notification notification) {
		
		//Update corresponding item
		mNotificationDao.updateNotification(1, notification.get_id(), "type");
		
		//Refresh both the main list and the list shown after search
		mListNotifications.remove(notification);
		refreshList();
		restoreFullListContext();
		
		//Refresh
		mAdapter.setItems(mListNotifications);
		mAdapter.notifyDataSetChanged();
		
		//Let the user know
		Toast.makeText(activity, R.string.notification_restored_successfully, Toast.LENGTH_SHORT).show();
	}
	
	public void onDeleteItem(Notification notification) {

		//Delete corresponding item
		if(notificationType == 0){

			//Completely remove the item
			mNotificationDao.deleteNotification(notification);
		}
		else{

			//Move the item to the trash
			mNotificationDao.updateNotification(0, notification.get_id(), "type");
		}
		
		//Refresh both the main list and the list shown after search
		mListNotifications.remove(notification);
		refreshList();
		restoreFullListContext();
		
		//Refresh
		mAdapter.setItems(mListNotifications);
		mAdapter.notifyDataSetChanged();
		
		//Let the user know
		Toast.makeText(activity, R.string.notification_deleted_successfully, Toast.LENGTH_SHORT).show();
		
	}
	
	public void onDeleteAllItems() {
		
		// An empty screen does nothing, which also avoids the toast.
		if (mListNotifications == null || mListNotifications.isEmpty()) {
			return;
		}
		
		//If only search or package results are shown, change just the items shown
		if(!fullList){

			for(Notification notification : mListNotifications){

				if(notificationType == 0){
					mNotificationDao.deleteNotification(notification);
				}
				else{
					mNotificationDao.updateNotification(0, notification.get_id(), "type");
				}
			}
		}
		//If on trash screen
		else if(notificationType == 0){

			//Delete the entire trash can
			mNotificationDao.deleteAllNotifications(notificationType);
		}
		else{

			//Move all items within the context to the trash
			mNotificationDao.updateAllNotifications(0, "type", notificationType);
		}
		
		//Refresh
		mListNotifications.clear();
		// Clearing in memory avoids a reload. The visible list held every item that was changed
		// in the database.
		refreshList();
		restoreFullListContext();
		mAdapter.notifyDataSetChanged();
		
		//Let the user know
		Toast.makeText(activity, R.string.notifications_deleted_successfully, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unlike the version without arguments, this one does not check for an empty list. It reloads
	 * from the database because other items on screen may remain.
	 */
	public void onDeleteAllItems(String packageName) {

		//If on trash screen
		if(notificationType == 0){

			//Delete the entire trash can within the context
			mNotificationDao.deleteAllNotifications(packageName, notificationType);
		}
		else{

			//Move all items within the context to the trash
			mNotificationDao.updateAllNotifications(0, "type", notificationType, packageName);
		}

		//Refresh the list
		createList();
	}
	
	/**
	 * Full list for the current type. The false flag makes the load set fullList back to true.
	 */
	public void createList(){
		
		//Get the query selection based on the current display context, and get every item
		String selection = QueryHelper.typeQuerySelection;
		String[] selectionArgs = QueryHelper.getTypeQuerySelectionArgs(notificationType);
				
		createList(selection, selectionArgs, false);	
	}
	
	/**
	 * Always filtered by the current type first, so a keyword search never crosses screens.
	 */
	public void createKeywordList(String text){
		
		String[] selectionArgs;
		
		//Get the query selection based on the text given
		getKeywordQuery(text);

		//Convert the query selection args from list to array
		selectionArgs = new String[querySelectionArgs.size()];
		// Sizing the array to the list lets toArray fill it in place rather than allocate a new
		// one.
		selectionArgs = querySelectionArgs.toArray(selectionArgs);
		
		//IMPORTANT: This list represents a subset of the general one
		createList(querySelection, selectionArgs, true);
	}
	
	public void createPackageNameList(String packageName){
		
		String[] selectionArgs;
		
		//Get the query selection based on the package name given
		getPackageNameQuery(packageName);
		
		//Convert the query selection args from list to array
		selectionArgs = new String[querySelectionArgs.size()];
		selectionArgs = querySelectionArgs.toArray(selectionArgs);
		
		//IMPORTANT: This list represents a subset of the general one
		createList(querySelection, selectionArgs, true);
	}
	
	/**
	 * Every load goes through LoadList. The query runs on the background thread, and the shown
	 * list is replaced by its result on the UI thread.
	 */
	public void createList(String where, String[] selectionArgs, boolean filterContext){
		
		//create the list depending if filtering or not
		new LoadList(where, selectionArgs, filterContext).execute();
		
	}
	
	public void onClick(View v) {
		
		String text = eSetText.getText().toString();
		Bundle bundle = new Bundle();
		
		switch(v.getId()){
		
			// The first press clears the text. A press with the field already empty returns to the
			// full list and hides the keyboard.
			case R.id.bCancelText :
				
				//If there is something to clear
				if(Globals.isValidValue(text)){
					
					//Clear
					eSetText.setText("");
				}
				else{
					
					//Refresh
					createList();
					Globals.hideKeyboard(activity,eSetText);
				}
				
				break;
				
			// Empty text does not run a search; it opens the keyboard on the field instead.
			case R.id.bSearchNotification :
				
				//Search item
				if(Globals.isValidValue(text)){
					
					createKeywordList(text);
				}
				else{
					
					//Focus and show keyboard
					eSetText.requestFocus();
					Globals.showKeyboard(activity,eSetText);
				}
				
				break;
				
			case R.id.bSearchNotificationAdvanced :
				
				bundle.putInt("NOTIFICATION_TYPE", notificationType);
                Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, SearchActivity.class);
			
				break;
				
			default: break;
				
		}
		
	}
	
	public void setProgressDialog(boolean show){
		
		try{
			
			//if progress is to be shown
			if(show){

				//if progress dialog hasn't been initialized yet
				if(pDialog == null){
					
					pDialog = new ProgressDialog(activity);
				}
				
				//Set dialog properties
				pDialog.setMessage(res.getString(R.string.loading));
				pDialog.setIndeterminate(false);
				// Not cancelable, so the user cannot dismiss the dialog while a load is still
				// running.
				pDialog.setCancelable(false);
				
				//Show dialog
				pDialog.show();
			}
			else{
				
				dismissProgressDialog();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	public void dismissProgressDialog(){
		
		try{
		
			//If pDialog exists and is being shown
			if(pDialog != null && pDialog.isShowing()){
				
				//dismiss progress
				pDialog.dismiss();
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		dismissProgressDialog();
		releaseResources();
		
	}
    
   	//Encapsulates actions to do when back key is pressed
   	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			
		switch(keyCode){
				
			// Back is always consumed here, so the default back handling never runs.
			case KeyEvent.KEYCODE_BACK:
					
				onKeyDownAction();
					
				return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * From filtered results, back returns to the full list and clears the search text. Only from
	 * the full list does it close the screen.
	 */
	public void onKeyDownAction() {
		
		//if the data being displayed is not the full result
		if(!fullList){

			//Refresh to full data set
			createList();

			//Clear the search editText
			eSetText.setText("");
		}
		else{

			//Exit
			finish();

		}
		
	}
		
	private void initViews(){

		lNotifications = findViewById(R.id.lNotifications);
		tEmptyListNotifications = findViewById(R.id.tEmptyListNotifications);
		lEmptyListNotifications = findViewById(R.id.lEmptyListNotifications);
		
		//Set click event
		lNotifications.setOnItemClickListener(this);
		lNotifications.setOnItemLongClickListener(this);

		bCancelText = findViewById(R.id.bCancelText);
		bCancelText.setOnClickListener(this);

		bSearchNotification = findViewById(R.id.bSearchNotification);
		bSearchNotification.setOnClickListener(this);

		bSearchNotificationAdvanced = findViewById(R.id.bSearchNotificationAdvanced);
		bSearchNotificationAdvanced.setOnClickListener(this);

		eSetText = findViewById(R.id.eSetText);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_list_notifications, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		Bundle bundle = new Bundle();

		Runnable action;
 		
		switch(item.getItemId()){

			case R.id.refreshNotifications :
				
				//Refresh
				mListNotifications.clear();
				eSetText.setText("");
				Globals.hideKeyboard(activity, eSetText);
				createList();
						
				break;

			case R.id.deleteAllNotifications :
				
				//Call a method to delete all notifications
				action = new Runnable() {
			        public void run() {
			        	
			        	//Delete all notifications on the screen depending on the context
			        	onDeleteAllItems();
				   }
				};

				//Show the confirmation dialog
				showDialogConfirmation(action,
						res.getString(R.string.delete_all),
						res.getString(R.string.delete_all_notifications_confirmation));
				
				break;
				
			case android.R.id.home:	//Home as up button clicked, go back
				
				finish();
				
				break;
				
			default: break;
				
		}
		
		return false;
	}
	
	/**
	 * Exactly one of the list and the empty-state view is visible at any time.
	 */
	public void refreshList(){
		
		//If the data list to show is empty
		boolean isListEmpty = mListNotifications == null || mListNotifications.isEmpty();
		
		//Show appropriate view
		lEmptyListNotifications.setVisibility( isListEmpty ? View.VISIBLE : View.GONE );
		lNotifications.setVisibility( isListEmpty ? View.GONE : View.VISIBLE );
				
		setActivityTitle();	//Update activity title
		setEmptyListText();	//Modify corresponding empty list message
		
	}

	//Turn full list switch on if no records are left in the notification history
	public void restoreFullListContext(){

		// Checks the database count for this type, not the shown list. A filtered view becomes
		// full again only once the whole type is empty.
		if(mNotificationDao.getNotificationsCount(notificationType) <= 0){
			fullList = true;
		}
	}
	
	/**
	* Event received on regular click event (on an item from the ListView)
	*/ 
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Bundle bundle = new Bundle();
		// The position indexes the current adapter, which onPostExecute replaces after each load.
		Notification notification = mAdapter.getItem(position);
		
		//send notification object as a parameter
		bundle.putSerializable(EXTRA_NOTIFICATION, notification);
		bundle.putInt("NOTIFICATION_TYPE", notificationType);
                
        Globals.startGenericActivity(activity, bundle, Intent.FLAG_ACTIVITY_NEW_TASK, NotificationPreviewActivity.class);

		//Pop the interstitial ad up every 5 clicks
		showInterstitialAd();
		
	}
	
	/**
	* Event received on regular long click event (on an item from the ListView)
	*/
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		Notification notification = mAdapter.getItem(position);

		// An unknown type shows no menu, but returning true still consumes the long click.
		switch (notificationType){

			case 1 :	//Notifications

				showNotificationListOptionsSelector(notification);

				break;
			case 2 :	//Archived

				showArchivedListOptionsSelector(notification);

				break;
			case 0 :	//Trash

				showTrashListOptionsSelector(notification);

				break;
			default:

				break;
		}
		
		return true;
	}

	//Show the possible context action for a notification item
	private void showNotificationListOptionsSelector(final Notification clickedNotification){

		// The which index in onClick maps to the position in this array. The order of labels and
		// cases must change together.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[]{res.getString(R.string.show_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.archive)
				, res.getString(R.string.delete)}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Runnable action;

				switch (which) {
					case 0:
						createPackageNameList(clickedNotification.getPackageName());
						break;
					case 1:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Add the app to the blacklist
								managePackageNotifications(clickedNotification.getPackageName(),
										1,
										clickedNotification.getAppName(),
										res.getString(R.string.ignore_future_notifications_package_alert));
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName()),
								res.getString(R.string.ignore_future_notifications_package_confirmation));
						break;
					case 2:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete all notifications from the list belonging to the corresponding package
								onDeleteAllItems(clickedNotification.getPackageName());
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete_all),
								res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName()));

						break;
					case 3:

						onArchiveItem(clickedNotification);
						break;
					case 4:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete the notification
								onDeleteItem(clickedNotification);
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete),
								res.getString(R.string.delete_notification_confirmation));

						break;
					default:
						break;
				}
			}
		});

		//Show options to the user
		builder.create().show();
	}

	//Show the possible context action for an archived item
	private void showArchivedListOptionsSelector(final Notification clickedNotification){

		// There is no archive entry here, so index 3 means delete, unlike the other two menus.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[]{res.getString(R.string.show_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.delete)}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Runnable action;

				switch (which) {
					case 0:
						createPackageNameList(clickedNotification.getPackageName());
						break;
					case 1:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Add the app to the blacklist
								managePackageNotifications(clickedNotification.getPackageName(),
										1,
										clickedNotification.getAppName(),
										res.getString(R.string.ignore_future_notifications_package_alert));
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName()),
								res.getString(R.string.ignore_future_notifications_package_confirmation));
						break;
					case 2:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete all notifications from the list belonging to the corresponding package
								onDeleteAllItems(clickedNotification.getPackageName());
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete_all),
								res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName()));

						break;
					case 3:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete the notification
								onDeleteItem(clickedNotification);
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete),
								res.getString(R.string.delete_notification_confirmation));

						break;
					default:
						break;
				}
			}
		});

		//Show options to the user
		builder.create().show();
	}

	//Show the possible context action for a trashed item
	private void showTrashListOptionsSelector(final Notification clickedNotification){

		// Trash adds restore, so delete moves to index 5.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(new String[]{res.getString(R.string.show_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName())
				, res.getString(R.string.archive)
				, res.getString(R.string.restore)
				, res.getString(R.string.delete)}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				Runnable action;

				switch (which) {
					case 0:
						createPackageNameList(clickedNotification.getPackageName());
						break;
					case 1:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Add the app to the blacklist
								managePackageNotifications(clickedNotification.getPackageName(),
										1,
										clickedNotification.getAppName(),
										res.getString(R.string.ignore_future_notifications_package_alert));
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.add_app_to_the_blacklist).replace("#APP_NAME#", clickedNotification.getAppName()),
								res.getString(R.string.ignore_future_notifications_package_confirmation));
						break;
					case 2:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete all notifications from the list belonging to the corresponding package
								onDeleteAllItems(clickedNotification.getPackageName());
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete_all),
								res.getString(R.string.delete_app_notifications).replace("#APP_NAME#", clickedNotification.getAppName()));

						break;
					case 3:

						onArchiveItem(clickedNotification);
						break;
					case 4:

						onRestoreItem(clickedNotification);
						break;
					case 5:

						//Call a method to show the pop up
						action = new Runnable() {
							public void run() {

								//Delete the notification
								onDeleteItem(clickedNotification);
							}
						};

						//Show the confirmation dialog
						showDialogConfirmation(action,
								res.getString(R.string.delete),
								res.getString(R.string.delete_notification_confirmation));

						break;
					default:
						break;
				}
			}
		});

		//Show options to the user
		builder.create().show();
	}

	/**
	 * Inserts the package if it is unknown and otherwise updates its status. The blacklist menus
	 * pass status 1.
	 */
	private void managePackageNotifications(String packageName, int status, String appName, String message){

		//If package doesn't exist in the database
		if(!mPackageDao.appExists(packageName)){

			//Create new record in the database
			mPackageDao.createApp(packageName, status, appName);
		}
		else{

			//Update the existing record
			mPackageDao.updateApp(packageName, status);
		}

		//Let the user know
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onPause() {

		super.onPause();

		//Pause the banner ad unit (if active)
		if (mAdView != null) {

			mAdView.pause();
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		//Refresh corresponding list if the original source data has changed
		if (dataChanged || BackupHelper.dataChanged) {

			//If the data changed due to a backup load
			if(BackupHelper.dataChanged){

				//Refresh db connection to reflect the new changes
				refreshDb();

				//Set the flag back to its default value
				BackupHelper.dataChanged = false;
			}

			// A backup load closes and reopens the DAOs before the reload, so the query reads the
			// replaced data.
			createList();
		}

		//Refresh the ad unit (if active)
		refreshAd();
	}

	public void releaseResources(){

		try{

			// Wrapped in a try because unregistering can throw, and the banner and DAOs must still
			// be released after it.
			unregisterReceiver(notificationReceiver);
		}
		catch (Exception e) {

			e.printStackTrace();
		}

		//Destroy the banner ad unit (if active)
		if (mAdView != null) {
			mAdView.destroy();
		}

		//Close connections
		mNotificationDao.close();
		mPackageDao.close();
	}

	private void resetQuery(){
		
		//Reset the query selection
		querySelection = "";
		
		//Reset the query selection args
		querySelectionArgs.clear();
	}
	
	private void getKeywordQuery(String text){
				
		//Reset query selection and selection args
		resetQuery();
		// Clauses and their args are appended in the same order, so each placeholder lines up with
		// its argument.
		querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.typeQuerySelection);
		querySelectionArgs.addAll( Arrays.asList(QueryHelper.getTypeQuerySelectionArgs(notificationType)) );
		
		if(Globals.isValidValue(text)) {

			//Concatenate query selection regarding text comparison
			querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.keywordQuerySelection);
			// An empty keyword leaves only the type filter, but the result is still marked as a
			// subset.
			querySelectionArgs.addAll( Arrays.asList(QueryHelper.getKeywordQuerySelectionArgs(text)) );
		}
		
	}
	
	private void getPackageNameQuery(String packageName){
		
		//Reset query selection and selection args
		resetQuery();
		querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.typeQuerySelection);
		querySelectionArgs.addAll( Arrays.asList(QueryHelper.getTypeQuerySelectionArgs(notificationType)) );
		
		if(Globals.isValidValue(packageName)) {
			
			//Concatenate query selection regarding package name comparison
			querySelection = QueryHelper.getQuerySelection(querySelection, QueryHelper.packageNameQuerySelection);
			querySelectionArgs.addAll( Arrays.asList(QueryHelper.getPackageNameQuerySelectionArgs(packageName)) );
		}
		
	}
	
	private void showDialogConfirmation(final Runnable action, String title, String message){

		AlertDialog.Builder builder = new AlertDialog.Builder(this );
		
		builder.setTitle(title);
		builder.setMessage(message);
		
		//On "Yes" button
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
    			
            	// The action runs only on the positive button. The neutral button acts as "No" and
            	// only dismisses the dialog.
            	if(action != null){
            		action.run();
            	}
            	
            	dialog.dismiss();
			}  
        });
		
		//On "No" button
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.dismiss();
    		}  
        });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Each open is tried separately, so a failure on one DAO does not stop the other from
	 * reopening.
	 */
	public void refreshDb(){
		
		mNotificationDao.close();
		mPackageDao.close();
		
		try {
			mNotificationDao.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		try {
			mPackageDao.open();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//Executed in background, fill the list
	class LoadList extends AsyncTask<Long, String, String> {
		
		//Parameters to use for query
		String selection = "";
		/**
		 * searchContext true marks the loaded rows as a subset, which turns fullList off.
		 */
		String[] selectionArgs = null;
		boolean searchContext = false;
		//Rows read in the background; the shown list takes them on the UI thread
		List<Notification> loadedNotifications = new ArrayList<>();
		
		//Constructor #1, empty
		public LoadList() { }
		
		//Constructor #2, with parameters
		public LoadList(String selection, String[] selectionArgs, boolean searchContext){
			
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.searchContext = searchContext;
		}
		
		//Before starting background thread show progress dialog
		@Override
		protected void onPreExecute() {
			
			// fullList starts as true and is set false only after a successful filtered query, so
			// an early return or a failure leaves the full-list state.
			super.onPreExecute();
			
			//Mark the list as full until the loaded data says otherwise
			fullList = true;
			
			//Show progress dialog
			setProgressDialog(true);
		}

		//Do inside here, load the data
		@Override
		protected String doInBackground(Long... params) {

			try{
	
				//If the selection argument is not valid
				if(!Globals.isValidValue(selection)){
					
					// An invalid selection, or an empty type, returns with an empty result, so the
					// empty view is shown.
					return null;
				}
				
				//If there are no notification items
				if(!(mNotificationDao.getNotificationsCount(notificationType) > 0)){
					
					// Counts the whole type rather than the selection, so an empty screen skips
					// the query.
					return null;
				}
				
				//Get data set
				loadedNotifications = mNotificationDao.getAllNotifications(selection, selectionArgs);
				
				//A search result represents a subset of the general list
				fullList = !searchContext;

			}
			catch(Exception ex){

				ex.printStackTrace();
			}

			return null;
		}

		//After data is loaded
		protected void onPostExecute(String result) {
			
			//update UI from UI thread
			mListNotifications = loadedNotifications;
			mAdapter = new ListNotificationsAdapter(activity,mListNotifications);
			// The list field now points to the query result, so a new adapter is built instead of
			// notifying the old one.
			lNotifications.setAdapter(mAdapter);
			
			//Update the empty list text
			refreshList();
			
			dataChanged = false;

			//Refresh the adapter data
			if (mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
			
			if(mAdapter != null){
				// Scrolls to the last item, where onAddItem places new notifications.
				lNotifications.setSelection(mAdapter.getCount()-1);
			}
			
			//Dismiss progress dialog
			setProgressDialog(false);
		}
	};
	
	/**
	 * Every action reloads or changes the list. Any failure, such as missing extras or a null
	 * action, is caught and logged.
	 */
	private class Receiver extends BroadcastReceiver{

		//When an action is to be performed
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try{

				switch(intent.getAction()){
			
					case "com.belrorio.notificationhistoryplus.REFRESH" :

						//Refresh the corresponding list
						createList();

						break;

					case "com.belrorio.notificationhistoryplus.SEARCH" :

						//Show the search results
						String querySelection = intent.getExtras().getString("QUERY_SELECTION", "");
						// Selection and args come already built from the sender, and the results
						// are always treated as a subset.
						String[] querySelectionArgs = intent.getExtras().getStringArray("QUERY_SELECTION_ARGS");

						createList(querySelection, querySelectionArgs, true);

						break;

					case "com.belrorio.notificationhistoryplus.NEW_NOTIFICATION":

						//Get the notification id
						long _id = intent.getExtras().getLong(EXTRA_NOTIFICATION_ID,-1);

						//Get the item from the db
						Notification notification = mNotificationDao.getNotificationById(_id);

						// A missing id reads as -1, and whatever the lookup returns is added to
						// the list as is.
						onAddItem(notification);

						break;
				}
			}
			catch(Exception ex){

				ex.printStackTrace();
			}
			
		}
		
	}
}
