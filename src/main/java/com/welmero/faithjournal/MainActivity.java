/*
 * Drives the main list screen: journal entries are paged out of DynamoDB in background tasks,
 * given their authors' profile fields and current counts, and handed to a list adapter as the user
 * scrolls. A QueryAndLoad task picks its source from the static filters. With a stage filter it
 * reads the stage-of-life table, with a tag it reads the tag table, and otherwise it walks the
 * day-partitioned JournalEntries table. New rows go into queryDataLoaded. A self-restarting
 * ScrollTimer task polls the list, copies new rows into the adapter's list, asks the adapter to
 * fill rows the user rests on, and starts the next QueryAndLoad near the end of the list. Static
 * pagination keys and persistentQueryDataLoaded outlive the activity, so a return from the detail
 * view can rebuild the list and resume paging.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welmero.faithjournal.utils.Interstitial;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Fields mix per-instance list state with statics that survive re-creation of the activity. The
 * statics are cleared by resetStatics, by resetArrayLists when no detail view is pending, by
 * onCreate's fresh-load branch, or by QueryAndLoad when it starts with an empty list.
 */
public class MainActivity extends Activity {

	private Context thisInstance = null;
	/**
	 * Installed version string read by oldVersion. oldVersion may append ".0" to it, and that
	 * change stays for later checks.
	 */
	private String thisVersion = "1.9";
	/**
	 * Gray overlay behind the stage-of-life picker banner. Both start hidden,
	 * filterByStageOfLifeListener shows them, and a tap on the overlay hides them again.
	 */
	LinearLayout bannerGrayBackground = null;
	private LinearLayout banner = null;
	/**
	 * Title-bar icon for the current stage filter, restyled by setStageOfLifeIcon and by each
	 * stage listener.
	 */
	private ImageView filterByStageOfLifeIcon;
	private String intendedDestination = "";
	private ArrayList<RelativeLayout> adViewShells = new ArrayList<RelativeLayout>();
	Typeface karla, quickSand, quickSandBold;
	DisplayMetrics metrics;
	/**
	 * Public status strings that other code can read. Nothing in the list flow reads them back.
	 */
	public static String rMessage = "notNull", lMessage = "notNull";
	public static String expirationDateMessage = "notNull",
			expirationDateMessage2 = "notNull",
			expirationDateMessage3 = "notNull",
			expirationDateMessage4 = "notNull";
	public static String exceptionTextMessage = "notNull";
	/**
	 * Number of days back from today for the next time-ordered request: 0 is today's partition. It
	 * grows by one each time a day's partition runs out. onCreate recomputes it from the last
	 * loaded entry when returning from the detail view.
	 */
	private long totalCounter = 0;
	private int oldScrollViewHeight = 0;
	/**
	 * Usernames appended by retrieveMultipleItemsBatchGet, one per profile returned, so the same
	 * author can appear more than once.
	 */
	private ArrayList<String> authorsLoaded = new ArrayList<String>();
	ArrayList<Map<String, AttributeValue>> testMap = new ArrayList<Map<String, AttributeValue>>();

	/**
	 * When set, the next ScrollTimer round clears MyCommunity's flag and tag, resets the lists,
	 * and opens either DetailView or a fresh copy of this screen.
	 */
	public static boolean needToResetArrays = false;
	public static String exitDestination = "";
	/**
	 * One client manager per process, created by the first onCreate and reused by later instances.
	 */
	public static AmazonClientManager clientManager = null;
	/**
	 * Replaced on every onCreate with a new string ("A1", "A2", …). Each QueryAndLoad keeps the
	 * value current when it was built and compares it by reference. A task started by an earlier
	 * instance therefore fails those checks and does not add to the filtered lists.
	 */
	public static String instanceId = "A";
	private static int instanceIdInt = 0;

	/**
	 * List position of the entry opened in the detail view, or -1 for none. A value other than -1
	 * at onCreate restores the list from persistentQueryDataLoaded, scrolls to that position, and
	 * then resets it to -1.
	 */
	public static int idOfDetailViewEntered = -1;
	private LinearLayout getActiveInFaithJournal = null;
	/**
	 * Tag that filters the list; the literal "none" means no tag filter. onCreate uses it to show
	 * or hide the tag row, and QueryAndLoad uses it to choose the tag table.
	 */
	public static String tagForFiltering = "none";
	/**
	 * Empty means no stage filter. Otherwise it holds one of the literals set by the stage
	 * listeners; it selects the stage-of-life table in QueryAndLoad and forms the front of its
	 * hash key.
	 */
	private static String stageOfLifeFilter = "";
	// ------------ Pagination :

	// One main pagination token

	private static Map<String, AttributeValue> lastEvaluatedKey = null;

	// Two sub pagination tokens
	private static Map<String, AttributeValue> lastEvaluatedKeyForTagTable = null;
	private static Map<String, AttributeValue> lastEvaluatedKeyForStageOfLifeTable = null;
	private static long overallCounter = 0;

	/**
	 * Current polling task. Each round's onPostExecute replaces it with a new one unless
	 * activityEnding is set.
	 */
	ScrollTimer nextScrollTimer;

	private static long persistentCounter = 0;

	/**
	 * Entries kept across activity instances. resetArrayLists copies in the loaded entries up to
	 * the end of the detail entry's block of ten. onCreate copies them back when returning from
	 * the detail view.
	 */
	private static ArrayList<Map<String, AttributeValue>> persistentQueryDataLoaded = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Heights of the JournalEntries row views, recorded by resetArrayLists one index at a time.
	 */
	private static ArrayList<Integer> persistentJournalHeights = new ArrayList<Integer>();

	// ------------ Paging :

	// Thread management :

	private ArrayList<QueryAndLoad> queryAndLoadRequests = new ArrayList<QueryAndLoad>();

	// Array to hold the entries :
	private ArrayList<Map<String, AttributeValue>> queryDataLoaded = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Backing list of the adapter. ScrollTimer appends rows from queryDataLoaded that it does not
	 * yet hold. Ad placeholder rows can also sit here; onPostExecute leaves them out of its count.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue>>();

	private ArrayList<GenerateListEntryAsync> generateListEntryRequests = new ArrayList<GenerateListEntryAsync>();

	private int journalBatchCounter = 0;
	private int journalListSizeObjective = 10;

	/**
	 * Set by instantiateAdapter. It stays null until the first QueryAndLoad finishes or a
	 * detail-view return rebuilds the list, so the timer checks it before each use.
	 */
	private BlockingListView listview = null;
	private ListViewArrayAdapter adapter = null;

	private boolean mayBeTriggered = false, mayBeTriggeredForGoingUpwards = false, goingUpwards = false;
	private boolean idOfDetailViewHasBeenReached = false;

	private boolean returningFromDetailView = false;

	private boolean firstScroll = true;

	private int sumOfY = 0;
	private int persistentQueryAndLoadStartPoint = 0;
	private int listViewLinearLayoutHeightBeforeDetailViewIdAdded = 0;

	int queryDataLoadedSize = queryDataLoaded.size();

	/**
	 * Set by the navigation handlers and by resetArrayLists before this screen is left;
	 * QueryAndLoad.onPostExecute checks it.
	 */
	private boolean canceling = false;
	/**
	 * Set when the time-ordered walk reaches day 16125 or lower, or when a filtered table yields
	 * nothing new with no tokens left. It stops time queries and prefetching, removes the footer,
	 * and allows the empty-state text to show.
	 */
	private boolean noMoreQueries = false;

	/**
	 * Limits the no-internet dialog to one showing per activity instance.
	 */
	private boolean offlineDecisionMade = false;

	/**
	 * Shared by all instances: incremented in onPreExecute and decremented in onPostExecute of
	 * QueryAndLoad.
	 */
	static int howManyQueryAndLoadInstancesRunning = 0;

	// ------------ Destination :

	private String destination = "none";

	private ArrayList<Integer> visibleJournals = new ArrayList<Integer>();
	boolean adViewJustAdded = false;

	/**
	 * First visible list position seen at the previous poll; the timer compares against it to tell
	 * whether the list has stopped moving.
	 */
	private int firstVisibleIndex = 0;
	/**
	 * True once the rows at the current resting position have been populated, so they are
	 * populated once per stop. It clears when the first visible position changes.
	 */
	private boolean alreadyPublished = false;
	/**
	 * Consecutive polls with an unchanged first visible position. When it reaches 5, the next
	 * unchanged poll populates the rows: about six 50 ms polls, or 300 ms of rest. The count
	 * carries over from one round to the next.
	 */
	int howLongOnSameSlide = 0, listViewOriginalHeight = 0;

	boolean noData = false;

	int destinationPosition = -1;
	/**
	 * Timestampdate strings of every fetched item, joined as text; exceptionTextListener shows it
	 * in the exception text view.
	 */
	String counterTracking = "";

	/**
	 * Progress footer added the first time new rows are shown and removed once noMoreQueries is
	 * set.
	 */
	View footer = null;

	public static boolean shouldRecreate = false;

	int moPubPosition = -1, moPubOffset = 0;

	FrameLayout.LayoutParams adViewParams = null;
	Drawable errorImageForAuthor;



