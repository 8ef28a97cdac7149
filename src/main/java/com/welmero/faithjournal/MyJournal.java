/*
 * Shows the user's own journal entries as a growing list under a profile header, plus a settings
 * panel for name, password, biography, stage of life, photos and notifications. onCreate wires the
 * views and starts two tasks: a ScrollTimer chain that polls the list every 50 ms, and a
 * QueryAndLoad that fetches up to 10 entries from DynamoDB into queryDataLoaded. The first
 * finished load builds the header and adapter. Each timer round copies new entries into the
 * adapter's list and, when the list is near its end, starts another load. Static fields keep the
 * paging cursor and pending settings edits across instances, and navigation empties the shared
 * JournalEntries lists through resetArrayLists.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.mindrot.jbcrypt.BCrypt;

public class MyJournal extends Activity {

	/**
	 * Compressed JPEG bytes of the last cropped profile photo, filled in onActivityResult together
	 * with filePathForProfilePhoto. loadAuthorImageForSettings decodes them again while that path
	 * is non-empty, so the preview reappears in a recreated activity before the photo is saved.
	 */
	static byte[] bitmapdataForProfilePic;
	/**
	 * Compressed wallpaper bytes, filled by the second encoding pass in onActivityResult.
	 * loadWallpaperImage decodes them while filePathForWallpaper is non-empty.
	 */
	static byte[] bitmapdataForWallpaper;
	
	/**
	 * Receives the message of an ExecutionException from the query methods below. It is public and
	 * static, so it outlives the activity.
	 */
	public static String rMessage = "notNull";

	/**
	 * Shown by exceptionTextListener. onScrollChanged and QueryAndLoad.onPostExecute overwrite it
	 * with the stage they reached.
	 */
	public static String exceptionTextMessage = "notNull";
	/**
	 * Copied into each QueryAndLoad at construction and compared there by reference. It is private
	 * and never reassigned in this class, so those comparisons hold.
	 */
	private static String instanceId = "B";
	private static int instanceIdInt = 0;
	/**
	 * "none" turns tag filtering off in filterByStageOfLife; any other value hides entries whose
	 * tag list lacks it.
	 */
	public static String tagForFiltering = "none";
	/**
	 * Empty means no stage-of-life filter. ScrollTimer merges newly loaded entries into the list
	 * only while it is empty.
	 */
	private static String stageOfLifeFilter = "";

	/**
	 * DynamoDB paging cursor shared by the author, day and sub-query methods: each query starts
	 * after it and stores the result's LastEvaluatedKey back. Null means either "start at the
	 * newest entry" or "the last page was read", and QueryAndLoad tells the two apart by whether
	 * queryDataLoaded is empty. Because it is static it survives a trip to DetailView, and
	 * resetArrayLists keeps it in that case.
	 */
	private static Map<String,AttributeValue> lastEvaluatedKey = null;
	private static ArrayList<Map<String,AttributeValue>> lastEvaluatedKeysForAuthorTable = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * Paging cursor for queryTagJournalEntriesTable. resetStatics and resetArrayLists clear it
	 * together with the main cursor.
	 */
	private static Map<String,AttributeValue> lastEvaluatedKeyForTagTable = null;
	/**
	 * Number of days the day-based queries have already stepped back from today.
	 * queryJournalEntriesTable resumes its sub-queries at overallCounter + 1, and subQuery records
	 * each day it reads.
	 */
	private static long overallCounter = 0;
	/**
	 * List position of the entry opened in DetailView, or -1 when none. While it is set,
	 * resetArrayLists keeps the paging cursors, and onScrollChanged loads more only when the
	 * loaded data runs within 10 of the highest entry id.
	 */
	public static int idOfDetailViewEntered = -1;
	private static ArrayList<Map<String,AttributeValue>> authorQueryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * Heights of entry views recorded by resetArrayLists, one per index and in order. It is static
	 * and resetStatics leaves it untouched, so it outlives activity instances.
	 */
	private static ArrayList<Integer> persistentJournalHeights = new ArrayList<Integer>();
	public static boolean shouldRecreate = false;
	
	/**
	 * Clears the static paging state so the next load starts from the newest entry.
	 * persistentJournalHeights, the filters and the pending settings statics are left as they are.
	 */
	public static void resetStatics(){
		lastEvaluatedKeysForAuthorTable.clear();
		authorQueryDataLoaded.clear();

		lastEvaluatedKey = null;
		lastEvaluatedKeyForTagTable = null;
		overallCounter = 0;
		idOfDetailViewEntered = -1;
	}
	
	/**
	 * This activity as a Context, for listener bodies where this would refer to the listener.
	 */
	private Context thisInstance;
	
	/**
	 * Name of the screen that opened this one, taken from the "parent" extra;
	 * decideDestinationAndExecute navigates back to it.
	 */
	private String intendedDestination = "";
	
	private int howManyTimesThroughQuery = 0;
	private int howManyTimesThroughPostExecute = 0;
	
	private ArrayList<Map<String,AttributeValue>> persistentQueryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	
	private int oldScrollViewHeight = 0;
	
	private Set<String> authorsLoadedFromLastTimeHashSet = new LinkedHashSet<String>();
	ArrayList<Map<String,AttributeValue>> testMap = new ArrayList<Map<String,AttributeValue>>();
	
	/* GLOBAL VARIABLES */
	private ArrayList<QueryAndLoad> queryAndLoadRequests = new ArrayList<QueryAndLoad>();
	/**
	 * All entries fetched so far, appended page by page from QueryAndLoad's background thread. The
	 * adapter never reads it directly: ScrollTimer copies new items into
	 * queryDataLoadedForListView on the UI thread. journalButton treats a clicked view's id as an
	 * index into this list.
	 */
	private ArrayList<Map<String,AttributeValue>> queryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * Cancelled on each navigation path together with the tasks kept in queryAndLoadRequests.
	 */
	private ArrayList<GenerateListEntryAsync> generateListEntryRequests = new ArrayList<GenerateListEntryAsync>();
	private int journalBatchCounter = 0;
	/**
	 * Raised by 10 in both scroll handlers each time they run.
	 */
	private int journalListSizeObjective = 10;
	/**
	 * List the adapter is bound to. It grows only in ScrollTimer.onPostExecute, on the UI thread,
	 * so the adapter never sees a change made from another thread.
	 */
	private ArrayList<Map<String,AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String,AttributeValue>>();
	
	/**
	 * Set when a QueryAndLoad finishes and cleared as soon as a scroll-triggered load starts, so
	 * at most one such load is requested per finished load.
	 */
	private boolean mayBeTriggered = false;
	private boolean mayBeTriggeredForGoingUpwards = false;
	private boolean goingUpwards = false;
	private boolean idOfDetailViewHasBeenReached = false;
	private boolean returningFromDetailView = false;
	private boolean firstScroll = true;
	private int sumOfY = 0;
	private int persistentQueryAndLoadStartPoint = 0;
	private int listViewLinearLayoutHeightBeforeDetailViewIdAdded = 0;

	/**
	 * Null until the first QueryAndLoad finishes and instantiateAdapter runs. ScrollTimer checks
	 * it before each use in doInBackground.
	 */
	private BlockingListView listview = null;
	private UserJournalListViewArrayAdapter mjAdapter = null;
	/**
	 * Set when leaving the screen. A QueryAndLoad that finishes after that skips its paging
	 * bookkeeping block.
	 */
	private boolean canceling = false;
	/**
	 * Set once a page comes back short or without a cursor. It stops scroll-triggered loads and
	 * makes ScrollTimer remove the progress footer.
	 */
	private boolean mjNoMoreQueries = false;
	private ArrayList<Integer> visibleJournals = new ArrayList<Integer>();
	boolean nameChanged = false;
	boolean biographyChanged = false;
	boolean passwordChanged = false;

	private ImageView filterByStageOfLifeIcon;
	
	/**
	 * While this is false, each ScrollTimer round that finds no network shows the no-internet
	 * dialog.
	 */
	private boolean offlineDecisionMade = false;
	
	/**
	 * First visible list position seen on the previous 50 ms tick.
	 */
	private int firstVisibleIndex = 0;
	
	/**
	 * True once the rows at the current resting position have been populated; reset when the
	 * position changes.
	 */
	private boolean alreadyPublished = false;
	
	private LinearLayout banner;

	/**
	 * Consecutive unchanged ticks at the current position. It lives on the activity, so it carries
	 * across timer tasks. After a move resets it, five unchanged ticks raise it to 5, and the
	 * sixth tick (about 300 ms after the move) populates the visible rows.
	 */
	int howLongOnSameSlide = 0;
	/**
	 * Progress-bar footer, added once after the first merge and removed when no more pages exist.
	 */
	View footer = null;
	
	Typeface quickSand;
	Typeface karla;
	Typeface quickSandBold;
	
	DisplayMetrics metrics;
	RelativeLayout settings;
	
	/**
	 * Current task of the polling chain. Each ScrollTimer replaces it with a new task at the end
	 * of its onPostExecute, and finish and onDestroy mark it as ending.
	 */
	ScrollTimer nextScrollTimer;
	
    /**************************************************************************************************/

    static boolean profilePhotoChanged = false;
    /**
     * These pending-edit flags are set by the pickers and consumed by the save button, which
     * clears them all. They are static, so they survive the activity being recreated before
     * saving.
     */
    static boolean stageOfLifeChanged = false;
    static boolean wallpaperChanged = false;
    static boolean emailChanged = false;
    static boolean notificationsChanged = false;
    
    /**
     * Cache-file paths of picked images that are not yet saved. A non-empty path makes the
     * settings previews show the local picture instead of the stored one.
     */
    static String filePathForProfilePhoto = "";
    static String filePathForWallpaper = "";
	
    static String newName = "";
    static String newPassword = "";
    /**
     * "none" marks that no choice is pending: onCreate then takes User.currentStageOfLife, and
     * save sets it back to "none".
     */
    static public String newStageOfLife = "none";
    static String newBiography = "";
    static String newEmail = "";
    static String newNotifications = "";
    
    /**
     * Static so the settings panel stays open if the activity is recreated. Both back handlers
     * close the panel first instead of leaving.
     */
    static boolean settingsActive = false;
    /**
     * Polled by ScrollTimer.onPostExecute: needToReset opens EditJournalEntry and
     * needsToResetArrays opens DetailView, each after clearing the shared lists.
     */
    public static boolean needToReset = false;
    public static boolean needsToResetArrays = false;
	/**
	 * Settings previews, created by the load methods and given a picked picture by
	 * onActivityResult.
	 */
	RemoteImageView profilePhotoImageView;
	RemoteImageView wallpaperImageView;
	/**
	 * Frame around the settings profile photo. It gets id 3 so the photo caption can sit to its
	 * right.
	 */
	RelativeLayout profileImageLayoutInSettings;
	/*************************************************************************************************/

	@Override
	public void onStart(){
		super.onStart();

		// Sends a Google Analytics screen view named "My Journal" on every start, including
		// returns from other activities.
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("My Journal");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();

		// Extras are missing when the activity is started without them, as saveButton and
		// decideDestinationAndExecute do. intendedDestination then stays empty, and back
		// navigation falls through to MainActivity.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			intendedDestination = extras.getString("parent");
		}    
		
		setContentView(R.layout.my_journal);

		thisInstance = this;
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		
		// The polling chain starts before any data exists; ScrollTimer tolerates a null listview.
		// executeOnExecutor exists only from Honeycomb on, where plain execute() runs tasks one at
		// a time, so the thread pool lets the timer and the loads run side by side.
		nextScrollTimer = new ScrollTimer();
		if(!Utilities.isVersionBelowHoneyComb(  ))
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		else
			nextScrollTimer.execute( 0 );
		
		// The User fields read below, such as the email and name, need a logged-in user, so a
		// persistent login is attempted first when none is active.
		if(!User.userIsLoggedIn)
			Utilities.persistentLogIn(this);
		
		TextView screenTitle = (TextView) findViewById(R.id.screenTitle);
		screenTitle.setTypeface(quickSand);
		
		ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
		backArrow.setOnClickListener(internalBackButton);
		
		// Created once and shared through MainActivity, backed by a private preferences file.
		if(MainActivity.clientManager == null) {
	        MainActivity.clientManager = new AmazonClientManager(getSharedPreferences("com.welmero.faithjournal.AWSDemo", 
	                Context.MODE_PRIVATE));
		}
		
        metrics = getResources().getDisplayMetrics();
        
        // SETTINGS
        settings = (RelativeLayout) findViewById(R.id.settings);
        // Settings stay visible only if the static flag says the panel was open.
        if(!settingsActive)
        	settings.setVisibility(View.GONE);
    	
		MainActivity.clientManager.ddb();

		/* This part sets up the menu */

		ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);
		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);
		ImageView notifications = (ImageView) findViewById(R.id.menuNotifications);
		notifications.setOnClickListener(notificationsButton);
		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		// My Journal is the current screen, so its icon is shown active with a red line along the
		// bottom of its cell; the other menu icons navigate away.
		myJournal.setImageResource(R.drawable.menu_journal_active);
		RelativeLayout menuMyJournalLayout = (RelativeLayout) findViewById(R.id.menuJournalLayout);
		ImageView redLine = new ImageView(this);
		redLine.setImageResource(R.drawable.menu_red_line);
		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuMyJournalLayout.addView(redLine, redLineParams);
		
		ImageView settings = (ImageView) findViewById(R.id.settingsIcon);
		settings.setOnClickListener(settingsListener);
		
		/** SETTINGS **/
		TextView save = (TextView) findViewById(R.id.settingsSaveButton);
		save.setOnClickListener(saveButton);
		save.setTypeface(quickSandBold);
		
		TextView settingsScreenTitle = (TextView) findViewById(R.id.settingsScreenTitle);
		settingsScreenTitle.setTypeface(quickSand);
		
		RelativeLayout profilePhotoLayout = (RelativeLayout) findViewById(R.id.profilePhotoLayout);
		
		EditText editName = (EditText) findViewById(R.id.settingsAuthorName);
		editName.setTypeface(quickSandBold);
		RelativeLayout stageOfLife = (RelativeLayout) findViewById(R.id.stageOfLifeLayout);
		LinearLayout wallpaperLayout = (LinearLayout) findViewById(R.id.wallpaperLayout);
		EditText biography = (EditText) findViewById(R.id.biography);
		biography.setTypeface(karla);
		biography.setOnFocusChangeListener(editTextFocusChangeListener);
		TextView emailTextView = (TextView) findViewById(R.id.emailTextView);
		// The email is only displayed in settings; save has no path that changes it.
		emailTextView.setText(User.currentUserEmail.toUpperCase());
		emailTextView.setTypeface(quickSandBold);
		RelativeLayout notificationsLayout = (RelativeLayout) findViewById(R.id.notificationsStatusLayout);
		notificationsLayout.setOnClickListener(notificationsOnOffButton);
		TextView notificationsTitle = (TextView) findViewById(R.id.notificationsTitle);
		TextView notificationsSettings = (TextView) findViewById(R.id.notificationsOnOrOff);
		notificationsTitle.setTypeface(quickSandBold);
		notificationsSettings.setTypeface(quickSandBold);
		updateNotificationsSettingsButton();
		TextView legal = (TextView) findViewById(R.id.legal);
		legal.setTypeface(quickSandBold);
		legal.setOnClickListener(legalButton);
		TextView about = (TextView) findViewById(R.id.about);
		about.setTypeface(quickSandBold);
		about.setOnClickListener(aboutButton);
		
		profilePhotoLayout.setOnClickListener(profilePhotoButton);
		wallpaperLayout.setOnClickListener(wallpaperPhotoButton);
		// Filled in upper case. Save compares against the upper-cased name, so an untouched field
		// is not taken for a change.
		editName.setText(User.currentUserName.toUpperCase());
		editName.setOnFocusChangeListener(editTextFocusChangeListener);
		stageOfLife.setOnClickListener(selectStageOfLifeButton);
		// The "Not available" placeholder is left out, so the field starts empty.
		if(User.currentBiography!=null && !User.currentBiography.equals("Not available"))
			biography.setText(User.currentBiography);
		/** END SETTINGS(TOP PART)**/
		
		TextView stageOfLifeText = (TextView) findViewById(R.id.stageOfLifeText);
		stageOfLifeText.setTypeface(quickSand);
		// Keeps a stage that was picked earlier but not yet saved; otherwise starts from the
		// stored one.
		if(newStageOfLife.equals("none"))
			newStageOfLife = User.currentStageOfLife;
		setStageOfLife();
		
		// Must run before the caption below is placed, because it sets
		// profileImageLayoutInSettings, whose id 3 the RIGHT_OF rule needs.
		profilePhotoImageView = loadAuthorImageForSettings(User.currentUserEmail, profilePhotoLayout);
		
		TextView profilePhotoText = (TextView) findViewById(R.id.profilePhotoText);
		profilePhotoText.setTypeface(quickSandBold);
		RelativeLayout.LayoutParams profilePhotoTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		profilePhotoTextParams.addRule(RelativeLayout.RIGHT_OF, profileImageLayoutInSettings.getId());
		// Converts 12 dp to pixels, rounding to nearest: density 2.0 gives 24.5, which truncates
		// to 24 px.
		profilePhotoTextParams.leftMargin = (int)((12 * metrics.density) + 0.5f);
		profilePhotoTextParams.addRule(RelativeLayout.CENTER_VERTICAL);
		profilePhotoText.setLayoutParams(profilePhotoTextParams);
		
		// Adds the framed wallpaper thumbnail first, so the caption added next sits after it in
		// the linear layout.
		wallpaperImageView = loadWallpaperImage(User.currentUserEmail, wallpaperLayout);
		TextView wallpaperText = new TextView(this);
		LinearLayout.LayoutParams wallpaperTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		wallpaperTextParams.leftMargin = (int)((12 * metrics.density) + 0.5f);
		wallpaperText.setText("WALLPAPER");
		wallpaperText.setGravity(Gravity.CENTER_VERTICAL);
		wallpaperText.setTextSize(20);
		wallpaperText.setTypeface(quickSandBold);
		wallpaperLayout.addView(wallpaperText, wallpaperTextParams);
		
		EditText password = (EditText) findViewById(R.id.password);
		password.setTypeface(quickSandBold);
		password.setOnFocusChangeListener(editTextFocusChangeListener);
		
		// First page load. It is kept in queryAndLoadRequests so navigation can cancel it.
		queryAndLoadRequests.add(new QueryAndLoad());
		if(!Utilities.isVersionBelowHoneyComb(  ))
			queryAndLoadRequests.get(queryAndLoadRequests.size() - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		else
			queryAndLoadRequests.get(queryAndLoadRequests.size() - 1).execute( 0 );

	}
	
	/**
	 * Maps a stage name to its ribbon drawable. Any non-empty value other than the four named
	 * stages shows the empty-nester icon.
	 */
	private void setStageOfLifeIcon(ImageView filterByStageOfLifeIcon,
			String stageOfLifeFilter) {
		if(stageOfLifeFilter == "" || stageOfLifeFilter == null){
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_circle);
		} else if(stageOfLifeFilter.equals("TEEN")){
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_teen);
		} else if(stageOfLifeFilter.equals("SINGLE")){
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_single);
		} else if(stageOfLifeFilter.equals("MARRIED")){
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married);
		} else if(stageOfLifeFilter.equals("MARRIED WITH KIDS")){
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married_with_kids);
		} else {
			filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_empty_nester);
		}
	}
	
	/**
	 * Reads the local notifications flag and shows ON in green or OFF in red.
	 */
	private void updateNotificationsSettingsButton(){
		TextView notificationsSettings = (TextView) findViewById(R.id.notificationsOnOrOff);
		if(Utilities.getNotificationsActive(this)){
			notificationsSettings.setText("ON");
			notificationsSettings.setTextColor(Color.rgb(7,79,19));
		} else {
			notificationsSettings.setText("OFF");
			notificationsSettings.setTextColor(Color.rgb(129,7,7));
		}
	}

	/**
	 * True only when an active network exists and reports connected. ScrollTimer calls it every
	 * round.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
			return true;
		return false;
	}

	private void exit(){
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_journal, menu);
		return true;
	}


	/**
	 * Hides each listed entry whose author is not in User.currentFollowing. Entries without a
	 * known author stay visible, and the index check covers an author list shorter than the entry
	 * list.
	 */
	private void filterByFollowedAuthors(){

		for(int i = 0; i < JournalEntries.journals.size(); i++){
			if(!JournalEntries.author.isEmpty() && i <= JournalEntries.author.size() - 1 && JournalEntries.author.get(i)!=null){
				if(User.currentFollowing.indexOf(JournalEntries.author.get(i))==-1){
					JournalEntries.journals.get(i).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Requests the next page. highestID is the largest view id among the shown entries, or 0 when
	 * there are none. Outside a return from DetailView a load always starts. Otherwise it starts
	 * only when the loaded data is within 10 of that id: 30 loaded with id 25 gives 30 <= 35 and
	 * loads, while 40 loaded does not.
	 */
	public void onScrollChanged()
	{ 
		mayBeTriggered = false;
		journalListSizeObjective+=10;
		exceptionTextMessage = "OnScroll triggered";

		int highestID = 0;
		for(int i = 0; i < JournalEntries.journals.size(); i++){
			if(JournalEntries.journals.get(i).getId() > highestID)
				highestID = JournalEntries.journals.get(i).getId();
		}

		if(idOfDetailViewEntered == -1 || queryDataLoaded.size() <= highestID + 10){
			queryAndLoadRequests.add(new QueryAndLoad());
			if(!Utilities.isVersionBelowHoneyComb(  ))
				queryAndLoadRequests.get(queryAndLoadRequests.size() - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			else
				queryAndLoadRequests.get(queryAndLoadRequests.size() - 1).execute( 0 );
		}
	}
	
	/**
	 * Only rearms the flag and raises the size goal; no load is started.
	 */
	public void onScrollChangedForGoingUpwards(int idAsStartingPoint)
	{
		mayBeTriggeredForGoingUpwards = false;
		journalListSizeObjective+=10;
	
	}
	
	/**
	 * Hides the bottom menu while a settings text field has focus and shows it again when focus
	 * leaves.
	 */
	View.OnFocusChangeListener editTextFocusChangeListener = new View.OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus){
			if(hasFocus)
        		findViewById(R.id.menu).setVisibility(View.GONE);
        	else
        		findViewById(R.id.menu).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Closes the settings panel if it is open; otherwise returns to the screen named by the
	 * "parent" extra.
	 */
	View.OnClickListener internalBackButton = new View.OnClickListener() {
		public void onClick(View v) {
			if(settingsActive){
				settingsActive = false;
				settings.setVisibility(View.GONE);
			}
						
	        else
	        	decideDestinationAndExecute();
		}
	};
	
	View.OnClickListener legalButton = new View.OnClickListener() {
		public void onClick(View v) {
			CustomDialogLegalClass cdd = new CustomDialogLegalClass(MyJournal.this);
			cdd.show();
			cdd.setMessageText("");
		}
	};

	View.OnClickListener aboutButton = new View.OnClickListener() {
		public void onClick(View v) {
			CustomDialogAbout cdd = new CustomDialogAbout(MyJournal.this);
			cdd.show();
			cdd.setMessageText("Faith Journal was created to help fellow Christians connect, grow, and learn from one another as a community of believers. Our hope is that this app is inspiring and encouraging. We exist to plant and nurture the seeds of God's word to produce good fruit. For questions or support please email");
		}
	};
	
	View.OnClickListener notificationsOnOffButton = new View.OnClickListener() {
		public void onClick(View v) {
			// The stored value is worked out before the local flag flips: with notifications on,
			// "false" is written. The DynamoDB update of notificationsWanted on the user's row
			// runs asynchronously and is not awaited, so the button reflects the local flag at
			// once.
			String newNotificationsValue = "true";
			if(Utilities.getNotificationsActive(thisInstance))
				newNotificationsValue = "false";
			Utilities.setNotificationsActive(thisInstance, !Utilities.getNotificationsActive(thisInstance));
			
			Map<String,AttributeValueUpdate> newUserMap = new HashMap<String,AttributeValueUpdate>();
			Map<String,AttributeValue> newUserMapKey = new HashMap<String,AttributeValue>();
			newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
			newUserMap.put("notificationsWanted", new AttributeValueUpdate().withValue(new AttributeValue().withS(newNotificationsValue)));
			MainActivity.clientManager.ddb().updateItemAsync(new UpdateItemRequest().withTableName("User").withKey(newUserMapKey).withAttributeUpdates(newUserMap));
			
			updateNotificationsSettingsButton();
		}
	};
	
	View.OnClickListener addJournalEntryListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Clears the shared entry lists and stops the timer before the new screen starts and
			// this one finishes.
			resetArrayLists();

			Intent addNewJournalEntry = new Intent(MyJournal.this, AddNewJournalEntry.class).putExtra("parent", "MyJournal");
			startActivity(addNewJournalEntry);
			finish();
		}
	};

	View.OnClickListener editButton = new View.OnClickListener() {
		public void onClick(View v) {
			// The clicked view's content description carries the entry's timestamp string, and its
			// id indexes JournalEntries.timestamptime. Both are read before resetArrayLists
			// empties that list.
			String contentDesc = (String) v.getContentDescription();
			EditJournalEntry.timeStampTimeString = contentDesc;
			EditJournalEntry.indexForJournalTimeStampTime = v.getId();
			EditJournalEntry.timestamptime = JournalEntries.timestamptime.get(v.getId());
			resetArrayLists();

			Intent editJournalEntry = new Intent(MyJournal.this, EditJournalEntry.class).putExtra("parent", "MyJournal");
			startActivity(editJournalEntry);
			finish();
		}
	};
	
	View.OnClickListener settingsListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Opens the settings overlay; the static flag keeps it open in a recreated activity.
			settings.setVisibility(View.VISIBLE);
			settingsActive = true;
		}
	};

	View.OnClickListener homeButton = new View.OnClickListener() {
		public void onClick(View v) {
			resetArrayLists();
			Intent mainActivity = new Intent(MyJournal.this, MainActivity.class).putExtra("parent", "MyJournal");
			startActivity(mainActivity);
			finish();
		}
	};

	View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancels all loads, marks the screen as leaving and drops the DetailView position so
			// resetArrayLists clears the paging cursors, then opens the new-entry screen.
			Iterator iterator = queryAndLoadRequests.iterator();
			while(iterator.hasNext()) {
				QueryAndLoad item = (QueryAndLoad)iterator.next();
				item.cancel(true);
			}

			iterator = generateListEntryRequests.iterator();
			while(iterator.hasNext()) {
				GenerateListEntryAsync item = (GenerateListEntryAsync)iterator.next();
				item.cancel(true);
			}

			canceling = true;
			idOfDetailViewEntered = -1;
			
			resetArrayLists();

			Intent addNewEntryOffline = new Intent(MyJournal.this, AddNewJournalEntry.class).putExtra("parent", "MyJournal");
			startActivity(addNewEntryOffline);
			finish();
		}
	};
	
	View.OnClickListener exceptionTextListener = new View.OnClickListener() {
		public void onClick(View v) {
			TextView exceptionText = (TextView) findViewById(R.id.exceptionText);
			exceptionText.setText(exceptionTextMessage);
		}
	};

	View.OnClickListener myCommunityButton = new View.OnClickListener() {
		public void onClick(View v) {

			// Same teardown as the offline button, then opens MyCommunity.
			Iterator iterator = queryAndLoadRequests.iterator();
			while(iterator.hasNext()) {
				QueryAndLoad item = (QueryAndLoad)iterator.next();
				item.cancel(true);
			}
			iterator = generateListEntryRequests.iterator();
			while(iterator.hasNext()) {
				GenerateListEntryAsync item = (GenerateListEntryAsync)iterator.next();
				item.cancel(true);
			}
			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();

			Intent myCommunity = new Intent(MyJournal.this, MyCommunity.class).putExtra("parent", "MyJournal");
			startActivity(myCommunity);
			finish();
		}
	};

	View.OnClickListener journalButton = new View.OnClickListener() {
		public void onClick(View v) {
			canceling = true;

			Iterator iterator = queryAndLoadRequests.iterator();
			while(iterator.hasNext()) {
				QueryAndLoad item = (QueryAndLoad)iterator.next();
			}

			iterator = generateListEntryRequests.iterator();
			while(iterator.hasNext()) {
				GenerateListEntryAsync item = (GenerateListEntryAsync)iterator.next();
				item.cancel(true);
			}
			
			DetailView.indexForJournalTimeStampTime = v.getId();
			DetailView.returning = false;
			// The clicked view's id indexes queryDataLoaded. Its timestamptime string is turned
			// into a long digit by digit: "1234" gives 1*1000 + 2*100 + 3*10 + 4 = 1234. This
			// works only for strings made of digits.
			String timePosted = queryDataLoaded.get(v.getId()).get("timestamptime").getN();
			long timePostedInLongFormat = 0;
			for(int i = 0; i < timePosted.length(); i++){
				timePostedInLongFormat +=( timePosted.charAt(i) - 48 ) * (long) Math.pow(10, (timePosted.length() - 1 - i) );
			}
			DetailView.timestamptime = timePostedInLongFormat;
			// Set before resetArrayLists, which therefore keeps the paging cursors, so the list
			// can resume where it was after DetailView.
			idOfDetailViewEntered = v.getId();

			resetArrayLists();

			Intent journalDetailView = new Intent(MyJournal.this, DetailView.class).putExtra("parent", "MyJournal");
			startActivity(journalDetailView);
			finish();
		}
	};
	
	View.OnClickListener notificationsButton = new View.OnClickListener() {
		public void onClick(View v) {
			// Same teardown as the other menu buttons, except that the lists are cleared before
			// the tasks are cancelled.
			canceling = true;
			idOfDetailViewEntered = -1;
			
			resetArrayLists();

			Iterator iterator = queryAndLoadRequests.iterator();
			while(iterator.hasNext()) {
				QueryAndLoad item = (QueryAndLoad)iterator.next();
				item.cancel(true);
			}

			iterator = generateListEntryRequests.iterator();
			while(iterator.hasNext()) {
				GenerateListEntryAsync item = (GenerateListEntryAsync)iterator.next();
				item.cancel(true);
			}
			
			Intent notifications = new Intent(MyJournal.this, Notifications.class).putExtra("parent", "MyJournal");
			startActivity(notifications);
			finish();
		}
	};
	
	View.OnClickListener profilePhotoButton = new View.OnClickListener() {
		public void onClick(View v) {
			 // Opens an image picker. The result arrives in onActivityResult under request code 1,
			 // the profile-photo branch.
			 Intent intent = new Intent();
             intent.setType("image/*");
             intent.setAction(Intent.ACTION_GET_CONTENT);
             startActivityForResult(intent, 1);
		}
	};
	
	View.OnClickListener wallpaperPhotoButton = new View.OnClickListener() {
		public void onClick(View v) {
			 // Request code 2 goes to the default branch of onActivityResult, which crops for the
			 // wallpaper.
			 Intent intent = new Intent();
             intent.setType("image/*");
             intent.setAction(Intent.ACTION_GET_CONTENT);
             startActivityForResult(intent, 2);
		}
	};
	
	View.OnClickListener selectStageOfLifeButton = new View.OnClickListener() {
		public void onClick(View v) {
			// The flag is set before the picker returns, so save writes newStageOfLife even when
			// the choice did not change. Request code 3 also reaches the default branch of
			// onActivityResult.
			SelectStageOfLife.calledBy = "Settings";
			stageOfLifeChanged = true;
			Intent intent = new Intent(MyJournal.this, SelectStageOfLife.class).putExtra("parent", "MyJournal");
			startActivityForResult(intent, 3);
		}
	};
	
	@SuppressWarnings("deprecation")
	View.OnClickListener saveButton = new View.OnClickListener() {
		public void onClick(View v) {

			// Builds one DynamoDB UpdateItem on the user's row that holds only the changed
			// attributes. It also uploads picked images to S3, commits changed preferences, clears
			// every pending edit and restarts this activity so the header shows the new values.
			try { 

				EditText editName = (EditText) findViewById(R.id.settingsAuthorName);
				EditText editPassword = (EditText) findViewById(R.id.password);
				EditText biography = (EditText) findViewById(R.id.biography);

				Utilities.hideSoftKeyboard(MyJournal.this);
				
				// BEGIN EDIT USERPREFS
				String updatedPassword = "";

				SharedPreferences preferences =
						PreferenceManager.getDefaultSharedPreferences(thisInstance);

				SharedPreferences.Editor preferenceEditor = preferences.edit();

				// A blank name is ignored, as is the name the box was filled with.
				if((!editName.getText().toString().equals(User.currentUserName.toUpperCase())) && !editName.getText().toString().equals("")){
					nameChanged = true;
					newName = editName.getText().toString();
					User.currentUserName = newName;
					preferenceEditor.putString("fjuserName", User.currentUserName);
				}
				// Any non-empty password field counts as a change; only its bcrypt hash leaves the
				// device.
				if((!editPassword.getText().toString().equals(""))){
					passwordChanged = true;
					updatedPassword = editPassword.getText().toString();
				}
				// A biography equal to the stored one, the "Not available" placeholder, or a blank
				// field is not saved.
				if((!biography.getText().toString().equals(User.currentBiography)) && !biography.getText().toString().equals("Not available") && !biography.getText().toString().equals("")){
					biographyChanged = true;
					newBiography = biography.getText().toString();
					User.currentBiography = newBiography;
				}

				Map<String,AttributeValueUpdate> newUserMap = new HashMap<String,AttributeValueUpdate>();
				Map<String,AttributeValue> newUserMapKey = new HashMap<String,AttributeValue>();
				newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));

				// The display name is stored under the attribute "additional".
				if(nameChanged)
					newUserMap.put("additional", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserName)));
				if(stageOfLifeChanged){
					User.currentStageOfLife = newStageOfLife;
					newUserMap.put("stageOfLife", new AttributeValueUpdate().withValue(new AttributeValue().withS(newStageOfLife)));
					preferenceEditor.putString("fjstageOfLife", User.currentStageOfLife);
				}
				if(biographyChanged){
					newUserMap.put("biography", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentBiography)));
				}
				if(passwordChanged){
					// bcrypt cost factor
					int logRounds = 10;

					// gensalt(10, ...) sets the cost to 2^10 rounds with a salt drawn from
					// SecureRandom. The resulting hash string embeds both salt and cost, so no
					// separate salt is stored.
					String bcryptPassword = BCrypt.hashpw(updatedPassword, BCrypt.gensalt(logRounds, new SecureRandom()));

					newUserMap.put("bcryptPassword", new AttributeValueUpdate().withValue(new AttributeValue().withS(bcryptPassword)));
				}
				// The stored wallpaper and profile-photo attributes hold the user's email, and the
				// S3 object key is that email plus ".bmp", the same key the loaders below request.
				// TransferManager.upload returns at once and the upload continues in the
				// background.
				if(wallpaperChanged){
					User.currentWallpaper = User.currentUserEmail;
					newUserMap.put("wallpaper", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentWallpaper)));

					AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
					TransferManager s3Client = new TransferManager(credentials);

					PutObjectRequest por = new PutObjectRequest("faithapps/wallpaperpictures", User.currentUserEmail + ".bmp", new File(filePathForWallpaper));
					s3Client.upload(por); 
				}
				if(profilePhotoChanged){
					User.currentUserProfilePic = User.currentUserEmail;
					newUserMap.put("profilepic", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserEmail)));

					AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
					TransferManager s3Client = new TransferManager(credentials);

					PutObjectRequest por = new PutObjectRequest("faithapps/profilephotos", User.currentUserEmail + ".bmp", new File(filePathForProfilePhoto));

					s3Client.upload(por); 
				}
				UpdateItemRequest newUserRequest = new UpdateItemRequest()
				.withTableName("User")
				.withKey(newUserMapKey)
				.withAttributeUpdates(newUserMap);
				// Sent asynchronously; the activity restart below does not wait for it.
				MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);

				// Preferences are committed only for name or stage changes, the two values written
				// to them above.
				if(nameChanged || stageOfLifeChanged){
					try {
						preferenceEditor.commit();
					} catch(Exception e){
					}
				}
				//END EDIT USERPREFS

				profilePhotoChanged = false;
				// Reset after saving so the next instance starts with no pending edits.
				stageOfLifeChanged = false;
				nameChanged = false;
				wallpaperChanged = false;
				biographyChanged = false;
				passwordChanged = false;
				emailChanged = false;
				notificationsChanged = false;

				filePathForProfilePhoto = "";
				filePathForWallpaper = "";

				newName = "";
				newStageOfLife = "none";
				newBiography = "";
				newEmail = "";
				newNotifications = "";

				// Cleared so the restarted activity does not reopen the panel.
				settingsActive = false;
				
			    Intent myJournal = new Intent(MyJournal.this, MyJournal.class);
			    startActivity(myJournal);
			    finish();

			} catch( Exception e ){
				// On any exception the message is stored in User.currentBiography, and the panel
				// stays open without a restart.
				User.currentBiography = e.getMessage();
			}
		}
	};

	
	/**
	 * Short polling task that watches the list's first visible row and fills in rows once
	 * scrolling rests. It also merges newly loaded items, requests more pages near the end, and
	 * reschedules itself until the activity finishes or is destroyed.
	 */
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> { 
		
		/**
		 * Set by finish and onDestroy. It stops onPostExecute from showing the dialog or
		 * scheduling the next timer.
		 */
		public boolean activityEnding;
		
		protected Integer doInBackground( Integer... params ){
			
			try {
				
				// Ten 50 ms ticks, so each link of the chain lasts about 500 ms before
				// onPostExecute runs.
				for( int i = 0; i < 10; i++ ){
				
					Thread.sleep( 50 );
					// Resting at the same position long enough and not yet populated: publish once
					// for this position.
					if( listview != null &&
							listview.getFirstVisiblePosition() == firstVisibleIndex &&
							!alreadyPublished &&
							howLongOnSameSlide > 4){
						publishProgress( params );
						alreadyPublished = true;
					} else if( listview != null &&
							listview.getFirstVisiblePosition() == firstVisibleIndex &&
							!alreadyPublished ){
						// Resting, but not yet long enough: count another tick.
						howLongOnSameSlide += 1;
					}
					else if( listview != null ){
						// Reached when the position moved, or when the current rest was already
						// published. Only a move re-enables publishing and switches off the
						// adapter's full-load mode; both cases reset the counter.
						if( firstVisibleIndex != listview.getFirstVisiblePosition() ){
							alreadyPublished = false;
							if(mjAdapter != null)
								mjAdapter.setFullLoadNeeded(false);
						}
						howLongOnSameSlide = 0;
						firstVisibleIndex = listview.getFirstVisiblePosition();
					}
				}
				
			} catch( Exception e ){
				
			}
				
			// Also reached early when cancel(true) interrupts the sleep; the exception is
			// swallowed above.
			return params[ 0 ];
		}
		
		protected void onProgressUpdate( Integer... values ){
			// Populates the visible rows. Position i is paired with the child at i - first + 1, so
			// first 4 and last 6 give 4→1, 5→2, 6→3. This runs only after doInBackground found
			// listview non-null.
			int counter = 1;
			for( int i = listview.getFirstVisiblePosition(); i <= listview.getLastVisiblePosition(); i++ ){	
				Log.i("ValueOfI", "" + i );
				mjAdapter.populateView( i, listview.getChildAt(counter) );
				counter++;
			}
		}
		
		protected void onPostExecute( Integer result ){
			
			// Runs every round, so the dialog can appear again on each round while the device
			// stays offline.
			if(!isOnline() && !offlineDecisionMade){
				if(!activityEnding)
					try {
						CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(MyJournal.this);
						if(!activityEnding)
							cdd.show();
					} catch (Exception e){
					}
			}
			
			// Merge step, run only when new entries exist and no stage filter is active. indexOf
			// compares maps by content, so an entry already present is not added twice, and the
			// cost grows with the square of the list size.
			if(mjAdapter != null && queryDataLoaded.size() > queryDataLoadedForListView.size() && stageOfLifeFilter.length() < 1){

				// The first visible position and its pixel offset are saved so the list can be put
				// back exactly after the data change.
				int firstVisPos = listview.getFirstVisiblePosition();
				int top;
				View firstVisView = listview.getChildAt(0);
				if(firstVisView != null)
					top = ((firstVisView == null) ? 0 : firstVisView.getTop());
				else
					top = 0;
				
				for(int i = 0; i < queryDataLoaded.size(); i++){
					if(queryDataLoadedForListView.indexOf(queryDataLoaded.get(i))==-1)
						queryDataLoadedForListView.add(queryDataLoaded.get(i));
				}
				
				// Layout is blocked while the adapter is notified, and the saved position is
				// restored, so rows do not jump as items are appended.
				listview.setBlockLayoutChildren(true);				
				mjAdapter.notifyDataSetChanged();
				listview.setSelectionFromTop(firstVisPos, top);
				
				listview.setBlockLayoutChildren(false);
				// Set after the refresh, so the next resting publish fills the rows completely.
				mjAdapter.setFullLoadNeeded(true);
				// The footer is added only once; later merges reuse it.
				if(footer == null){
					footer = getLayoutInflater().inflate(R.layout.progress_bar, null);
					listview.addFooterView(footer);
				}
			}
			// Because the last clause must hold as well, the test reduces to: the list is empty,
			// or its first visible position is within 10 of the end. With 25 rows, first position
			// 16 gives 26 > 25 and loads; first position 15 does not.
			if (mayBeTriggered && !mjNoMoreQueries && listview != null && mjAdapter != null && 
					((listview.getCount() == 0) || (listview.getFirstVisiblePosition() + 10 > listview.getCount())  
					|| ((listview.getLastVisiblePosition() % 10) >= 6 && listview.getLastVisiblePosition() + 10 > listview.getCount())) && 
					((listview.getCount() == 0) || (listview.getFirstVisiblePosition() + 10 > listview.getCount()) )) {

				mayBeTriggered = false;
				onScrollChanged();
			}

			// The footer is removed once no pages remain; the guard leaves an ending activity's
			// list alone.
			if(!activityEnding && mjNoMoreQueries && footer != null)
				listview.removeFooterView(footer);

			// needToReset is checked first, so it wins when both flags are set. Neither branch
			// schedules the next timer, because the activity finishes.
			if(needToReset){
				resetArrayLists();

				needToReset = false;
				needsToResetArrays = false;
				Intent editJournalEntry = new Intent(MyJournal.this, EditJournalEntry.class).putExtra("parent", "MyJournal");
				startActivity(editJournalEntry);
				finish();
			}
			else if(needsToResetArrays){
				resetArrayLists();
				needToReset = false;
				needsToResetArrays = false;
				Intent detailView = new Intent(MyJournal.this, DetailView.class).putExtra("parent", "MyJournal");
				startActivity(detailView);
				finish();
			}
			
			else
			{
				// Not rescheduled once finish() or onDestroy() has marked the activity as ending, which breaks
				// the polling chain.
				if(!activityEnding){
				nextScrollTimer = new ScrollTimer();
				if(!Utilities.isVersionBelowHoneyComb(  ))
					nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				else
					nextScrollTimer.execute( 0 );
				}
			}
		}
	}

	/**
	 * Passes its argument through unchanged; it has no onProgressUpdate override of its own.
	 */
	class GenerateListEntryAsync extends AsyncTask<Map<String,AttributeValue>, Map<String,AttributeValue>, Map<String,AttributeValue>> {

		protected Map<String,AttributeValue> doInBackground(Map<String,AttributeValue>... params) {
			
			publishProgress(params[0]);
			return params[0];
		}
	}

	/**
	 * Fetches one page of the user's entries into queryDataLoaded on a background thread. Then, on
	 * the UI thread, it builds the adapter on first completion, adjusts margins, updates the
	 * paging flags and rearms the scroll trigger.
	 */
	class QueryAndLoad extends AsyncTask<Integer, Map<String,AttributeValue>, Integer> {
		/**
		 * True when this fetch added fewer than 10 entries.
		 */
		boolean finalQuery;
		
		QueryAndLoad() {
			finalQuery = false;
		}
		
		/**
		 * Size of queryDataLoaded before this fetch, used to count how many entries the fetch
		 * added.
		 */
		int originalQueryDataLoadedSize = 0;

		String myInstance = instanceId;
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Empty data means a fresh start, so the cursor and day counter go back to the newest
			// entry.
			if(queryDataLoaded.size() == 0){
				lastEvaluatedKey = null;
				overallCounter = 0;
			}

			originalQueryDataLoadedSize = queryDataLoaded.size();
			// Data present with a null cursor means the last page was already read, so nothing is
			// fetched.
			if(queryDataLoaded.size() > 0 && lastEvaluatedKey == null)
				;
			else {
					// Appends up to 10 entries from the user's index, newest first.
					for(Map<String,AttributeValue> item : queryAuthorJournalEntriesTable(User.currentUserEmail, 10)){
						queryDataLoaded.add(item);
					}
				}
			
			// Fewer than 10 new entries marks the last page: 20 before and 27 after gives 27 < 30.
			if(queryDataLoaded.size() < originalQueryDataLoadedSize + 10 && myInstance == instanceId){
				finalQuery = true;
			}

			if(queryDataLoaded.size() == originalQueryDataLoadedSize && myInstance == instanceId){

			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Map<String,AttributeValue>... progress) {

		}

		@Override
		protected void onPostExecute( Integer result ) {
			// The first finished load builds the header, list and adapter; which header is used
			// depends on whether any entry arrived.
			if(mjAdapter == null)
				instantiateAdapter();
			
			// Hides the loading spinner and moves it to the bottom, 60 dp up: density 1.5 gives
			// 90.5, so 90 px.
			ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
			progress.setVisibility(View.GONE);
			
			RelativeLayout.LayoutParams progressParams =
		            (RelativeLayout.LayoutParams) progress.getLayoutParams();
			progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		    progressParams.bottomMargin = (int)( ( metrics.density * 60.0f ) + 0.5f );
		    
		    // The list keeps a 55 dp bottom margin once it exists.
		    if(listview != null){
		    	RelativeLayout.LayoutParams listViewParams = (RelativeLayout.LayoutParams) listview.getLayoutParams();
		    	listViewParams.bottomMargin = (int)( ( metrics.density * 55.0f ) + 0.5f );
		    }
		    
			// A null cursor after a load means no more pages.
			if(lastEvaluatedKey== null)
				mjNoMoreQueries = true;
			// While loading continues, a short page ends it; loads that finish after the screen
			// started leaving skip this.
			if(queryDataLoaded.size() != 0 && !mjNoMoreQueries && !canceling){
				if(finalQuery){
					mjNoMoreQueries = true;
				}
				exceptionTextMessage = "Generating List Requests";
			}
			// The timer asks for the next page only once this load is done.
			mayBeTriggered = true;
		}
	}

	/**
	 * Builds a presigned S3 GET URL for a user's profile photo, valid for one hour and served with
	 * content type image/bmp. It then adds a self-loading image view with the anonymous
	 * placeholder to the given layout. Credentials come from the stored preferences, and each call
	 * creates a new S3 client.
	 */
	public RemoteImageView loadAuthorImageForJournal(String username, RelativeLayout layoutForImage){
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);

		RemoteImageView authorImageView = new RemoteImageView(this,url.toString(), true, true);
		authorImageView.setNoImageDrawable(R.drawable.anonymous);
		authorImageView.setScaleType(ImageView.ScaleType.CENTER);
		authorImageView.loadImage();

		layoutForImage.addView(authorImageView);

		return authorImageView;
	}
	
	/**
	 * Uses the same presigned-URL scheme for the wallpaper. With no pending pick, the remote
	 * picture is loaded. With a pending pick, the view is built with a different flag, is not
	 * loaded, and shows the local picture, which needs bitmapdataForWallpaper filled along with
	 * the path. The 52 dp image sits centred under a 60 dp cut-out frame.
	 */
	public RemoteImageView loadWallpaperImage(String username, LinearLayout layoutForImage){
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/wallpaperpictures", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);

		if(filePathForWallpaper.length() < 1){
			wallpaperImageView = new RemoteImageView(this, url.toString(), true); 
			wallpaperImageView.loadImage();
		} else {
			wallpaperImageView = new RemoteImageView(this, url.toString(), false);
			wallpaperImageView.useErrorDrawable(Drawable.createFromPath(filePathForWallpaper), BitmapFactory.decodeByteArray(bitmapdataForWallpaper, 0, bitmapdataForWallpaper.length));
		}
		
		wallpaperImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		
		
		RelativeLayout wallpaperLayout =
	            new RelativeLayout(this);
		// 60 dp square: density 2.0 gives 120.5, so 120 px.
		RelativeLayout.LayoutParams wallpaperLayoutParams = new RelativeLayout.LayoutParams(
				(int)((metrics.density * 60.0f) + 0.5f), (int)((metrics.density * 60.0f) + 0.5f));

		RelativeLayout.LayoutParams wallpaperImageParams = new RelativeLayout.LayoutParams(
				(int)((metrics.density * 52.0f) + 0.5f), (int)((metrics.density * 52.0f) + 0.5f));
		wallpaperImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		wallpaperLayout.addView(wallpaperImageView,
                wallpaperImageParams);
		ImageView frame = new ImageView(this);
		frame.setImageResource(R.drawable.default_wallpaper_cut_out);
		wallpaperLayout.addView(frame, wallpaperLayoutParams);
		layoutForImage.addView(wallpaperLayout, wallpaperLayoutParams);

		return wallpaperImageView;
	}

	/**
	 * Reads one page from JournalEntries for a single day key, newest first, continuing from
	 * lastEvaluatedKey. If the request fails, realTimeResult stays null; the resulting
	 * NullPointerException is caught below and clears the cursor.
	 */
	private List<Map<String,AttributeValue>> queryJournalEntriesTable(long dayHashKey, String tableName, String forumName, String threadSubject,  int limit) {
		
		QueryResult realTimeResult = null;

		Condition hashKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.EQ.toString())
		.withAttributeValueList(new AttributeValue().withN(""+dayHashKey));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();

		keyConditions.put("timestampdate", hashKeyCondition);

		QueryRequest queryRequest = new QueryRequest()
			.withTableName("JournalEntries")
			.withKeyConditions(keyConditions)
			.withAttributesToGet(Arrays.asList("timestampdate","timestamptime", "author", "tagIDs", "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
			.withLimit(limit)
			.withExclusiveStartKey(lastEvaluatedKey)
			.withScanIndexForward(false);

		Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
		try {
			realTimeResult = result.get();
		} catch (Exception e) {
		}
		ArrayList<Map<String,AttributeValue>> realTimeResultGetItems= new ArrayList<Map<String,AttributeValue>>();
		try {
			for(Map<String,AttributeValue> item : realTimeResult.getItems()) {
				realTimeResultGetItems.add(item);
			}
			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
		} catch ( NullPointerException e ) {
			lastEvaluatedKey = null;
		}	

		// SUB QUERY BLOCK
		long counter = overallCounter + 1;
		// A partly filled page whose day is used up is topped up from earlier days; an empty page
		// is returned as it is.
		while(realTimeResultGetItems.size() < limit && realTimeResultGetItems.size() != 0 && lastEvaluatedKey == null){

			// Day key is days since the epoch, counter days ago: with now at 10.5 days of
			// milliseconds and counter 1, 9.5 days floors to 9.
			long dayHashKeyForSubQuery = (new Date().getTime() - counter * 1000 * 60 * 60 * 24) / (1000 * 60 * 60 * 24);
			for(Map<String,AttributeValue> item : subQuery(dayHashKeyForSubQuery, limit - realTimeResultGetItems.size(), counter))
				realTimeResultGetItems.add(item);

		}

		ArrayList<String> authorArray = new ArrayList<String>();
		// Iterates over a copy, so removing entries without an author does not disturb the loop.
		for(Map<String,AttributeValue> item : new ArrayList<Map<String,AttributeValue>>(realTimeResultGetItems)) {
			if(item.get("author")!=null)
				authorArray.add(item.get("author").getS());
			else
				realTimeResultGetItems.remove(item);
		}

		retrieveMultipleItemsBatchGet(authorArray);		

		ArrayList<String> timestamptimeArray = new ArrayList<String>();
		for(Map<String,AttributeValue> item : new ArrayList<Map<String,AttributeValue>>(realTimeResultGetItems)) {
			if(item.get("timestamptime")!=null)
				timestamptimeArray.add(item.get("timestamptime").getN());
			else
				realTimeResultGetItems.remove(item);
		}

		// Adds the current encouragement and prayer data from the main table before the page is
		// returned.
		realTimeResultGetItems = retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray, realTimeResultGetItems);

		journalBatchCounter = 0;
		return realTimeResultGetItems;
	}

	/**
	 * Same pattern against the FindJournalEntryByTag index, keyed by tag and paged by
	 * lastEvaluatedKeyForTagTable; entries without an author are dropped.
	 */
	private List<Map<String,AttributeValue>> queryTagJournalEntriesTable(String tag, int limit) {

		QueryResult realTimeResult = null;
		Condition hashKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.EQ.toString())
		.withAttributeValueList(new AttributeValue().withS(tag));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put("tag", hashKeyCondition);
		QueryRequest queryRequest = new QueryRequest()
		.withTableName("FindJournalEntryByTag")
		.withKeyConditions(keyConditions)
		.withAttributesToGet(Arrays.asList("timestamptime","author", "tagIDs", "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
		.withLimit(limit)
		.withExclusiveStartKey(lastEvaluatedKeyForTagTable)
		.withScanIndexForward(false);

		Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
		try {
			realTimeResult = result.get();
		} catch (InterruptedException e) {
			LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
			TextView exceptionText = new TextView(this);
			exceptionText.setText(e.getMessage());
			exceptionText.setTextSize(10);
			joinCommunityPrompt.addView(exceptionText);
			e.printStackTrace();
		} catch (ExecutionException e) {
			LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
			TextView exceptionText = new TextView(this);
			exceptionText.setText(e.getMessage());
			exceptionText.setTextSize(10);
			rMessage = e.getMessage();
			e.printStackTrace();
		}
		ArrayList<Map<String,AttributeValue>> realTimeResultGetItems= new ArrayList<Map<String,AttributeValue>>();
		for(Map<String,AttributeValue> item : realTimeResult.getItems()) {
			realTimeResultGetItems.add(item);
		}
		lastEvaluatedKeyForTagTable = realTimeResult.getLastEvaluatedKey();		

		ArrayList<String> authorArray = new ArrayList<String>();
		for(Map<String,AttributeValue> item : new ArrayList<Map<String,AttributeValue>>(realTimeResultGetItems)) {
			if(item.get("author")!=null)
				authorArray.add(item.get("author").getS());
			else
				realTimeResultGetItems.remove(item);
		}
		
		return realTimeResultGetItems;
	}
	/**
	 * Queries the FindJournalEntryByUser index for one user, newest first, up to limit items after
	 * lastEvaluatedKey. If the request fails, no items come back and the cursor is left as it was.
	 */
	private List<Map<String,AttributeValue>> queryAuthorJournalEntriesTable(String username, int limit) {

		QueryResult realTimeResult = null;
		Condition hashKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.EQ.toString())
		.withAttributeValueList(new AttributeValue().withS(username));

		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put("username", hashKeyCondition);
		QueryRequest queryRequest = new QueryRequest()
		.withTableName("FindJournalEntryByUser")
		.withKeyConditions(keyConditions)
		.withAttributesToGet(Arrays.asList("timestamptime","author", "tagIDs", "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
		.withLimit(limit)
		.withExclusiveStartKey(lastEvaluatedKey)
		.withScanIndexForward(false);

		Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
		try {
			realTimeResult = result.get();
		} catch (InterruptedException e) {
			LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
			TextView exceptionText = new TextView(this);
			exceptionText.setText(e.getMessage());
			exceptionText.setTextSize(10);
			joinCommunityPrompt.addView(exceptionText);
			e.printStackTrace();
		} catch (ExecutionException e) {
			LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
			TextView exceptionText = new TextView(this);
			exceptionText.setText(e.getMessage());
			exceptionText.setTextSize(10);
			rMessage = e.getMessage();
			e.printStackTrace();
		}
		ArrayList<Map<String,AttributeValue>> realTimeResultGetItems= new ArrayList<Map<String,AttributeValue>>();
		if(realTimeResult != null){
			for(Map<String,AttributeValue> item : realTimeResult.getItems()) {
				realTimeResultGetItems.add(item);
			}
			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
		}
		ArrayList<String> authorArray = new ArrayList<String>();
		for(Map<String,AttributeValue> item : new ArrayList<Map<String,AttributeValue>>(realTimeResultGetItems)) {
			if(item.get("author")!=null)
				authorArray.add(item.get("author").getS());
			else
				realTimeResultGetItems.remove(item);
		}
		// The user's own entries are overwritten with the live profile values held in User rather
		// than what the rows carry. Followers is one less than the size of User.currentFollowers,
		// the same figure the header shows.
		for(int i = 0; i < realTimeResultGetItems.size(); i++) {
			if(realTimeResultGetItems.get(i).get("author")!=null && 
					realTimeResultGetItems.get(i).get("author").getS().equals(User.currentUserEmail)){
				realTimeResultGetItems.get(i).put("additional", new AttributeValue().withS(User.currentUserName));
				realTimeResultGetItems.get(i).put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));
				if(User.currentUserProfilePic!=null){
					realTimeResultGetItems.get(i).put("profilepic", new AttributeValue().withS(User.currentUserProfilePic));
				}
				realTimeResultGetItems.get(i).put("followers", new AttributeValue().withN("" + (User.currentFollowers.size() - 1)));
			}
		}

		retrieveMultipleItemsBatchGet(authorArray);		

		ArrayList<String> timestamptimeArray = new ArrayList<String>();
		for(Map<String,AttributeValue> item : realTimeResultGetItems) {
			if(item.get("timestamptime")!=null)
				timestamptimeArray.add(item.get("timestamptime").getN());
		}

		// Adds the current encouragement and prayer values before the page is returned.
		return retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray, realTimeResultGetItems);
	}

	/**
	 * Reads day after day, going back from counterInput, until limit items are collected. Each
	 * request asks only for what is still missing: with limit 6 and 4 found on the first day, the
	 * next request asks for 2. overallCounter records the last day read, and the do-while always
	 * makes at least one request.
	 */
	private List<Map<String,AttributeValue>> subQuery(long dayHashKey, int limit, long counterInput) {

		QueryResult realTimeResult = null;
		long counter = counterInput;
		ArrayList<Map<String,AttributeValue>> realTimeResultGetItems= new ArrayList<Map<String,AttributeValue>>();
		

		long dayHashKeyForSubQuery = (new Date().getTime() - counter * 1000 * 60 * 60 * 24) / (1000 * 60 * 60 * 24);
		do {

			Condition hashKeyCondition = new Condition()
			.withComparisonOperator(ComparisonOperator.EQ.toString())
			.withAttributeValueList(new AttributeValue().withN(""+dayHashKeyForSubQuery));

			Map<String, Condition> keyConditions = new HashMap<String, Condition>();

			keyConditions.put("timestampdate", hashKeyCondition);

			QueryRequest queryRequest = new QueryRequest()
			.withTableName("JournalEntries")
			.withKeyConditions(keyConditions)
			.withAttributesToGet(Arrays.asList("timestampdate","timestamptime", "author", "tagIDs", "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
			.withLimit(limit - realTimeResultGetItems.size())
			.withExclusiveStartKey(lastEvaluatedKey)
			.withScanIndexForward(false);

			Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
			try {
				realTimeResult = result.get();
			} catch (InterruptedException e) {
				LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
				TextView exceptionText = new TextView(this);
				exceptionText.setText(e.getMessage());
				exceptionText.setTextSize(10);
				joinCommunityPrompt.addView(exceptionText);
				e.printStackTrace();
			} catch (ExecutionException e) {
				LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
				TextView exceptionText = new TextView(this);
				exceptionText.setText(e.getMessage());
				exceptionText.setTextSize(10);
				rMessage = e.getMessage();
				e.printStackTrace();
			}

			if(realTimeResult != null){
				for(Map<String,AttributeValue> item : realTimeResult.getItems()) {
					realTimeResultGetItems.add(item);
				}
			}
			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
			overallCounter = counter;
			counter+= 1;
			dayHashKeyForSubQuery = (new Date().getTime() - counter * 1000 * 60 * 60 * 24) / (1000 * 60 * 60 * 24);
		} while(realTimeResultGetItems.size() < limit);

		return realTimeResultGetItems;
	}

	/**
	 * Re-reads the listed entries from the main JournalEntries table by their full key. For each
	 * entry with the same timestamptime, it copies numberOfEncouragements into
	 * numberOfEncouragementsTwo and prayers into prayersTwo. Any failure is swallowed, and the
	 * list is returned with whatever was merged so far.
	 */
	private ArrayList<Map<String,AttributeValue>> retrieveEncouragementsAndPrayersBatchGet(ArrayList<String> timestamptimeArray, ArrayList<Map<String,AttributeValue>> realTimeResultGetItems){
		try {

			String table1Name = "JournalEntries";

			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

			List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();
			// The set drops duplicate keys, which BatchGetItem rejects within one request, and
			// keeps the input order.
			Set<Long> timestampHashSet   = new LinkedHashSet<Long>();
			for(String timestamptime : timestamptimeArray)
			{
				long timePostedInLongFormat = 0;
				for(int i = 0; i < timestamptime.length(); i++){
					timePostedInLongFormat +=( timestamptime.charAt(i) - 48 ) * (long) Math.pow(10, (timestamptime.length() - 1 - i) );
				}
				timestampHashSet.add(timePostedInLongFormat);
			}

			for (long timestamptime : timestampHashSet)
			{
				tableKeys.add(new HashMap<String, AttributeValue>());	
				// The table's day key is the post time in whole days since the epoch: 172,800,000
				// ms gives 2.
				long timestampdate = timestamptime / (1000 * 60 * 60 * 24);
				tableKeys.get(tableKeys.size() - 1).put("timestampdate", new AttributeValue().withN("" +timestampdate));
				tableKeys.get(tableKeys.size() - 1).put("timestamptime", new AttributeValue().withN("" +timestamptime));
			}

			requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));

			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

			BatchGetItemResult result;
			// DynamoDB returns unprocessed keys when it cannot serve every key at once; they are
			// sent again until none remain.
			do {
				System.out.println("Making the request.");

				batchGetItemRequest.withRequestItems(requestItems);
				Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
				result = futureResult.get();
				List<Map<String, AttributeValue>> table1Results = result.getResponses().get(
						table1Name);

				if(table1Results != null){
					for (Map<String, AttributeValue> item : table1Results) {
						for(int i = 0; i < realTimeResultGetItems.size(); i++){
							if(realTimeResultGetItems.get(i).get("timestamptime") != null && realTimeResultGetItems.get(i).get("timestamptime").getN().equals(item.get("timestamptime").getN())){
								realTimeResultGetItems.get(i).put("numberOfEncouragementsTwo",item.get("numberOfEncouragements"));
								realTimeResultGetItems.get(i).put("prayersTwo",item.get("prayers"));
							}
						}
					}
				}

				for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()) {
					System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
				}

				requestItems = result.getUnprocessedKeys();

			} while (result.getUnprocessedKeys().size() > 0);

		} catch (AmazonServiceException e) {
			System.err.println("Failed to retrieve items.");
		} catch (Exception e) {
            e.printStackTrace();
        }
		return realTimeResultGetItems;
	}

	/**
	 * Batch-reads the User rows for the given authors, deduplicated through the set and retried
	 * for unprocessed keys like the method above.
	 */
	private void retrieveMultipleItemsBatchGet(ArrayList<String> authorArray){
		try {

			String table1Name = "User";

			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

			List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();
			Set<String> authorHashSet   = new LinkedHashSet<String>();
			for(String author : authorArray)
			{		
				authorHashSet.add(author);		
			}

			for (String userEmail : authorHashSet)
			{
				tableKeys.add(new HashMap<String, AttributeValue>());
				tableKeys.get(tableKeys.size() - 1).put("username", new AttributeValue().withS(userEmail));
			}

			requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));

			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

			BatchGetItemResult result;
			do {
				System.out.println("Making the request.");

				batchGetItemRequest.withRequestItems(requestItems);
				Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
				result = futureResult.get();
				List<Map<String, AttributeValue>> table1Results = result.getResponses().get(
						table1Name);

				for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()) {
					System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
				}

				requestItems = result.getUnprocessedKeys();

			} while (result.getUnprocessedKeys().size() > 0);

		} catch (AmazonServiceException e) {
			System.err.println("Failed to retrieve items.");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows only entries whose stage matches and applies the tag filter to those. The ids still
	 * visible are recorded in visibleJournals, and the banner is hidden afterwards.
	 */
	private void filterByStageOfLife(String stageOfLife, Context view){

		visibleJournals.clear();
		for(int i = 0; i < JournalEntries.journals.size(); i++){
			if(!JournalEntries.stageOfLife.get(i).equals(stageOfLife)){
				JournalEntries.journals.get(i).setVisibility(View.GONE);

			} else {
				(JournalEntries.journals.get(i)).setVisibility(View.VISIBLE);
				
				if(!(tagForFiltering ==  "none")){

					filterByTag(tagForFiltering, (JournalEntries.journals.get(i)).getId());

				}
				if((JournalEntries.journals.get(i)).getVisibility() == View.VISIBLE){
					visibleJournals.add(( JournalEntries.journals.get(i) ).getId());
				}

			}
		}
		banner.setVisibility(View.GONE);
	}

	/**
	 * Single-entry form: hides or shows the entry at index according to its stage.
	 */
	private void filterByStageOfLife(String stageOfLife, int index){
		if(!JournalEntries.stageOfLife.get(index).equals(stageOfLife)){
			JournalEntries.journals.get(index).setVisibility(View.GONE);

		} else {
			JournalEntries.journals.get(index).setVisibility(View.VISIBLE);
		}
		banner.setVisibility(View.GONE);
	}

	/**
	 * Entries with no tag list, or an empty one, stay as they are; an entry with tags but without
	 * this one is hidden. With tags ["hope", "joy"] and tag "peace", the entry is hidden.
	 */
	private void filterByTag(final String tag, final int index){
		
		if(JournalEntries.tagIDs.size() <= index || (JournalEntries.tagIDs.get(index) == null) || (JournalEntries.tagIDs.get(index).size() == 0))
			;

		else if(JournalEntries.tagIDs.get(index).indexOf(tag) == -1){
			JournalEntries.journals.get(index).setVisibility(View.GONE);
		}	
	}

	/**
	 * A null stage is filled from the stored one without touching the views. Otherwise the icon
	 * and label follow the stage, and any unrecognised value shows EMPTY NESTER.
	 */
	private void setStageOfLife(){

		if(newStageOfLife == null){
			newStageOfLife = User.currentStageOfLife;
		} else {
			ImageView stageOfLife = (ImageView) findViewById(R.id.stageOfLifeImage);
			if(newStageOfLife.equals("TEEN")){
				stageOfLife.setImageResource(R.drawable.list_view_stage_teen);
				((TextView) findViewById(R.id.stageOfLifeText)).setText("TEEN");
			} else if(newStageOfLife.equals("SINGLE")){
				stageOfLife.setImageResource(R.drawable.list_view_stage_single);
				((TextView) findViewById(R.id.stageOfLifeText)).setText("SINGLE");
			} else if(newStageOfLife.equals("MARRIED")){
				stageOfLife.setImageResource(R.drawable.list_view_stage_married);
				((TextView) findViewById(R.id.stageOfLifeText)).setText("MARRIED");
			} else if(newStageOfLife.equals("MARRIED WITH KIDS")){
				stageOfLife.setImageResource(R.drawable.list_view_stage_married_with_kids);
				((TextView) findViewById(R.id.stageOfLifeText)).setText("MARRIED WITH KIDS");
			} else {
				stageOfLife.setImageResource(R.drawable.list_view_stage_empty_nester);
				((TextView) findViewById(R.id.stageOfLifeText)).setText("EMPTY NESTER");
			}
		}
	}

	/**
	 * Builds the 60 dp outlined frame holding a 56 dp photo for the settings panel. A pending pick
	 * shows the local picture from bitmapdataForProfilePic instead of loading the stored one. The
	 * frame is stored in profileImageLayoutInSettings with id 3.
	 */
	@SuppressWarnings("deprecation")
	public RemoteImageView loadAuthorImageForSettings(String username, RelativeLayout layoutForImage){
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		
		RelativeLayout authorImageLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams authorImageLayoutParams = new RelativeLayout.LayoutParams(
				(int)((metrics.density * 60.0f) + 0.5f), (int)((metrics.density * 60.0f) + 0.5f));
		RelativeLayout.LayoutParams authorImageParams = new RelativeLayout.LayoutParams(
				(int)((metrics.density * 56.0f) + 0.5f), (int)((metrics.density * 56.0f) + 0.5f));
		authorImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		authorImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		authorImageLayoutParams.leftMargin = (int)((6 * metrics.density) + 0.5f);
		authorImageLayout.setLayoutParams(authorImageLayoutParams);
		authorImageLayout.setGravity(Gravity.CENTER);
		authorImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		if(filePathForProfilePhoto.length() < 1){
			profilePhotoImageView = new RemoteImageView(this, url.toString(), true, true, 56.0f); 
			profilePhotoImageView.loadImage();
		} else {
			profilePhotoImageView = new RemoteImageView(this, url.toString(), false, true, 56.0f);
			profilePhotoImageView.useErrorDrawable(Drawable.createFromPath(filePathForProfilePhoto), BitmapFactory.decodeByteArray(bitmapdataForProfilePic, 0, bitmapdataForProfilePic.length));
		}
		authorImageLayout.setBackgroundResource(R.drawable.encouragement_photo_outline);
		authorImageLayout.setId(3);
		profileImageLayoutInSettings = authorImageLayout;
		authorImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		profilePhotoImageView.setLayoutParams(authorImageParams);
		profilePhotoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		authorImageLayout.addView(profilePhotoImageView,
                authorImageParams);
		layoutForImage.addView(authorImageLayout);
				
		return profilePhotoImageView;
	}
	
	/**
	 * Resolves a content Uri to a file path through MediaStore's DATA column. Without a cursor the
	 * Uri's own path is used, and a null Uri gives null. ExifInterface needs this path to read the
	 * photo's orientation.
	 */
	public String getPath(Uri uri) {
	    String path = null;
	    if(uri!=null){
	        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

	        if(cursor != null){
	            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	               cursor.moveToFirst();
	               path = cursor.getString(column_index);
	        }
	        else
	            path = uri.getPath();
	    }
	    return path;
	}
	
	/**
	 * Handles picked images: request 1 becomes a 100 x 100 profile crop, and every other request
	 * code goes to the wallpaper branch. Any exception in either branch is swallowed.
	 */
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
		try {

			switch(requestCode) { 
			case 1:
				if(resultCode == RESULT_OK){  
					Uri uri = imageReturnedIntent.getData();

					int startXCoordinate;
					int startYCoordinate;
					
					Bitmap bitmap = null;
					BitmapFactory.Options options = new BitmapFactory.Options();

					InputStream in = null;
					try {
						in = getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					// The first pass decodes only the bounds. The stream is opened again below
					// because this pass consumes it.
					options.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeStream(in, null, options);

					int outHeight = options.outHeight;
					int outWidth = options.outWidth;
					
					// Sample size chosen by width: 3000 wide uses 4 and decodes to 750, while 1000
					// or less decodes at full size.
					if(outWidth>4000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 8;
					}
					else if(outWidth>2000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 4;
					}
					else if(outWidth>1000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 2;
					}
					else {
						options.inJustDecodeBounds = false;
					}
					
					try {
						in = getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					bitmap = BitmapFactory.decodeStream(in, null, options);

					// Without a readable path, orientation falls back to normal.
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(getPath(uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix matrix = new Matrix();
		            	// Rotates by 90, 180 or 270 degrees as EXIF says; other values, such as
		            	// mirrored ones, leave the matrix unrotated.
		            	switch(orientation) {
	            		case ExifInterface.ORIENTATION_ROTATE_90:
	            			matrix.postRotate(90);
	            			break;
	            		case ExifInterface.ORIENTATION_ROTATE_180:
	            			matrix.postRotate(180);
	            			break;
	            		case ExifInterface.ORIENTATION_ROTATE_270:
	            			matrix.postRotate(270);
		            		}
					
					// Centred 100 x 100 crop, clamped to the image: 750 x 1000 starts at (325,
					// 450), and a 60 x 80 image starts at (0, 0) and keeps 60 x 80. The matrix
					// then rotates the cropped region.
					startXCoordinate = (bitmap.getWidth() / 2) - 50;
					startYCoordinate = (bitmap.getHeight() / 2) - 50;

					int width = 100;
					int height = 100;

					if(startXCoordinate < 0)
						startXCoordinate = 0;
					if(startYCoordinate < 0)
						startYCoordinate = 0;
					if(width > bitmap.getWidth())
						width = bitmap.getWidth();
					if(height > bitmap.getHeight())
						height = bitmap.getHeight();
					bitmap = Bitmap.createBitmap(bitmap, startXCoordinate,
							startYCoordinate,
							width, height, matrix, true);

					// photo5.jpg is overwritten on every pick.
					File file = new File(MyJournal.this.getCacheDir(),
							"photo5.jpg");
					try {
						file.createNewFile();
						//Convert bitmap to byte array
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// JPEG quality 75. The bytes are kept statically for previews in later
						// instances and written to the cache file that save uploads.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
			            bitmapdataForProfilePic = bos.toByteArray();
			
						//write the bytes in file
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bitmapdataForProfilePic);
						fos.flush();
						fos.close();

						profilePhotoImageView.useErrorDrawable(Drawable.createFromPath(file.getAbsolutePath()), BitmapFactory.decodeByteArray(bitmapdataForProfilePic, 0, bitmapdataForProfilePic.length));
						filePathForProfilePhoto = file.getAbsolutePath();
						profilePhotoChanged = true;

					} catch (IOException e) {
						e.printStackTrace();
					}
					// The preview was built from the compressed bytes, so this bitmap is no longer
					// referenced here.
					if( bitmap != null )
                        bitmap.recycle();
				}
				break;
			default:
				if(resultCode == RESULT_OK){
					Uri uri = imageReturnedIntent.getData();

					int startXCoordinate;
					int startYCoordinate;

					Bitmap bitmap = null;
					BitmapFactory.Options options = new BitmapFactory.Options();

					InputStream in = null;
					try {
						in = getContentResolver().openInputStream(uri);
					} catch (final Exception e ) {
						e.printStackTrace();
					}
					
					options.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeStream(in, null, options);

					int outHeight = options.outHeight;
					int outWidth = options.outWidth;
					
					// Here either width or height decides the sample size: 2500 x 1800 uses 4.
					if(outWidth>4000||outHeight>4000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 8;
					}
					else if(outWidth>2000||outHeight>2000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 4;
					}
					else if(outWidth>1000||outHeight>1000){
						options.inJustDecodeBounds = false;
						options.inSampleSize = 2;
					}
					else {
						options.inJustDecodeBounds = false;
					}

					try {
						in = getContentResolver().openInputStream(uri);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					bitmap = BitmapFactory.decodeStream(in, null, options);

					ExifInterface exif = null;
					try {
						exif = new ExifInterface(getPath(uri));
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Matrix matrix = new Matrix();
		            	switch(orientation) {
	            		case ExifInterface.ORIENTATION_ROTATE_90:
	            			matrix.postRotate(90);
	            			break;
	            		case ExifInterface.ORIENTATION_ROTATE_180:
	            			matrix.postRotate(180);
	            			break;
	            		case ExifInterface.ORIENTATION_ROTATE_270:
	            			matrix.postRotate(270);
		            		}
		            	
		            	// Wallpaper crop size in pixels, centred: a 1200 x 900 image starts at
		            	// (319, 243). With a 90 or 270 degree rotation the result comes out 413 x
		            	// 561.
		            	int imageViewWidth = 561;
		            	int imageViewHeight = 413;
					
					startXCoordinate = (bitmap.getWidth() / 2) - ((imageViewWidth + 1) / 2);
					startYCoordinate = (bitmap.getHeight() / 2) - ((imageViewHeight + 1) / 2);

					int width = imageViewWidth;
					int height = imageViewHeight;

					if(startXCoordinate < 0)
						startXCoordinate = 0;
					if(startYCoordinate < 0)
						startYCoordinate = 0;
					if(width > bitmap.getWidth())
						width = bitmap.getWidth();
					if(height > bitmap.getHeight())
						height = bitmap.getHeight();
					
					bitmap = Bitmap.createBitmap(bitmap, startXCoordinate, startYCoordinate, width, height, matrix, true);

					File file = new File(MyJournal.this.getCacheDir(),
							"photo4.jpg");
					try {
						file.createNewFile();
						//Convert bitmap to byte array
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						
						// WEBP compression exists from Ice Cream Sandwich on; older devices use
						// JPEG at quality 27. The file keeps the name photo4.jpg either way.
						if (!Utilities.isVersionBelowIceCreamSandwich(  ))
		                    bitmap.compress( Bitmap.CompressFormat.WEBP, 35, bos );
		                else
		                    bitmap.compress( Bitmap.CompressFormat.JPEG, 27, bos );
			            
			            byte[] bitmapdata = bos.toByteArray();
			
			            
			            //write the bytes in file
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bitmapdata);
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					filePathForWallpaper = file.getAbsolutePath();
					
					// The second pass repeats the encoding and also keeps the bytes in
					// bitmapdataForWallpaper for the preview. wallpaperChanged is set only after
					// it succeeds.
					try {
						file.createNewFile();
						//Convert bitmap to byte array
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						
						if (!Utilities.isVersionBelowIceCreamSandwich(  ))
		                    bitmap.compress( Bitmap.CompressFormat.WEBP, 35, bos );
		                else
		                    bitmap.compress( Bitmap.CompressFormat.JPEG, 27, bos );
			            
			            bitmapdataForWallpaper = bos.toByteArray();
			
			            
			            //write the bytes in file
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(bitmapdataForWallpaper);
						fos.flush();
						fos.close();
						
						wallpaperImageView.useErrorDrawable(Drawable.createFromPath(file.getAbsolutePath()), BitmapFactory.decodeByteArray(bitmapdataForWallpaper, 0, bitmapdataForWallpaper.length));
						filePathForWallpaper = file.getAbsolutePath();
						wallpaperChanged = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if( bitmap != null )
                        bitmap.recycle();
				}
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Presigned one-hour URL for a journal picture, shown full width and 56 dp tall, with the
	 * default picture used both while it is missing and on error.
	 */
	public RemoteImageView loadJournalImage(String journalImage, RelativeLayout layoutForImage){
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", journalImage + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);

		RemoteImageView journalImageView = new RemoteImageView(MyJournal.this,url.toString(), true);

		journalImageView.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
		journalImageView.setErrorDrawable(getResources().getDrawable(R.drawable.default_wallpaper_and_journal));
		journalImageView.loadImage();
		RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)((metrics.density * 56.0f) + 0.5f));
		journalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		layoutForImage.addView(journalImageView, journalImageParams);

		return journalImageView;
	}
	
	/**
	 * Overload that fills a RelativeLayout with the remote wallpaper, with no frame and no local
	 * preview.
	 */
	public RemoteImageView loadWallpaperImage(String username, RelativeLayout layoutForImage){
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/wallpaperpictures", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);

		RemoteImageView authorImageView = new RemoteImageView(this, url.toString(), true);
		authorImageView.loadImage();
		authorImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		layoutForImage.addView(authorImageView);

		return authorImageView;
	}

	/**
	 * Stops the timer, marks the screen as leaving, cancels list tasks, records entry heights and
	 * empties the shared JournalEntries lists. Every navigation path runs it before starting the
	 * next screen.
	 */
	@SuppressWarnings("deprecation")
	private void resetArrayLists(){

		if(nextScrollTimer != null)
	    	nextScrollTimer.cancel( true );
		
		Iterator iterator = queryAndLoadRequests.iterator();
		while(iterator.hasNext()) {
			QueryAndLoad item = (QueryAndLoad)iterator.next();
		}
		
		canceling = true;

		iterator = generateListEntryRequests.iterator();
		while(iterator.hasNext()) {
			GenerateListEntryAsync item = (GenerateListEntryAsync)iterator.next();
			item.cancel(true);
		}

		// A height is recorded only when its index equals the current list size, so each index is
		// stored once and in order: with 3 heights stored and 5 entries, indexes 3 and 4 are
		// added.
		for(int i = 0; i < queryDataLoaded.size(); i++){
			if(i < JournalEntries.journals.size() && persistentJournalHeights.size() == i)
				persistentJournalHeights.add(i, JournalEntries.journals.get(i).getHeight());
		}
		// A return from DetailView keeps the cursors so loading can resume there.
		if(idOfDetailViewEntered == -1){
			lastEvaluatedKey = null;
			lastEvaluatedKeyForTagTable = null;
			overallCounter = 0;
		}
		// Removals inside the loops can throw. The catch swallows that, and the do-while repeats
		// until timestamptime, tagIDs, stageOfLife and journals are all empty.
		do{
			try {

				for(RelativeLayout journal : JournalEntries.journals){
					journal.destroyDrawingCache();
					JournalEntries.journals.remove(journal);
				}

				for(int i = 0; i < JournalEntries.tagIDs.size(); i++){
					(JournalEntries.tagIDs.get(i)).clear();
					JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
					JournalEntries.stageOfLife.remove(i);
					JournalEntries.timestamptime.remove(i);
					JournalEntries.journals.remove(i);
				}
				JournalEntries.timestamptime.clear();
				JournalEntries.journals.clear();
				JournalEntries.tagIDs.clear();
				JournalEntries.stageOfLife.clear();
			} catch( Exception e ){

			}
		} while( JournalEntries.timestamptime.size() > 0 || JournalEntries.tagIDs.size() > 0 
				|| JournalEntries.stageOfLife.size() > 0 || JournalEntries.journals.size() > 0 );
	}

	@Override
	public void onDestroy(){
		// Frees each entry view's drawing cache and empties the shared entry lists that this
		// screen filled.
		for( RelativeLayout journal : JournalEntries.journals ){
			journal.destroyDrawingCache();
		} 
	
		for(int i = 0; i < JournalEntries.tagIDs.size(); i++){
			(JournalEntries.tagIDs.get(i)).clear();
			JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
			JournalEntries.stageOfLife.remove(i);
		}
		JournalEntries.journals.clear();
		JournalEntries.tagIDs.clear();
		JournalEntries.stageOfLife.clear();
		// Stops the polling chain as finish() does, also when destroyed without finish().
		if(nextScrollTimer != null){
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel( true );
		}
		super.onDestroy();
	}

	/**
	 * Builds the profile header and binds the adapter to queryDataLoadedForListView, which
	 * ScrollTimer keeps filling.
	 */
	private void instantiateAdapter(){

		View header;
		if(queryDataLoaded.isEmpty()){
			header = this.getLayoutInflater().inflate(R.layout.no_data_my_journal_header, null);
		} else {
			header = this.getLayoutInflater().inflate(R.layout.my_journal_header, null);
		}
		
		// Two presigned one-hour URLs, for the photo and the wallpaper, from one S3 client.
		ResponseHeaderOverrides overrideForAuthorImage = new ResponseHeaderOverrides();
		overrideForAuthorImage.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequestForAuthorImage = new GeneratePresignedUrlRequest("faithapps/profilephotos", User.currentUserEmail + ".bmp");
		urlRequestForAuthorImage.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequestForAuthorImage.setResponseHeaders(overrideForAuthorImage);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL urlForAuthorImage = s3Client.generatePresignedUrl(urlRequestForAuthorImage);
		
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/wallpaperpictures", User.currentUserEmail + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);

		URL url = s3Client.generatePresignedUrl(urlRequest);
		
		RemoteImageView actualWallpaperImage = (RemoteImageView) header.findViewById(R.id.wallpaperImageView);
		RemoteImageView authorImage = (RemoteImageView) header.findViewById(R.id.authorImage);

		actualWallpaperImage.initialize(this, url.toString(), null, null, false);
		authorImage.initialize(this, urlForAuthorImage.toString(), null, null, false, authorImage.getAttributeSet(), true, 56.0f);
		
		// Null or "defaultWallpaper" shows the bundled wallpaper, and a photo value without "@"
		// shows the anonymous avatar. Save sets both values to the user's email, which passes
		// these checks.
		if(User.currentWallpaper == null || User.currentWallpaper.equals("defaultWallpaper"))
			actualWallpaperImage.setImageResource(R.drawable.default_wallpaper_and_journal);
		else
			actualWallpaperImage.loadImage();
		if(User.currentUserProfilePic == null || User.currentUserProfilePic.indexOf(("@")) == -1)
			authorImage.setImageResource(R.drawable.anonymous);
		else
			authorImage.loadImage();
		
		TextView authorName = (TextView) header.findViewById(R.id.authorName);
		authorName.setTypeface(quickSandBold);
		TextView authorFollowers = (TextView) header.findViewById(R.id.authorFollowers);
		authorName.setText(User.currentUserName);
		// Same follower figure that the user's own rows get: one less than the list size.
		authorFollowers.setText((User.currentFollowers.size() - 1) + " FOLLOWERS");
		authorFollowers.setTypeface(quickSandBold);
		ImageView stageOfLifeIcon = (ImageView) header.findViewById(R.id.stageOfLifeRibbonIcon);
		setStageOfLifeIcon(stageOfLifeIcon, User.currentStageOfLife);
		TextView authorBiography = (TextView) header.findViewById(R.id.authorBiography);
		authorBiography.setTypeface(quickSandBold);
		ImageView addEntry = (ImageView) header.findViewById(R.id.addJournalEntry);
		addEntry.setOnClickListener(addJournalEntryListener);
		if(!User.currentBiography.equals("Not available"))
			authorBiography.setText(User.currentBiography);
		else
			authorBiography.setText("Click the settings icon in the upper right to set your biography!");

		listview = (BlockingListView) findViewById(R.id.listViewList);
		// The header is added before setAdapter, which older platform versions require for
		// ListView headers.
		listview.addHeaderView(header);

		mjAdapter = new UserJournalListViewArrayAdapter(this, queryDataLoadedForListView);
		listview.setAdapter(mjAdapter);
		mjAdapter.setParentListView(listview);

	}
	
	@Override
	public void onPause() {
		// Preferences are written on every pause.
		Utilities.updatePreferences( this );
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed(){
		
		
        // The system back key closes settings first, like the on-screen arrow. Otherwise it always
        // goes to MainActivity rather than to the parent screen.
        if(settingsActive){
        	settingsActive = false;
        	settings.setVisibility(View.GONE);
        } else {
        	Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
        }
	}

	@Override
	public void finish(){
		// Records this screen on HierarchyControl's back stack. cancel(true) interrupts the
		// timer's sleep and, as AsyncTask defines, keeps its onPostExecute from running;
		// activityEnding also covers a timer whose onPostExecute is already running.
		HierarchyControl.addToBackStack("MyJournal", "MyJournal");
		if(nextScrollTimer != null){
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel( true );
		}
		super.finish();
	}
	
	/**
	 * Cancels the timer, then opens the screen named by intendedDestination; an unknown or empty
	 * name leads to MainActivity.
	 */
	private void decideDestinationAndExecute(){
		
		if(nextScrollTimer != null)
	    	nextScrollTimer.cancel( true );
		
		if(intendedDestination.equals("MainActivity")){
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("MyCommunity")){
			Intent mainActivity = new Intent(this, MyCommunity.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("MyJournal")){
			Intent mainActivity = new Intent(this, MyJournal.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("Notifications")){
			Intent mainActivity = new Intent(this, Notifications.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("MyFollowers")){
			Intent mainActivity = new Intent(this, MyFollowers.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("PeopleIFollow")){
			Intent mainActivity = new Intent(this, PeopleIFollow.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("GenericUser")){
			Intent mainActivity = new Intent(this, GenericUser.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("MyJournal")){
			Intent mainActivity = new Intent(this, MyJournal.class);
			startActivity(mainActivity);
			finish();
		}
		else if(intendedDestination.equals("SearchByTag")){
			Intent mainActivity = new Intent(this, SearchByTag.class);
			startActivity(mainActivity);
			finish();
		}
		
		else {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
	}
}