	/**
	 * Fetches an image and decodes it as RGB_565, which takes two bytes per pixel instead of four.
	 * Any throwable, including running out of memory while decoding, sleeps one second and tries
	 * again, for at most 10 attempts: timesTried runs 1 to 10 and the 11th pass returns null. Low
	 * memory returns null at once without a retry.
	 */
	protected Bitmap downloadImage(String url) {

		int DEFAULT_RETRY_HANDLER_SLEEP_TIME = 1000;

		int MAX_RETRIES = 10;
		int timesTried = 1;

		// Retries the download after a failure, up to MAX_RETRIES times.
		while (true) {
			// Checked on every pass, so a retry after memory has been freed can still go ahead.
			boolean enoughMemoryLeft = MemoryHelper.isEnoughMemoryLeft();
			try {
				if (enoughMemoryLeft && timesTried <= MAX_RETRIES) {
					byte[] imageData = retrieveImageData(url);
					Log.i("imageDataSize", "" + imageData.length);
					if (imageData != null) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						// inPurgeable lets the platform reclaim the decoded pixels under memory
						// pressure on older releases.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						return BitmapFactory.decodeByteArray(imageData, 0,
								imageData.length, options);
					}
					Log.i("imageData", "imageDataWasNull");
				}
				return null;
			} catch (Throwable e) {
				e.printStackTrace();
				SystemClock.sleep(DEFAULT_RETRY_HANDLER_SLEEP_TIME);
				timesTried++;
			}
		}
	}

	/**
	 * Reads the whole HTTP response body into memory. With a known Content-Length it fills an
	 * array of exactly that size. Otherwise, when the length is -1 or 0, it copies 200000-byte
	 * chunks into a growing buffer until the stream ends.
	 */
	protected byte[] retrieveImageData(String imageUrl) throws IOException {

		URL url = new URL(imageUrl);

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		int fileSize = connection.getContentLength();

		int defaultBufferSize = 200000;

		BufferedInputStream istream = new BufferedInputStream(
				connection.getInputStream());

		byte[] imageData = null;
		try {
			if (fileSize > 0) {
				imageData = new byte[fileSize];

				int bytesRead = 0;
				int offset = 0;

				// read may return fewer bytes than asked, hence the loop. For example, a 5000-byte
				// body read as 4096 and then 904 bytes ends with offset 5000 and leaves the loop.
				while (bytesRead != -1 && offset < fileSize) {
					bytesRead = istream.read(imageData, offset, fileSize
							- offset);
					offset += bytesRead;
				}

			} else {
				int bytesRead = 0;
				ByteArrayOutputStream buf = new ByteArrayOutputStream(
						defaultBufferSize);
				byte[] buffer = new byte[defaultBufferSize];

				// Keeps reading until read returns -1; a zero-length read just loops again.
				while (bytesRead != -1) {
					bytesRead = istream.read(buffer, 0, defaultBufferSize);

					if (bytesRead > 0) {
						buf.write(buffer, 0, bytesRead);
					}
				}
				imageData = buf.toByteArray();
			}
		} finally {

			// Failures while closing are ignored so the bytes already read are still returned.
			try {
				istream.close();
				connection.disconnect();
			} catch (Exception e) {

			}
		}

		return imageData;
	}
	

	private void updateVersion() {

		Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put("promoPlace", new AttributeValue().withS("faithJournalVersion"));
		key.put("versionNumber", new AttributeValue().withS("1.0.0"));

		PutItemRequest putItemRequest = new PutItemRequest()
				.withTableName("AppPromotions").withItem(key);

		clientManager.ddb().putItemAsync(putItemRequest);
	}

	/**
	 * Blocks on the asynchronous GetItem for the faithJournalVersion record in AppPromotions and
	 * returns its versionNumber string. Any failure, including a missing item or attribute, falls
	 * back to thisVersion, which oldVersion then finds not newer.
	 */
	private String checkVersion() {

		String currentAvailableVersion;

		Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		key.put("promoPlace", new AttributeValue()
				.withS("faithJournalVersion"));

		// Create get item request.
		GetItemRequest getItemRequest = new GetItemRequest()
				.withTableName("AppPromotions").withKey(key);

		// Get item. Key of item is passed inside getItemRequest.
		Future<GetItemResult> result = clientManager.ddb().getItemAsync(
				getItemRequest);

		try {
			final GetItemResult realtimeResult = result.get();
			currentAvailableVersion = realtimeResult.getItem()
					.get("versionNumber").getS();
		} catch (Exception e) {
			e.printStackTrace();
			currentAvailableVersion = thisVersion;
		}

		return currentAvailableVersion;
	}

	/**
	 * Maps the static filter to its icon. No filter shows the circle at 24 dp with 2 dp and 3 dp
	 * margins. Each stage uses 30 dp, and any value not matched falls to the empty-nester icon.
	 * Sizes turn dp into px by density and add 0.5 to round: at density 2.0, 24 dp gives 48 px.
	 */
	private void setStageOfLifeIcon() {

		if (stageOfLifeFilter == "") {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_circle);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (24 * metrics.density + 0.5f), (int) (24
							* metrics.density + 0.5f));
			stageOfLifeIconParams.topMargin = (int) (2 * metrics.density + 0.5f);
			stageOfLifeIconParams.bottomMargin = (int) (3 * metrics.density + 0.5f);
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);

		} else if (stageOfLifeFilter == "TEEN") {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_teen);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);

		} else if (stageOfLifeFilter == "SINGLE") {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_single);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);

		} else if (stageOfLifeFilter == "MARRIED") {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_married);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);

		} else if (stageOfLifeFilter == "MARRIED WITH KIDS") {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_married_with_kids);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);

		} else {
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_empty_nester);

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		}

	}

	/**
	 * True only when an active network exists and reports itself connected; the timer uses it for
	 * the offline dialog.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Stops the polling loop before finishing. activityEnding keeps the timer's last onPostExecute
	 * from showing the offline dialog or starting another round. MainActivity is also added to
	 * HierarchyControl's back stack.
	 */
	@Override
	public void finish() {
		if (idOfDetailViewEntered == -1) {
		}
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		HierarchyControl.addToBackStack("MainActivity", "MainActivity");
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Reports a view of this screen to the analytics tracker each time the activity becomes
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Tracker t = ((App) getApplication())
				.getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName("Main List View");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Only a departure through tagButton drops the stored list and detail position here, so the
	 * restarted screen loads the new tag from nothing.
	 */
	@Override
	public void onStop() {

		if (destination == "filterByTag") {
			canceling = true;
			idOfDetailViewEntered = -1;
			persistentQueryDataLoaded.clear();
			resetArrayLists();
		}
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		// Polling starts at once. Until the list exists its rounds skip all list work but still
		// run the offline check and restart themselves.
		nextScrollTimer = new ScrollTimer();
		// Since Honeycomb, execute() runs tasks one at a time on a serial executor. The thread
		// pool keeps the endless timer from holding up QueryAndLoad.
		if (!Utilities.isVersionBelowHoneyComb()) {
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			nextScrollTimer.execute(0);
		}

		// Created only on the first onCreate of the process. The ddb() call that follows sets up
		// the database client early for the queries to come.
		if (clientManager == null) {
			clientManager = new AmazonClientManager(getSharedPreferences(
					"com.welmero.faithjournal.AWSDemo", Context.MODE_PRIVATE));
		}
		clientManager.ddb();

		setContentView(R.layout.activity_main);

		if (!User.userIsLoggedIn) {
			Utilities.persistentLogIn(MainActivity.this);
		}

		// A new identity per instance. Tasks built by an earlier instance keep the old string and
		// fail the reference checks in QueryAndLoad.
		instanceIdInt++;
		instanceId = "A" + instanceIdInt;
		thisInstance = this;

		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(),
				"fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(),
				"fonts/quicksand_bold.ttf");

		metrics = getResources().getDisplayMetrics();

		if (!Utilities.isVersionBelowHoneyComb()) {
		}

		// Picker banner and its overlay start hidden until the stage icon is tapped.
		bannerGrayBackground = (LinearLayout) findViewById(R.id.stageOfLifeBannerBackgroundLinearLayout);
		bannerGrayBackground.setVisibility(View.GONE);
		bannerGrayBackground.setOnClickListener(bannerGrayBackgroundButton);
		banner = (LinearLayout) findViewById(R.id.banner);
		banner.setVisibility(View.GONE);

		TextView titleBar = (TextView) findViewById(R.id.screenTitle);
		titleBar.setTypeface(quickSand);

		// With a tag filter, the tag row is shown with an exit icon and the title shadow moves
		// down to 92 dp to sit below it. Without one the shadow stays at 50 dp.
		if (tagForFiltering != "none") {
			RelativeLayout tagDisplay = (RelativeLayout) findViewById(R.id.tagDisplay);
			tagDisplay.setVisibility(View.VISIBLE);

			TextView tagName = (TextView) findViewById(R.id.tagName);
			tagName.setText("#" + tagForFiltering);
			tagName.setTypeface(quickSand);

			ImageView exitIcon = (ImageView) findViewById(R.id.tagExitIcon);
			exitIcon.setOnClickListener(clearTagButton);

			ImageView shadow = (ImageView) findViewById(R.id.titleBarShadow);
			FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadow
					.getLayoutParams();
			shadowParams.topMargin = (int) (92 * metrics.density + 0.5f);

		} else {
			RelativeLayout tagDisplay = (RelativeLayout) findViewById(R.id.tagDisplay);
			tagDisplay.setVisibility(View.GONE);
			ImageView shadow = (ImageView) findViewById(R.id.titleBarShadow);
			FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadow
					.getLayoutParams();
			shadowParams.topMargin = (int) (50 * metrics.density + 0.5f);
		}

		filterByStageOfLifeIcon = (ImageView) findViewById(R.id.stageOfLifeSelection);

		filterByStageOfLifeIcon.setOnClickListener(filterByStageOfLifeListener);
		// Called after metrics is set, since the icon sizes depend on screen density.
		setStageOfLifeIcon();

		RelativeLayout all = (RelativeLayout) findViewById(R.id.stageOfLifeAll);
		all.setOnClickListener(allListener);
		RelativeLayout teen = (RelativeLayout) findViewById(R.id.stageOfLifeTeen);
		teen.setOnClickListener(teenListener);
		RelativeLayout single = (RelativeLayout) findViewById(R.id.stageOfLifeSingle);
		single.setOnClickListener(singleListener);
		RelativeLayout married = (RelativeLayout) findViewById(R.id.stageOfLifeMarried);
		married.setOnClickListener(marriedListener);
		RelativeLayout marriedWithKids = (RelativeLayout) findViewById(R.id.stageOfLifeMarriedWithKids);
		marriedWithKids.setOnClickListener(marriedWithKidsListener);
		RelativeLayout emptyNester = (RelativeLayout) findViewById(R.id.stageOfLifeEmptyNester);
		emptyNester.setOnClickListener(emptyNesterListener);

		ImageView filterByTagIcon = (ImageView) findViewById(R.id.tagFilterSelection);
		filterByTagIcon.setOnClickListener(filterByTagButton);
		;
		emptyNester.setOnClickListener(emptyNesterListener);

		TextView allText = (TextView) findViewById(R.id.stageOfLifeAllText);
		TextView teenText = (TextView) findViewById(R.id.stageOfLifeTeenText);
		TextView singleText = (TextView) findViewById(R.id.stageOfLifeSingleText);
		TextView marriedText = (TextView) findViewById(R.id.stageOfLifeMarriedText);
		TextView marriedWithKidsText = (TextView) findViewById(R.id.stageOfLifeMarriedWithKidsText);
		TextView emptyNesterText = (TextView) findViewById(R.id.stageOfLifeEmptyNesterText);

		allText.setTypeface(quickSandBold);
		teenText.setTypeface(quickSandBold);
		singleText.setTypeface(quickSandBold);
		marriedText.setTypeface(quickSandBold);
		marriedWithKidsText.setTypeface(quickSandBold);
		emptyNesterText.setTypeface(quickSandBold);

		TextView exceptionText = (TextView) findViewById(R.id.exceptionText);
		exceptionText.setVisibility(View.GONE);

		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setImageResource(R.drawable.menu_list_view_active);

		// ---------------------------------------------
		// Put red line on list view :
		// ---------------------------------------------

		RelativeLayout menuListViewLayout = (RelativeLayout) findViewById(R.id.menuListViewLayout);

		ImageView redLine = new ImageView(this);
		redLine.setImageResource(R.drawable.menu_red_line);
		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		menuListViewLayout.addView(redLine, redLineParams);

		// ---------------------------------------------
		// End put red line on list view :
		// ---------------------------------------------

		ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);

		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);

		ImageView myNotifications = (ImageView) findViewById(R.id.menuNotifications);
		myNotifications.setOnClickListener(notificationsButton);

		// populate query data

		if (idOfDetailViewEntered != -1) {

			returningFromDetailView = true;

			for (int i = 0; i < persistentQueryDataLoaded.size(); i++) {
				queryDataLoaded.add(i, persistentQueryDataLoaded.get(i));
			}

			// instantiateAdapter clears queryDataLoadedForListView, so the rows are copied in only
			// after it runs; entries already present are not added twice.
			instantiateAdapter();

			if (adapter != null) {
				for (int i = 0; i < queryDataLoaded.size(); i++) {
					if (queryDataLoadedForListView.indexOf(queryDataLoaded
							.get(i)) == -1) {
						queryDataLoadedForListView.add(queryDataLoaded.get(i));
					}
				}
				adapter.notifyDataSetChanged();
			}

			adapter.notifyDataSetChanged();
			// The spinner is hidden because the restored rows are shown at once.
			ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
			progress.setVisibility(View.GONE);

			if (listview != null) {

				FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) listview
						.getLayoutParams();
				listViewParams.bottomMargin = (int) (55 * metrics.density + 0.5f);

			}

			listview.setSelection(idOfDetailViewEntered);

			idOfDetailViewEntered = -1;

			// Rebuilds a start key from the last loaded entry. It takes the first hash attribute
			// the entry carries (timestampdate, else stageAndTag, else tag) plus timestamptime as
			// range key, and stores it as the main page token.
			HashMap<String, AttributeValue> reconstructedKey = new HashMap<String, AttributeValue>();

			if (queryDataLoaded.get(queryDataLoaded.size() - 1).get(
					"timestampdate") != null) {
				reconstructedKey.put("timestampdate", queryDataLoaded.get(
						queryDataLoaded.size() - 1)
						.get("timestampdate"));
			} else if (queryDataLoaded.get(queryDataLoaded.size() - 1).get(
					"stageAndTag") != null) {
				reconstructedKey.put("stageAndTag", queryDataLoaded.get(
						queryDataLoaded.size() - 1)
						.get("stageAndTag"));
			} else if (queryDataLoaded.get(queryDataLoaded.size() - 1).get("tag") != null) {
				reconstructedKey.put("tag", queryDataLoaded.get(
						queryDataLoaded.size() - 1)
						.get("tag"));
			}

			reconstructedKey.put("timestamptime", queryDataLoaded.get(
					queryDataLoaded.size() - 1).get("timestamptime"));

			lastEvaluatedKey = reconstructedKey;

			if (lastEvaluatedKey.get("timestampdate") != null) {

				long timePostedInLongFormat = 0;

				// Reads the numeric string digit by digit; "123" gives 1·100 + 2·10 + 3 = 123.
				for (int i = 0; i < lastEvaluatedKey.get("timestampdate")
						.getN().length(); i++) {
					long digit = lastEvaluatedKey.get("timestampdate").getN()
							.charAt(i) - '0';
					timePostedInLongFormat += digit
							* (long) Math.pow(10,
									lastEvaluatedKey.get("timestampdate")
											.getN().length()
											- 1 - i);
				}

				// Turns the entry's day number back into an offset from today. With today at day
				// D, (now − t days) / day = D − t, so an entry posted 3 days ago gives
				// totalCounter 3 and the time walk resumes in that day's partition.
				totalCounter = (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * timePostedInLongFormat)) / DateUtils.DAY_IN_MILLIS;
			}

		} else {

			// Get queryDataLoaded ready :

			overallCounter = 0;
			persistentQueryDataLoaded.clear();
			lastEvaluatedKey = null;
			lastEvaluatedKeyForTagTable = null;
			lastEvaluatedKeyForStageOfLifeTable = null;

			queryAndLoadRequests.add(new QueryAndLoad());

			if (!Utilities.isVersionBelowHoneyComb()) {
				queryAndLoadRequests.get(queryAndLoadRequests.size() - 1)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				queryAndLoadRequests.get(queryAndLoadRequests.size() - 1)
						.execute(0);
			}
		}

		// Blocks until the version lookup returns.
		String availableVersion = checkVersion();

		// The dialog appears when the remote string is not "None" and is newer by oldVersion, and
		// only once per process because updateDecisionMade is static. Its button opens the store
		// listing.
		if (!availableVersion.equals("None")
				&& oldVersion(availableVersion) && !updateDecisionMade) {
			CustomDialogClass cdd = new CustomDialogClass(MainActivity.this);
			cdd.show();
			cdd.setMessageText("A new version of BiblePath is available!  Please download version "
					+ availableVersion + " by clicking the \"Download\" button.");
			TextView okButton = (TextView) cdd.findViewById(R.id.dialogOK);
			okButton.setText("Download");
			okButton.setOnClickListener(checkVersionButton);
			updateDecisionMade = true;
		}

		 // Empty-state text starts hidden; ScrollTimer shows it once no more queries remain and
		 // the list is still empty.
		 TextView getActiveInFaithJournal = (TextView)
		 findViewById(R.id.getActiveInFaithJournal);
		 getActiveInFaithJournal.setVisibility(View.GONE);

		// Shows a full-screen ad when the Interstitial helper reports one ready.
		Interstitial mInterstitial = new Interstitial(MainActivity.this);
		if (mInterstitial.isAvalilableToDisplay()) {
			mInterstitial.displayInterstitial();
		}
	}
	

	/**
	 * Compares versions by dropping the dots and reading the remaining digits as one decimal
	 * number. When the remote string is longer, ".0" is first appended to thisVersion. For "1.9"
	 * against "2.0.1", that gives 190 against 201, so the result is true. Equal numbers return
	 * false.
	 */
	private boolean oldVersion(String availableVersion) {

		boolean thisIsAnOldVersion = false;
		String convertedAvailableVersion = "", convertedThisVersion = "";

		if (availableVersion.length() > thisVersion.length()) {
			thisVersion = thisVersion + ".0";
		}

		for (int i = 0; i < availableVersion.length(); i++) {
			if (availableVersion.charAt(i) != '.') {
				convertedAvailableVersion += availableVersion.charAt(i);
			}
		}

		for (int i = 0; i < thisVersion.length(); i++) {
			if (thisVersion.charAt(i) != '.') {
				convertedThisVersion += thisVersion.charAt(i);
			}
		}

		long availableVersionNumber = 0;

		for (int i = 0; i < convertedAvailableVersion.length(); i++) {
			availableVersionNumber += (convertedAvailableVersion.charAt(i) - '0')
					* (long) Math.pow(10, convertedAvailableVersion.length()
							- 1 - i);
		}

		long thisVersionNumber = 0;

		for (int i = 0; i < convertedThisVersion.length(); i++) {
			thisVersionNumber += (convertedThisVersion
					.charAt(i) - '0')
					* (long) Math.pow(10,
							convertedThisVersion.length() - 1 - i);
		}

		if (availableVersionNumber > thisVersionNumber) {
			return true;
		}

		return thisIsAnOldVersion;

	}

	/**
	 * Collects up to limit entries from the day-partitioned JournalEntries table, newest first,
	 * resuming from lastEvaluatedKey and totalCounter, and merges author profile fields into them.
	 * Entries without an author are dropped after the walk, so fewer than limit can come back. Any
	 * exception returns what was gathered so far.
	 */
	private List<Map<String, AttributeValue>> queryJournalEntriesByTime(
			int limit) {

		Condition hashKeyCondition;
		Map<String, Condition> keyConditions;

		QueryRequest queryRequest;

		QueryResult realTimeResult = null;

		Future<QueryResult> result;
		Map<String, AttributeValue> item;

		ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

		int failsafe = 0;

		try {

			long dayHashKey;

			// Walks back one day partition at a time, newest first, until limit items are
			// collected, the day reaches 16125 or lower, a request fails, or 200 requests have
			// been made. Each request asks only for the items still missing.
			do {

				// Day number totalCounter days before today, used as the partition key; with
				// totalCounter 0 it is today's partition.
				dayHashKey = (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * totalCounter)) / DateUtils.DAY_IN_MILLIS;

				hashKeyCondition = new Condition()
						.withComparisonOperator(ComparisonOperator.EQ.toString())
						.withAttributeValueList(
								new AttributeValue().withN(""
										+ dayHashKey));

				keyConditions = new HashMap<String, Condition>();
				keyConditions.put("timestampdate", hashKeyCondition);

				// Each request asks only for the items still missing: with limit 10 and 7
				// collected, the next page asks for 3. The start key resumes inside the day
				// partition where the last page stopped, and newest items come first.
				queryRequest = new QueryRequest()
						.withTableName("JournalEntries")
						.withKeyConditions(keyConditions)
						.withAttributesToGet(
								Arrays.asList("timestampdate", "timestamptime",
										"author", "tagIDs", "entry",
										"encouragements", "prayers",
										"numberOfEncouragements",
										"numberOfPrayers", "ebenezerStone",
										"private", "filePath"))
						.withLimit(limit - realTimeResultGetItems.size())
						.withExclusiveStartKey(lastEvaluatedKey)
						.withScanIndexForward(false);

				result = clientManager.ddb().queryAsync(queryRequest);
				try {
					// A failed request ends the walk and leaves totalCounter and the page token as
					// they were, so the next call retries the same page.
					realTimeResult = result.get();
				} catch (Exception e) {
					break;
				}

				try {

					// A null LastEvaluatedKey means this day's partition is used up, so the next
					// request moves one day back. Otherwise the same day continues from the
					// returned key.
					if (realTimeResult.getLastEvaluatedKey() == null) {
						totalCounter = totalCounter + 1;
					}
					
					lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();

					for (final Iterator iterator = realTimeResult.getItems()
							.iterator(); iterator.hasNext();) {
						item = (Map) iterator.next();
						// An item equal to one already collected is moved to the end instead of
						// added twice, so an overlapping page cannot duplicate rows.
						if (realTimeResultGetItems.indexOf(item) != -1) {
							realTimeResultGetItems.remove(realTimeResultGetItems
									.indexOf(item));
							realTimeResultGetItems.add(item);
						} else {
							realTimeResultGetItems.add(item);
						}

						counterTracking = counterTracking
								+ item.get("timestampdate").getN();
					}
				} catch (Exception e) {
				}
				failsafe++;

				// The walk stops at this day; after it, QueryAndLoad makes no more time queries.
				if (dayHashKey <= 16125) {
					noMoreQueries = true;
				}

			} while (realTimeResultGetItems.size() < limit
					&& dayHashKey > 16125 && failsafe < 200);

			ArrayList<String> authorArray = new ArrayList<String>();

			// One pass drops authorless entries and gathers author names for the profile lookup.
			for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
					.hasNext();) {
				item = (Map) iterator.next();
				if (item.get("author") != null) {
					authorArray.add(item.get("author").getS());
				} else {
					iterator.remove();
				}
			}

			// The batch lookup is skipped when no entry has an author, since it would send an
			// empty key list.
			if (authorArray.size() > 0) {
				realTimeResultGetItems = retrieveMultipleItemsBatchGet(
						authorArray, realTimeResultGetItems);
			}

			for (int i = 0; i < realTimeResultGetItems.size(); i++) {
				counterTracking = counterTracking
						+ realTimeResultGetItems.get(i).get("timestampdate")
								.getN();
			}
			
			return realTimeResultGetItems;
			
		} catch (Exception e) {

		}

		return realTimeResultGetItems;

	}

	private List<Map<String, AttributeValue>> queryJournalEntriesTable(
			long dayHashKey, String tableName,
			String forumName, String threadSubject, int limit) {

		Condition hashKeyCondition;
		Map<String, Condition> keyConditions;

		QueryResult realTimeResult = null;

		Future<QueryResult> result;

		hashKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(
						new AttributeValue().withN("" + dayHashKey));

		keyConditions = new HashMap<String, Condition>();
		keyConditions.put("timestampdate", hashKeyCondition);

		QueryRequest queryRequest = new QueryRequest()
				.withTableName("JournalEntries")
				.withKeyConditions(keyConditions)
				.withAttributesToGet(
						Arrays.asList("timestampdate", "timestamptime",
								"author", "tagIDs", "entry", "encouragements",
								"prayers", "numberOfEncouragements",
								"numberOfPrayers", "ebenezerStone", "private",
								"filePath")).withLimit(limit)
				.withExclusiveStartKey(lastEvaluatedKey)
				.withScanIndexForward(false);

		result = clientManager.ddb().queryAsync(queryRequest);
		try {
			realTimeResult = result.get();
		} catch (Exception e) {
		}

		ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

		try {
			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();

			for (final Iterator iterator = realTimeResult.getItems().iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				realTimeResultGetItems.add(item);
			}
		} catch (NullPointerException e) {
			lastEvaluatedKey = null;
		}

		long counter = overallCounter + 1, dayHashKeyForSubQuery;

		while (realTimeResultGetItems.size() < limit
				&& realTimeResultGetItems.size() != 0
				&& lastEvaluatedKey == null && !noMoreQueries) {

			// Get dayHashKey to start one day earlier (the
			// first query
			// may have returned a null result set.
			// Use timestampdate. Key of table is timestampdate (hash) and
			// timestamptime (range).

			dayHashKeyForSubQuery = (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * counter)) / DateUtils.DAY_IN_MILLIS;

			for (Map<String, AttributeValue> item : subQuery(
					dayHashKeyForSubQuery, limit
							- realTimeResultGetItems.size(), counter)) {
				realTimeResultGetItems.add(item);
			}
		}

		ArrayList<String> authorArray = new ArrayList<String>();

		for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
				.hasNext();) {
			final Map<String, AttributeValue> item = (Map) iterator.next();

			if (item.get("author") != null) {
				authorArray.add(item.get("author").getS());
			} else {
				iterator.remove();
			}
		}

		if (authorArray.size() > 0) {
			realTimeResultGetItems = retrieveMultipleItemsBatchGet(authorArray,
					realTimeResultGetItems);
		}

		journalBatchCounter = 0;

		if (realTimeResultGetItems.isEmpty()) {
		}

		return realTimeResultGetItems;

	}

	/**
	 * Reads one page of up to limit entries for the tag from FindJournalEntryByTag, newest first,
	 * resuming from lastEvaluatedKeyForTagTable. It then adds author profile fields and the
	 * current counts from JournalEntries. Entries lacking an author or a timestamptime are removed
	 * before the matching lookup. A failed query returns an empty list and leaves the tag token
	 * unchanged.
	 */
	private List<Map<String, AttributeValue>> queryTagJournalEntriesTable(
			String tag, int limit, final String callingInstanceId) {

		Condition hashKeyCondition;
		Map<String, Condition> keyConditions;
		hashKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(tag));

		keyConditions = new HashMap<String, Condition>();
		keyConditions.put("tag", hashKeyCondition);

		QueryRequest queryRequest = new QueryRequest()
				.withTableName("FindJournalEntryByTag")
				.withKeyConditions(keyConditions)
				.withAttributesToGet(
						Arrays.asList("timestamptime", "author", "tagIDs",
								"entry", "encouragements", "prayers",
								"numberOfEncouragements", "numberOfPrayers",
								"ebenezerStone", "private", "filePath"))
				.withLimit(limit)
				.withExclusiveStartKey(lastEvaluatedKeyForTagTable)
				.withScanIndexForward(false);

		final Future<QueryResult> result = clientManager.ddb().queryAsync(
				queryRequest);

		ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

		try {
			final QueryResult realTimeResult = result.get();

			for (final Iterator iterator = realTimeResult.getItems().iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				realTimeResultGetItems.add(item);
			}

			// A null token here means the tag has no further pages; QueryAndLoad then marks the
			// final query.
			lastEvaluatedKeyForTagTable = realTimeResult.getLastEvaluatedKey();

			ArrayList<String> authorArray = new ArrayList<String>();

			for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				if (item.get("author") != null) {
					authorArray.add(item.get("author").getS());
				} else {
					iterator.remove();
				}
			}

			realTimeResultGetItems = retrieveMultipleItemsBatchGet(authorArray,
					realTimeResultGetItems);

			ArrayList<String> timestamptimeArray = new ArrayList<String>();

			for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				if (item.get("timestamptime") != null) {
					timestamptimeArray.add(item.get("timestamptime").getN());
				} else {
					iterator.remove();
				}
			}

			// Current counts arrive under separate keys, numberOfEncouragementsTwo and prayersTwo,
			// next to the copies stored in the tag table.
			realTimeResultGetItems = retrieveEncouragementsAndPrayersBatchGet(
					timestamptimeArray, realTimeResultGetItems);

		} catch (Exception e) {
		}

		if (realTimeResultGetItems.isEmpty()) {
		}

		return realTimeResultGetItems;

	}

	/**
	 * Reads one page from FindJournalEntryByStageOfLife. The hash key joins the stage and the tag:
	 * "TEEN" with tag "hope" gives "TEENhope", and with no tag it is the stage alone. Unlike the
	 * tag query, entries without an author or timestamptime stay in the list.
	 */
	private List<Map<String, AttributeValue>> queryStageOfLifeJournalEntriesTable(
			int limit, String callingInstanceId) {

		Condition hashKeyCondition;
		Map<String, Condition> keyConditions;

		QueryRequest queryRequest;

		QueryResult realTimeResult = null;

		Future<QueryResult> result;

		String stageAndTagValue = stageOfLifeFilter;
		if (!tagForFiltering.equals("none")) {
			stageAndTagValue += tagForFiltering;
		}

		hashKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList(new AttributeValue().withS(stageAndTagValue));

		keyConditions = new HashMap<String, Condition>();
		keyConditions.put("stageAndTag", hashKeyCondition);

		queryRequest = new QueryRequest()
				.withTableName("FindJournalEntryByStageOfLife")
				.withKeyConditions(keyConditions)
				.withAttributesToGet(
						Arrays.asList("timestamptime", "author", "tagIDs",
								"entry", "encouragements", "prayers",
								"numberOfEncouragements", "numberOfPrayers",
								"ebenezerStone", "private", "filePath"))
				.withLimit(limit)
				.withExclusiveStartKey(lastEvaluatedKeyForStageOfLifeTable)
				.withScanIndexForward(false);

		result = clientManager.ddb().queryAsync(queryRequest);
		try {
			// If the query fails, realTimeResult stays null. The next block then throws and is
			// caught, so an empty list comes back and the stage token is kept.
			realTimeResult = result.get();
		} catch (Exception e) {

		}

		ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

		try {

			for (final Iterator iterator = realTimeResult.getItems().iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				realTimeResultGetItems.add(item);
			}

			lastEvaluatedKeyForStageOfLifeTable = realTimeResult
					.getLastEvaluatedKey();

			ArrayList<String> authorArray = new ArrayList<String>();

			for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				if (item.get("author") != null) {
					authorArray.add(item.get("author").getS());
				}
			}

			realTimeResultGetItems = retrieveMultipleItemsBatchGet(authorArray,
					realTimeResultGetItems);

			ArrayList<String> timestamptimeArray = new ArrayList<String>();

			for (final Iterator iterator = realTimeResultGetItems.iterator(); iterator
					.hasNext();) {
				final Map<String, AttributeValue> item = (Map) iterator.next();
				if (item.get("timestamptime") != null) {
					timestamptimeArray.add(item.get("timestamptime").getN());
				}
			}

			realTimeResultGetItems = retrieveEncouragementsAndPrayersBatchGet(
					timestamptimeArray, realTimeResultGetItems);

		} catch (Exception e) {
		}

		return realTimeResultGetItems;

	}

	private List<Map<String, AttributeValue>> subQuery(
			long dayHashKey, int limit, long counterInput) {

		QueryResult realTimeResult = null;

		Condition hashKeyCondition;
		Map<String, Condition> keyConditions;

		QueryRequest queryRequest;
		Future<QueryResult> result;
		Map<String, AttributeValue> item;
		long counter = counterInput;
		ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

		long dayHashKeyForSubQuery;
		dayHashKeyForSubQuery = (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * counter)) / DateUtils.DAY_IN_MILLIS;

		long comparisonDate = 16125;

		do {

			hashKeyCondition = new Condition()
					.withComparisonOperator(ComparisonOperator.EQ.toString())
					.withAttributeValueList(
							new AttributeValue().withN(""
									+ dayHashKeyForSubQuery));

			keyConditions = new HashMap<String, Condition>();
			keyConditions.put("timestampdate", hashKeyCondition);

			queryRequest = new QueryRequest()
					.withTableName("JournalEntries")
					.withKeyConditions(keyConditions)
					.withAttributesToGet(
							Arrays.asList("timestampdate", "timestamptime",
									"author", "tagIDs", "entry",
									"encouragements", "prayers",
									"numberOfEncouragements",
									"numberOfPrayers", "ebenezerStone",
									"private", "filePath"))
					.withLimit(limit - realTimeResultGetItems.size())
					.withExclusiveStartKey(lastEvaluatedKey)
					.withScanIndexForward(false);

			result = clientManager.ddb().queryAsync(queryRequest);

			try {
				realTimeResult = result.get();
			} catch (Exception e) {
				rMessage = e.getMessage();

				e.printStackTrace();
			}

			if (realTimeResult != null) {
				for (final Iterator iterator = realTimeResult.getItems()
						.iterator(); iterator.hasNext();) {
					item = (Map) iterator.next();
					realTimeResultGetItems.add(item);
				}
			}

			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
			overallCounter = counter;
			counter = counter + 1;

			dayHashKeyForSubQuery = (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * counter)) / DateUtils.DAY_IN_MILLIS;

		} while (realTimeResultGetItems.size() < limit
				&& (new Date().getTime() - (DateUtils.DAY_IN_MILLIS * counter)) / DateUtils.DAY_IN_MILLIS > comparisonDate);

		if ((new Date().getTime() - (DateUtils.DAY_IN_MILLIS * counter)) / DateUtils.DAY_IN_MILLIS <= comparisonDate) {
			noMoreQueries = true;
		}

		return realTimeResultGetItems;
	}

	/**
	 * Looks up each distinct author in the User table with BatchGetItem and copies additional,
	 * stageOfLife and profilepic onto every entry by that author. It also stores followers as a
	 * count one less than the size of the follower set, so a set of 4 gives "3". It changes and
	 * returns the same list. Any exception stops the lookup and returns the list with what was
	 * merged so far.
	 */
	private ArrayList<Map<String, AttributeValue>> retrieveMultipleItemsBatchGet(
			ArrayList<String> authorArray,
			ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {

		try {

			String table1Name = "User";

			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

			// hash comes from author array
			List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();

			// Add unique values to a hash set

			Set<String> authorHashSet = new LinkedHashSet<String>();
			// The LinkedHashSet drops repeated authors and keeps first-seen order: [a, b, a] gives
			// keys for a and b.
			for (String author : authorArray) {
				authorHashSet.add(author);
			}

			for (final String userEmail : authorHashSet) {
				tableKeys.add(new HashMap<String, AttributeValue>());
				tableKeys.get(tableKeys.size() - 1).put("username",
						new AttributeValue().withS(userEmail));
			}

			requestItems.put(table1Name,
					new KeysAndAttributes().withKeys(tableKeys));

			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

			BatchGetItemResult result;

			do {
				System.out.println("Making the request.");

				batchGetItemRequest.withRequestItems(requestItems);
				Future<BatchGetItemResult> futureResult = clientManager.ddb()
						.batchGetItemAsync(batchGetItemRequest);
				result = futureResult.get();

				List<Map<String, AttributeValue>> table1Results = result
						.getResponses().get(table1Name);

				if (table1Results != null) {

					for (final Iterator iterator = table1Results.iterator(); iterator
							.hasNext();) {
						final Map<String, AttributeValue> item = (Map) iterator
								.next();

						// Each returned profile is matched against every entry, so all entries by
						// one author get the same fields.
						for (int i = 0; i < realTimeResultGetItems.size(); i++) {

							if (realTimeResultGetItems.get(i).get("author") != null
									&& item.get("username") != null
									&& realTimeResultGetItems.get(i)
											.get("author").getS()
											.equals(item.get("username").getS())) {

								if (item.get("additional") != null) {
									realTimeResultGetItems.get(i).put(
											"additional",
											item.get("additional"));
								}

								if (item.get("stageOfLife") != null) {
									realTimeResultGetItems.get(i).put(
											"stageOfLife",
											item.get("stageOfLife"));
								}

								if (item.get("profilepic") != null) {
									realTimeResultGetItems.get(i).put(
											"profilepic", item.get("profilepic"));
								}

								if (item.get("followers") != null) {

									realTimeResultGetItems
											.get(i)
											.put("followers",
													new AttributeValue()
															.withN(""
																	+ (item
																			.get("followers")
																			.getSS()
																			.size() - 1)));

								}
							}
						}

						if (item.get("username") != null) {
							authorsLoaded.add(item.get("username").getS());
						}

						if (item.get("filePath") == null
								&& item.get("profilepic") != null) {
						}
					}
				}

				// Check for unprocessed keys which could happen if you exceed
				// provisioned
				// throughput

				for (Map.Entry<String, KeysAndAttributes> pair : result
						.getUnprocessedKeys().entrySet()) {
					System.out.println("Unprocessed key pair: " + pair.getKey()
							+ ", " + pair.getValue());
				}

				// Only the keys the service did not process are resent, and the loop ends when
				// none remain.
				requestItems = result.getUnprocessedKeys();

			} while (result.getUnprocessedKeys().size() > 0);

		} catch (AmazonServiceException ase) {
			System.err.println("Failed to retrieve items.");
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return realTimeResultGetItems;

	}

	@Override
	public void onPause() {
		// Saves the app's preferences through Utilities whenever the screen pauses.
		Utilities.updatePreferences(MainActivity.this);
		super.onPause();
	}

	/**
	 * Fetches the current numberOfEncouragements and prayers for each entry from JournalEntries by
	 * its full key and stores them under numberOfEncouragementsTwo and prayersTwo. It changes and
	 * returns the same list; a failure leaves entries without those keys.
	 */
	private ArrayList<Map<String, AttributeValue>> retrieveEncouragementsAndPrayersBatchGet(
			ArrayList<String> timestamptimeArray,
			ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {

		try {

			String table1Name = "JournalEntries";

			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

			// hash comes from timestamptime array
			List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();

			// Add unique values to a hash set

			Set<Long> timestampHashSet = new LinkedHashSet<Long>();

			for (final String timestamptime : timestamptimeArray) {

				long timePostedInLongFormat = 0;

				// Parses the millisecond timestamp digit by digit into a long; a LinkedHashSet
				// removes repeated times.
				for (int i = 0; i < timestamptime.length(); i++) {
					timePostedInLongFormat += (timestamptime.charAt(i) - '0')
							* (long) Math.pow(10, timestamptime.length() - 1 - i);
				}

				timestampHashSet.add(timePostedInLongFormat);
			}

			for (final Long timeValue : timestampHashSet) {

				tableKeys.add(new HashMap<String, AttributeValue>());
				// The day partition comes from the millisecond time divided by one day: 172800000
				// ms gives day 2. This matches how the day keys are built in the time walk.
				final long timestampdate = timeValue / DateUtils.DAY_IN_MILLIS;
				tableKeys
						.get(tableKeys.size() - 1)
						.put("timestampdate",
								new AttributeValue().withN(""
										+ timestampdate));
				tableKeys.get(tableKeys.size() - 1).put("timestamptime",
						new AttributeValue().withN("" + timeValue));
			}

			requestItems.put(table1Name,
					new KeysAndAttributes().withKeys(tableKeys));

			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

			BatchGetItemResult result;

			do {
				System.out.println("Making the request.");

				batchGetItemRequest.withRequestItems(requestItems);
				Future<BatchGetItemResult> futureResult = clientManager.ddb()
						.batchGetItemAsync(batchGetItemRequest);
				result = futureResult.get();

				List<Map<String, AttributeValue>> table1Results = result
						.getResponses().get(table1Name);

				if (table1Results != null) {

					for (final Iterator iterator = table1Results.iterator(); iterator
							.hasNext();) {
						final Map<String, AttributeValue> item = (Map) iterator
								.next();

						for (int i = 0; i < realTimeResultGetItems.size(); i++) {

							if (realTimeResultGetItems.get(i).get("timestamptime") != null
									&& realTimeResultGetItems.get(i)
											.get("timestamptime").getN()
											.equals(item.get("timestamptime").getN())) {
								realTimeResultGetItems
										.get(i)
										.put("numberOfEncouragementsTwo",
												item.get("numberOfEncouragements"));
								realTimeResultGetItems.get(i).put(
										"prayersTwo", item.get("prayers"));
							}
						}
					}
				}

				// Check for unprocessed keys which could happen if you exceed
				// provisioned
				// throughput

				for (Map.Entry<String, KeysAndAttributes> pair : result
						.getUnprocessedKeys().entrySet()) {
					System.out.println("Unprocessed key pair: " + pair.getKey()
							+ ", " + pair.getValue());
				}

				requestItems = result.getUnprocessedKeys();

			} while (result.getUnprocessedKeys().size() > 0);

		} catch (AmazonServiceException ase) {
			System.err.println("Failed to retrieve items.");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return realTimeResultGetItems;

	}

	/**
	 * Background page fetch. It uses the stage table when a stage filter is set, else the tag
	 * table when a tag is set, else the time-ordered walk. It adds only items not already in
	 * queryDataLoaded. onPostExecute builds the adapter on first use and hides the spinner. It
	 * does not push rows to the list; ScrollTimer does that on its next round.
	 */
	class QueryAndLoad extends
			AsyncTask<Integer, Map<String, AttributeValue>, Integer> {

		/**
		 * The instance identity at construction; compared later against the current instanceId.
		 */
		String myInstance = instanceId;
		/**
		 * Set when the filtered table has no further pages or when a page leaves the total short
		 * of a multiple of ten.
		 */
		boolean finalQuery = false;

		@Override
		protected void onPreExecute() {

			if (queryDataLoaded.size() > 0) {
			}

			howManyQueryAndLoadInstancesRunning++;

			expirationDateMessage = "Entered QueryAndLoad";
		}

		@Override
		protected Integer doInBackground(final Integer... params) {

			// An empty list means a fresh load, so all page tokens, the day offset and the
			// persistent copy are cleared first.
			if (queryDataLoaded.size() == 0) {
				lastEvaluatedKey = null;
				lastEvaluatedKeyForTagTable = null;
				lastEvaluatedKeyForStageOfLifeTable = null;
				overallCounter = 0;
				persistentQueryDataLoaded.clear();
			}

			// Run query :

			int queryDataLoadedStartSizeForNoMoreQueries = queryDataLoaded
					.size();

			if (stageOfLifeFilter != "") {

				// With entries already loaded and no stage token left, no request is made.
				// Requiring more than one entry keeps the very first call, when the token is also
				// null, from being skipped.
				if (queryDataLoaded.size() > 1
						&& lastEvaluatedKeyForStageOfLifeTable == null
						&& myInstance == instanceId) {
					finalQuery = true;
				} else {

					for (final Map<String, AttributeValue> item : queryStageOfLifeJournalEntriesTable(
							10, myInstance)) {

						// myInstance differs from instanceId once a newer activity instance has
						// started. A task from an old instance then adds nothing to the shared
						// list.
						if (queryDataLoaded.indexOf(item) == -1
								&& myInstance == instanceId) {
							queryDataLoaded.add(item);
						}
					}

					if (queryDataLoaded.size() > 1
							&& lastEvaluatedKeyForStageOfLifeTable == null
							&& myInstance == instanceId) {
						finalQuery = true;
					}
				}

				// Full pages of ten keep the total a multiple of ten; a total like 23 after a page
				// of 3 shows the table ran short.
				if (queryDataLoaded.size() % 10 != 0) {
					finalQuery = true;
				}

				// Nothing new was added and every token is null, so later rounds stop asking for
				// more.
				if (queryDataLoaded.size() == queryDataLoadedStartSizeForNoMoreQueries
						&& lastEvaluatedKey == null
						&& lastEvaluatedKeyForTagTable == null
						&& lastEvaluatedKeyForStageOfLifeTable == null) {
					noMoreQueries = true;
				}

			} else if (tagForFiltering != "none") {
				// Same rules as the stage branch, applied to the tag table and its token.
				if (queryDataLoaded.size() > 1
						&& lastEvaluatedKeyForTagTable == null
						&& myInstance == instanceId) {
					finalQuery = true;
				} else {

					for (final Map<String, AttributeValue> item : queryTagJournalEntriesTable(
							tagForFiltering, 10, myInstance)) {

						if (queryDataLoaded.indexOf(item) == -1
								&& myInstance == instanceId) {
							queryDataLoaded.add(item);
						}
					}

					if (queryDataLoaded.size() > 1
							&& lastEvaluatedKeyForTagTable == null
							&& myInstance == instanceId) {
						finalQuery = true;
					}
				}

				if (queryDataLoaded.size() % 10 != 0) {
					finalQuery = true;
				}

				if (queryDataLoaded.size() == queryDataLoadedStartSizeForNoMoreQueries
						&& lastEvaluatedKey == null
						&& lastEvaluatedKeyForTagTable == null) {
					noMoreQueries = true;
				}
			}

			else if (!noMoreQueries) {

				for (final Map<String, AttributeValue> item : queryJournalEntriesByTime(10)) {

					if (queryDataLoaded.indexOf(item) == -1) {
						queryDataLoaded.add(item);
					}
				}
			}

			return 0;

		}

		protected void onProgressUpdate(final Map<String, AttributeValue>... items) {

		}

		@Override
		protected void onPostExecute(final Integer result) {

			expirationDateMessage = "Preparing to instantiate adapter";

			// The adapter is built once, after the first results, so instantiateAdapter can choose
			// the header by whether any data arrived.
			if (adapter == null) {
				instantiateAdapter();
			}

			howManyQueryAndLoadInstancesRunning--;
			ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
			progress.setVisibility(View.GONE);

			FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progress
					.getLayoutParams();
			// Moves the spinner to the bottom centre, 60 dp up, and keeps 55 dp free below the
			// list.
			progressParams.gravity = Gravity.CENTER_HORIZONTAL
					| Gravity.BOTTOM;
			progressParams.bottomMargin = (int) (60 * metrics.density + 0.5f);

			if (listview != null) {

				FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) listview
						.getLayoutParams();
				listViewParams.bottomMargin = (int) (55 * metrics.density + 0.5f);

			}

			// Restarts polling if no timer exists.
			if (nextScrollTimer == null) {
				nextScrollTimer = new ScrollTimer();
				if (!Utilities.isVersionBelowHoneyComb()) {
					nextScrollTimer.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 0);
				} else {
					nextScrollTimer.execute(0);
				}
			}

			if (queryDataLoaded.size() != 0
					&& !noMoreQueries && !canceling
					&& myInstance == instanceId && finalQuery) {
			}

		}
	}

	public void onScrollChanged() {

		// Starts a new query once the previous one has finished

		mayBeTriggered = false;

		// An empty request list counts as no task in flight, as after a detail-view return, which
		// starts no QueryAndLoad in onCreate.
		if (queryAndLoadRequests.size() == 0
				|| queryAndLoadRequests.get(queryAndLoadRequests.size() - 1)
						.getStatus().equals(AsyncTask.Status.FINISHED)) {
			queryAndLoadRequests.add(new QueryAndLoad());

			if (!Utilities.isVersionBelowHoneyComb()) {
				queryAndLoadRequests.get(
						queryAndLoadRequests.size() - 1).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						0);
			} else {
				queryAndLoadRequests.get(
						queryAndLoadRequests.size() - 1).execute(
						0);
			}

		}

	}

	/**
	 * Hands its first argument back through publishProgress and as its result; its progress
	 * handler does nothing. Navigation handlers cancel every task held in
	 * generateListEntryRequests.
	 */
	class GenerateListEntryAsync
			extends
			AsyncTask<Map<String, AttributeValue>, Map<String, AttributeValue>, Map<String, AttributeValue>> {

		@Override
		protected Map<String, AttributeValue> doInBackground(
				Map<String, AttributeValue>... params) {

			publishProgress(params[0]);

			return params[0];
		}

		@Override
		protected void onProgressUpdate(Map<String, AttributeValue>... item) {

		}

	}

	/**
	 * One round of list polling: ten 50 ms sleeps, about half a second. onPostExecute then does
	 * the list bookkeeping and, unless activityEnding is set, starts the next round, which keeps
	 * polling going for the life of the activity.
	 */
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {

		public boolean activityEnding;

		@Override
		protected void onPreExecute() {

			// Baseline position for this round; with no list yet it keeps its old value.
			if (listview != null) {
				firstVisibleIndex = listview.getFirstVisiblePosition();
			}

		}

		@Override
		protected Integer doInBackground(Integer... params) {

			int millisecondsWaiting = 0;

			// The counter counts polls, not milliseconds: 10 polls of 50 ms each.
			while (millisecondsWaiting < 10) {

				try {

					Thread.sleep(50);
					millisecondsWaiting++;

					// The rows are populated once the list has rested past the threshold and have
					// not been populated at this position yet.
					if (listview != null
							&& listview.getFirstVisiblePosition() == firstVisibleIndex
							&& !alreadyPublished
							&& howLongOnSameSlide > 4) {
						publishProgress(params);
						alreadyPublished = true;

					} else if (listview != null
							&& listview.getFirstVisiblePosition() == firstVisibleIndex
							&& !alreadyPublished) {
						howLongOnSameSlide = howLongOnSameSlide + 1;
					} else if (listview != null) {

						// A moved list allows another population at its next rest, and the adapter
						// is told a full load is no longer needed.
						if (firstVisibleIndex != listview
								.getFirstVisiblePosition()) {
							alreadyPublished = false;

							if (adapter != null) {
								adapter.setFullLoadNeeded(false);
							}
						}

						howLongOnSameSlide = 0;
						firstVisibleIndex = listview.getFirstVisiblePosition();
					}

				} catch (Exception e) {
					break;
				}
			}

			return params[0];
		}

		/**
		 * Asks the adapter to fill every visible position, pairing position i with the on-screen
		 * child one further along, since counter starts at 1.
		 */
		@Override
		protected void onProgressUpdate(Integer... val) {

			int counter = 1;

			for (int i = listview.getFirstVisiblePosition(); i <= listview
					.getLastVisiblePosition(); i++) {
				Log.i("ValueOfI", i + "");
				adapter.populateView(i, listview.getChildAt(counter));
				
				counter++;
			}
		}

		@Override
		protected void onPostExecute(final Integer result) {

			// The offline dialog shows at most once per instance and never while the activity is
			// ending.
			if (!isOnline() && !offlineDecisionMade && !activityEnding) {
				try {

					CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(
							MainActivity.this);
					if (!activityEnding) {

						cdd.show();
						offlineDecisionMade = true;
					}

				} catch (Exception e) {

				}
			}

			if (noData) {
			}

			// Once no more pages exist, the footer and spinner go away and the list keeps its 55
			// dp bottom margin.
			if (!activityEnding && noMoreQueries && footer != null) {
				listview.removeFooterView(footer);

				ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
				progress.setVisibility(View.GONE);

				if (listview != null) {

					FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) listview
							.getLayoutParams();
					listViewParams.bottomMargin = (int) (55 * metrics.density + 0.5f);

				}
			}

			// Ad placeholder rows are left out of the count so it can be compared with
			// queryDataLoaded, which holds only entries.
			int queryDataLoadedForListViewSizeMinusMoPubAds = 0;

			for (int i = 0; i < queryDataLoadedForListView.size(); i++) {
				if (queryDataLoadedForListView.get(i).get("moPubAd") == null) {
					queryDataLoadedForListViewSizeMinusMoPubAds++;
				}
			}

			// Show more posts, if necessary :

			if (listview != null
					&& adapter != null
					&& queryDataLoaded.size() > queryDataLoadedForListViewSizeMinusMoPubAds) {

				int firstVisPos = listview.getFirstVisiblePosition();
				View firstVisView = listview.getChildAt(0);
				int top = (firstVisView == null) ? 0 : firstVisView.getTop();

				// New entries are appended in queryDataLoaded order; rows already shown are
				// skipped by equality.
				for (int i = 0; i < queryDataLoaded.size(); i++) {

					if (queryDataLoadedForListView.indexOf(queryDataLoaded
							.get(i)) == -1) {

						if (destinationPosition == -1) {
							destinationPosition = i;
						}
						queryDataLoadedForListView.add(queryDataLoaded.get(i));
					}
				}

				// setSelectionFromTop restores the saved first position and its pixel offset after
				// the data change, so new rows added at the end do not move what the user sees.
				listview.setBlockLayoutChildren(true);
				adapter.notifyDataSetChanged();
				listview.setSelectionFromTop(firstVisPos, top);
				listview.setBlockLayoutChildren(false);

				adapter.setFullLoadNeeded(true);

				// The footer is added only once; after that it stays until noMoreQueries removes
				// it.
				if (footer == null) {
					footer = getLayoutInflater().inflate(R.layout.progress_bar,
							null);
					listview.addFooterView(footer);
				}

				mayBeTriggered = true;
			}

			// Prefetch rule, applied while more data may exist. The next page is requested when
			// the list is empty, when fewer than ten positions remain past the first visible one,
			// or when the last visible position is 6–9 within its block of ten and within ten of
			// the end. Example: count 21 with first visible 12 gives 22 > 21, so a load starts.
			if (noMoreQueries == false
					&& listview != null
					&& adapter != null
					&& (listview.getCount() == 0
							|| listview.getFirstVisiblePosition() + 10 > listview
									.getCount()
							|| (listview.getLastVisiblePosition() % 10 >= 6 && listview
									.getLastVisiblePosition() + 10 > listview
									.getCount()))) {

				if (listview.getLastVisiblePosition() > 1) {
					destinationPosition = listview.getLastVisiblePosition() - 1;
				} else {
					destinationPosition = listview.getLastVisiblePosition();
				}

				mayBeTriggered = false;

				// onScrollChanged starts a request only if the previous one has finished, so
				// frequent rounds do not pile up requests.
				onScrollChanged();
			}

			// Clears MyCommunity's flag and tag as well as this screen's, then leaves for the
			// detail view or a fresh instance.
			if (needToResetArrays) {

				MyCommunity.needToResetArrays = false;
				MyCommunity.tagForFiltering = "none";
				resetArrayLists();
				needToResetArrays = false;

				if (idOfDetailViewEntered != -1) {
					Intent journalDetailView = new Intent(MainActivity.this,
							DetailView.class).putExtra("parent",
							MainActivity.class.getSimpleName());
					startActivity(journalDetailView);
					finish();
				} else {
					Intent mainActivity = new Intent(MainActivity.this,
							MainActivity.class);
					startActivity(mainActivity);
					finish();
				}

				finish();
			}

			// No more pages and nothing shown means the empty-state text appears.
			if (noMoreQueries && queryDataLoadedForListView != null
					&& queryDataLoadedForListView.size() == 0
					&& !activityEnding) {
				TextView getActiveInFaithJournal = (TextView) findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
			}

			// The next round is started here, which is how polling keeps going.
			if (!activityEnding) {
				nextScrollTimer = new ScrollTimer();
				if (!Utilities.isVersionBelowHoneyComb()) {
					nextScrollTimer.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 0);
				} else {
					nextScrollTimer.execute(0);
				}
			}

		}
	}

	/**
	 * Opens the store app's listing. If no app handles that scheme, startActivity throws and the
	 * web listing opens instead. This screen then finishes.
	 */
	View.OnClickListener checkVersionButton = new View.OnClickListener() {
		public void onClick(View v) {

			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("market://details?id=com.welmero.faithjournal"));
				startActivity(intent);
			} catch (Exception e) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse("https://play.google.com/store/apps/details?id=com.welmero.faithjournal"));
				startActivity(intent);

			}

			finish();
		}
	};

	/**
	 * Cancels every task, discards the stored list (detail position -1), then opens SignIn and
	 * finishes.
	 */
	View.OnClickListener signInButton = new View.OnClickListener() {
		public void onClick(View v) {

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}
			// idOfDetailViewEntered is set to -1 before resetArrayLists, so that call discards the
			// persistent copy and tokens rather than saving them.
			canceling = true;
			idOfDetailViewEntered = -1;
			
			resetArrayLists();
			
			Intent signIn = new Intent(MainActivity.this, SignIn.class).putExtra(
					"parent", MainActivity.class.getSimpleName());
			startActivity(signIn);
			finish();
		}
	};

	/**
	 * Tapping the overlay closes the stage picker.
	 */
	View.OnClickListener bannerGrayBackgroundButton = new View.OnClickListener() {
		public void onClick(View v) {

			bannerGrayBackground.setVisibility(View.GONE);
			banner.setVisibility(View.GONE);
		}
	};

	/**
	 * Same teardown as signInButton, then opens AddNewJournalEntry.
	 */
	View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() {
		public void onClick(View v) {

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}
			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			Intent addNewEntryOffline = new Intent(MainActivity.this,
					AddNewJournalEntry.class).putExtra("parent",
					MainActivity.class.getSimpleName());
			startActivity(addNewEntryOffline);
			finish();
		}
	};

	/**
	 * Stops the timer and every query task. It then keeps or drops the shared list state depending
	 * on idOfDetailViewEntered, and finally empties the static JournalEntries lists.
	 */
	private void resetArrayLists() {
		if (nextScrollTimer != null) {
			nextScrollTimer.cancel(true);
		}

		for (QueryAndLoad item : queryAndLoadRequests) {
			item.cancel(true);
		}

		canceling = true;

		for (GenerateListEntryAsync item : generateListEntryRequests) {
			item.cancel(true);
		}

		// End of the ten-entry block that holds the detail position. Position 23 gives 23 − 3 + 10
		// = 30, capped at the loaded size, so the restored list keeps whole pages through the
		// opened entry. For -1, Java's remainder is -1, so the result is 10.
		int endPoint = ((idOfDetailViewEntered
				- (idOfDetailViewEntered % 10) + 10));
		if (endPoint > queryDataLoaded.size()) {
			endPoint = queryDataLoaded.size();
		}

		if (endPoint > 0) {
			for (int i = 0; i < endPoint; i++) {
				// Entries are saved only while a detail entry is pending and not already stored;
				// each keeps its own index.
				if (persistentQueryDataLoaded.indexOf(queryDataLoaded.get(i)) == -1
						&& idOfDetailViewEntered != -1) {
					persistentQueryDataLoaded.add(i, queryDataLoaded.get(i));
				}

				// A height is recorded for row i only when exactly i heights exist, so heights
				// stay in step with positions.
				if (i < JournalEntries.journals.size()
						&& persistentJournalHeights.size() == i) {
					persistentJournalHeights.add(i,
							JournalEntries.journals.get(i).getHeight());
				}
			}
		}

		// With no pending detail entry, the persistent copy and every token are cleared, so the
		// next onCreate loads from nothing.
		if (idOfDetailViewEntered == -1) {

			for (int i = 0; i < persistentQueryDataLoaded.size(); i++) {
				persistentQueryDataLoaded.remove(i);
			}

			lastEvaluatedKeyForStageOfLifeTable = null;
			persistentQueryDataLoaded.clear();
			lastEvaluatedKey = null;
			lastEvaluatedKeyForTagTable = null;
			overallCounter = 0;

		}

		// Repeats the clearing pass until all four JournalEntries lists are empty. An exception
		// during a pass is swallowed and the pass runs again.
		do {

			try {
				for (Iterator iterator = JournalEntries.journals.iterator(); iterator
						.hasNext();) {

					final RelativeLayout journal = (RelativeLayout) iterator
							.next();
					// Frees each row view's drawing cache before the view is dropped.
					journal.destroyDrawingCache();
					JournalEntries.journals.remove(journal);
				}

				for (int i = 0; i < JournalEntries.tagIDs.size(); i++) {
					JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
					JournalEntries.stageOfLife.remove(i);
					JournalEntries.timestamptime.remove(i);
					JournalEntries.journals.remove(i);
				}

				JournalEntries.timestamptime.clear();
				JournalEntries.journals.clear();
				JournalEntries.tagIDs.clear();
				JournalEntries.stageOfLife.clear();
			} catch (Exception e) {
			}

		} while (JournalEntries.timestamptime.size() > 0
				|| JournalEntries.tagIDs.size() > 0
				|| JournalEntries.stageOfLife.size() > 0
				|| JournalEntries.journals.size() > 0);

	}

	/**
	 * Shows the collected timestampdate text in the exception view.
	 */
	View.OnClickListener exceptionTextListener = new View.OnClickListener() {
		public void onClick(View v) {

			TextView exceptionText = (TextView) findViewById(R.id.exceptionText);
			exceptionText.setText(counterTracking);

		}

	};

	/**
	 * Tasks are cancelled and state reset before the sign-in check, in both branches. A signed-in
	 * user goes to MyCommunity; otherwise a dialog asks the user to sign in or create an account.
	 */
	View.OnClickListener myCommunityButton = new View.OnClickListener() {
		public void onClick(View v) {

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}
			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			if (User.currentUserEmail != null) {

				Intent myCommunity = new Intent(MainActivity.this,
						MyCommunity.class).putExtra("parent",
						MainActivity.class.getSimpleName());
				startActivity(myCommunity);
				finish();

			} else {

				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(
						MainActivity.this, "MyCommunity");
				cdd.show();
				cdd.setMessageText("To visit your own community, please sign in or create a free Faith Journal account.");
			}

		}
	};

	/**
	 * Same teardown and sign-in check as myCommunityButton, leading to MyJournal.
	 */
	View.OnClickListener myJournalButton = new View.OnClickListener() {
		public void onClick(View v) {

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}
			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			if (User.currentUserEmail != null) {

				Intent myJournal = new Intent(MainActivity.this, MyJournal.class)
						.putExtra("parent", MainActivity.class.getSimpleName());
				startActivity(myJournal);
				finish();

			} else {

				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(
						MainActivity.this, "MyJournal");
				cdd.show();
				cdd.setMessageText("To start your own journal, please sign in or create a free Faith Journal account.");
			}
		}
	};

	/**
	 * Drops the tag filter, the main and tag tokens and the stored list, then restarts this screen
	 * so it loads unfiltered entries.
	 */
	View.OnClickListener clearTagButton = new View.OnClickListener() {
		public void onClick(View v) {

			overallCounter = 0;
			persistentQueryDataLoaded.clear();
			lastEvaluatedKey = null;
			lastEvaluatedKeyForTagTable = null;
			idOfDetailViewEntered = -1;
			tagForFiltering = "none";

			Intent home = new Intent(MainActivity.this, MainActivity.class);
			startActivity(home);
			finish();

		}
	};

	/**
	 * Opens the stage picker banner and its overlay.
	 */
	View.OnClickListener filterByStageOfLifeListener = new View.OnClickListener() {
		public void onClick(View v) {

			bannerGrayBackground.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);

		}
	};

	/**
	 * filterByStageOfLife already stores the filter and starts a new instance. The lines after it
	 * only restyle the icon of the instance that is finishing. The new instance starts with an
	 * empty queryDataLoaded, so its first QueryAndLoad clears all tokens.
	 */
	View.OnClickListener allListener = new View.OnClickListener() {
		public void onClick(View v) {

			filterByStageOfLife("");
			stageOfLifeFilter = "";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (24 * metrics.density + 0.5f), (int) (24
							* metrics.density + 0.5f));
			stageOfLifeIconParams.topMargin = (int) (2 * metrics.density + 0.5f);
			stageOfLifeIconParams.bottomMargin = (int) (3 * metrics.density + 0.5f);
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_circle);

		}
	};

	View.OnClickListener teenListener = new View.OnClickListener() {
		public void onClick(View v) {

			// The literal becomes the stage filter and the start of the stage table's hash key, so
			// it has to match setStageOfLifeIcon's cases.
			filterByStageOfLife("TEEN");
			stageOfLifeFilter = "TEEN";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_teen);

		}
	};

	View.OnClickListener singleListener = new View.OnClickListener() {
		public void onClick(View v) {

			filterByStageOfLife("SINGLE");
			stageOfLifeFilter = "SINGLE";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_single);
		}
	};

	View.OnClickListener marriedListener = new View.OnClickListener() {
		public void onClick(View v) {

			filterByStageOfLife("MARRIED");
			stageOfLifeFilter = "MARRIED";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_married);
		}
	};

	View.OnClickListener marriedWithKidsListener = new View.OnClickListener() {
		public void onClick(View v) {

			filterByStageOfLife("MARRIED WITH KIDS");
			stageOfLifeFilter = "MARRIED WITH KIDS";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_married_with_kids);
		}
	};

	View.OnClickListener emptyNesterListener = new View.OnClickListener() {
		public void onClick(View v) {

			// "EMPTY NESTER" has no case of its own in setStageOfLifeIcon; it reaches the final
			// branch, which shows this same icon.
			filterByStageOfLife("EMPTY NESTER");
			stageOfLifeFilter = "EMPTY NESTER";

			LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams(
					(int) (30 * metrics.density + 0.5f), (int) (30
							* metrics.density + 0.5f));
			filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
			filterByStageOfLifeIcon
					.setImageResource(R.drawable.list_view_stage_empty_nester);
		}
	};

	/**
	 * Same teardown as signInButton, then opens CreateFreeAccount.
	 */
	View.OnClickListener createFreeAccountButton = new View.OnClickListener() {
		public void onClick(View v) {

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}
			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			Intent createFreeAccount = new Intent(MainActivity.this,
					CreateFreeAccount.class).putExtra("parent",
					MainActivity.class.getSimpleName());
			startActivity(createFreeAccount);
			finish();
		}
	};

	/**
	 * Records this screen as the caller for SearchByTag, then opens it. resetArrayLists cancels
	 * the running tasks.
	 */
	View.OnClickListener filterByTagButton = new View.OnClickListener() {
		public void onClick(View v) {

			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			SearchByTag.whichViewCalled = "MainActivity";

			Intent searchByTag = new Intent(MainActivity.this,
					SearchByTag.class).putExtra("parent",
					MainActivity.class.getSimpleName());
			startActivity(searchByTag);
			finish();
		}
	};

	View.OnClickListener tagButton = new View.OnClickListener() {
		public void onClick(View v) {

			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();
			
			// Drops the first character of the view's content description: "#hope" becomes "hope".
			String selectedTag = v.getContentDescription().toString()
					.substring(1, v.getContentDescription().toString().length());
			tagForFiltering = selectedTag;
			// Tells onStop to discard the stored list when this instance stops.
			destination = "filterByTag";

			Intent mainActivity = new Intent(MainActivity.this,
					MainActivity.class).putExtra("parent",
					MainActivity.class.getSimpleName());
			startActivity(mainActivity);
			finish();

		}
	};

	/**
	 * resetArrayLists already cancels the tasks, so the loops that follow cancel them again. The
	 * screen change then depends on whether a user is signed in.
	 */
	View.OnClickListener notificationsButton = new View.OnClickListener() {
		public void onClick(View v) {

			canceling = true;
			idOfDetailViewEntered = -1;

			resetArrayLists();

			for (QueryAndLoad item : queryAndLoadRequests) {
				item.cancel(true);
			}

			for (GenerateListEntryAsync item : generateListEntryRequests) {
				item.cancel(true);
			}

			if (User.currentUserEmail != null) {

				Intent notifications = new Intent(MainActivity.this,
						Notifications.class).putExtra("parent",
						MainActivity.class.getSimpleName());
				startActivity(notifications);
				finish();

			} else {

				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(
						MainActivity.this, "Notifications");
				cdd.show();
				cdd.setMessageText("To see your notifications, please sign in or create a free Faith Journal account.");

			}

		}
	};

	private void decideDestinationAndExecute() {

		if (intendedDestination.equals("MainActivity")) {
			Intent mainActivity = new Intent(MainActivity.this,
					MainActivity.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("MyCommunity")) {
			Intent mainActivity = new Intent(MainActivity.this,
					MyCommunity.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("MyJournal")) {
			Intent mainActivity = new Intent(MainActivity.this,
					MyJournal.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("Notifications")) {
			Intent mainActivity = new Intent(MainActivity.this,
					Notifications.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("MyFollowers")) {
			Intent mainActivity = new Intent(MainActivity.this,
					MyFollowers.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("PeopleIFollow")) {
			Intent mainActivity = new Intent(MainActivity.this,
					PeopleIFollow.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("GenericUser")) {
			Intent mainActivity = new Intent(MainActivity.this,
					GenericUser.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("MainActivity")) {
			Intent mainActivity = new Intent(MainActivity.this,
					MainActivity.class);
			startActivity(mainActivity);
			finish();
		}

		else if (intendedDestination.equals("SearchByTag")) {
			Intent mainActivity = new Intent(MainActivity.this,
					SearchByTag.class);
			startActivity(mainActivity);
			finish();
		}

		else {
			finish();
		}
	}

	/**
	 * Clears the statics that carry list state between instances, so the next onCreate does a
	 * fresh load. tagForFiltering and stageOfLifeFilter keep their values.
	 */
	public static void resetStatics() {
		lastEvaluatedKey = null;
		lastEvaluatedKeyForTagTable = null;
		lastEvaluatedKeyForStageOfLifeTable = null;
		overallCounter = 0;
		persistentCounter = 0;
		persistentQueryDataLoaded.clear();
		idOfDetailViewEntered = -1;

	}

	/**
	 * Frees the row views' caches and empties the journals, tagIDs and stageOfLife lists, then
	 * stops the polling loop the same way finish does.
	 */
	@Override
	public void onDestroy() {

		for (RelativeLayout journal : JournalEntries.journals) {
			journal.destroyDrawingCache();
		}

		for (int i = 0; i < JournalEntries.tagIDs.size(); i++) {
			JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
			JournalEntries.stageOfLife.remove(i);
		}

		JournalEntries.journals.clear();
		JournalEntries.tagIDs.clear();
		JournalEntries.stageOfLife.clear();

		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}

		super.onDestroy();
	}

	/**
	 * Picks a no-data header when nothing loaded, otherwise the community prompt. Signed-out users
	 * get the sign-up and sign-in links; signed-in users get a filler view instead. The adapter
	 * wraps queryDataLoadedForListView, which is cleared here, so callers fill it afterwards.
	 */
	private void instantiateAdapter() {

		View header;

		if (queryDataLoaded.isEmpty()) {
			header = getLayoutInflater().inflate(R.layout.no_data_header, null);

		} else {
			header = getLayoutInflater().inflate(R.layout.join_community_prompt,
					null);

		}

		if (!User.userIsLoggedIn) {
			TextView createFreeAccount = (TextView) header
					.findViewById(R.id.listViewSignUp);
			TextView signIn = (TextView) header
					.findViewById(R.id.listViewLogIn);

			createFreeAccount.setTypeface(quickSandBold);
			signIn.setTypeface(quickSandBold);

			createFreeAccount.setOnClickListener(createFreeAccountButton);
			signIn.setOnClickListener(signInButton);

			TextView joinOurCommunity = (TextView) header
					.findViewById(R.id.joinOurCommunity);
			joinOurCommunity.setTypeface(quickSandBold);

			TextView journalAndShare = (TextView) header
					.findViewById(R.id.journalAndShare);
			journalAndShare.setTypeface(karla);
			journalAndShare.setTextSize(14);
			journalAndShare.setGravity(Gravity.CENTER_HORIZONTAL);

			View fillerForLoggedInUser = header
					.findViewById(R.id.fillerForLoggedInUser);
			fillerForLoggedInUser.setVisibility(View.GONE);

		} else {
			LinearLayout joinCommunityPrompt = (LinearLayout) header
					.findViewById(R.id.joinCommunityPrompt);
			joinCommunityPrompt.setVisibility(View.GONE);

			header.findViewById(R.id.fillerForLoggedInUser).setVisibility(
					View.VISIBLE);
		}

		listview = (BlockingListView) findViewById(R.id.listViewList);
		// Before KitKat a header could only be added before setAdapter, hence the order.
		listview.addHeaderView(header);

		queryDataLoadedForListView.clear();

		adapter = new ListViewArrayAdapter(MainActivity.this,
				queryDataLoadedForListView);

		listview.setAdapter(adapter);
		adapter.setParentListView(listview);

	}

	/**
	 * Back resets the lists with the current detail position, normally -1 after onCreate, so the
	 * stored list is dropped before finishing.
	 */
	@Override
	public void onBackPressed() {

		resetArrayLists();
		finish();
	}

	private void addToAuthorArray(Map<String, AttributeValue> item) {

		if (queryDataLoaded.size() == 0) {
			queryDataLoaded.add(item);
		}

		else {

			int internalCounter = 0;
			String timePostedForItem;
			String timePosted;
			boolean itemAdded = false;
			long timePostedInLongFormat;
			long timePostedForItemInLongFormat;

			timePostedForItem = item.get("timestamptime").getN();
			timePostedForItemInLongFormat = 0;

			for (int i = 0; i < timePostedForItem.length(); i++) {
				timePostedForItemInLongFormat += (timePostedForItem.charAt(i) - '0')
						* (long) Math.pow(10, timePostedForItem.length() - 1
								- i);
			}

			for (;;) {
				if (internalCounter == queryDataLoaded.size() || itemAdded) {
					break;
				}

				timePosted = queryDataLoaded.get(internalCounter)
						.get("timestamptime").getN();

				timePostedInLongFormat = 0;

				for (int i = 0; i < timePosted.length(); i++) {
					timePostedInLongFormat += (timePosted.charAt(i) - '0')
							* (long) Math.pow(10, timePosted.length() - 1 - i);
				}

				if (timePostedForItemInLongFormat > timePostedInLongFormat) {
					queryDataLoaded.add(internalCounter, item);
					itemAdded = true;
				}

				internalCounter++;
			}

			if (!itemAdded) {
				queryDataLoaded.add(queryDataLoaded.size(), item);
			}
		}

	}

	/**
	 * Stores the filter and restarts this screen so its queries use the stage-of-life table.
	 */
	private void filterByStageOfLife(String stageOfLife) {

		stageOfLifeFilter = stageOfLife;

		Intent mainActivity = new Intent(MainActivity.this, MainActivity.class);
		startActivity(mainActivity);
		finish();

	}

	private void filterByStageOfLife(String stageOfLife, int index) {

		if (!JournalEntries.stageOfLife.get(index).equals(stageOfLife)) {
			JournalEntries.journals.get(index).setVisibility(RelativeLayout.GONE);
		} else {
			JournalEntries.journals.get(index).setVisibility(RelativeLayout.VISIBLE);
		}

		bannerGrayBackground.setVisibility(View.GONE);
		banner.setVisibility(View.GONE);

	}

	private void filterByTag(String tag, int index) {

		if (JournalEntries.tagIDs.size() > index
				&& JournalEntries.tagIDs.get(index) != null
				&& JournalEntries.tagIDs.get(index).size() != 0
				&& JournalEntries.tagIDs.get(index).indexOf(tag) == -1) {
			JournalEntries.journals.get(index).setVisibility(RelativeLayout.GONE);
		} else if (JournalEntries.tagIDs.size() > index
				&& JournalEntries.tagIDs.get(index) != null) {
			JournalEntries.journals.get(index).setVisibility(RelativeLayout.VISIBLE);
		}

	}

	/**
	 * Static, so the update dialog appears at most once per process.
	 */
	static boolean updateDecisionMade = false;

}
