/*
 * Shows the signed-in user's notifications, newest first, in a paged list, and links to the app's
 * other screens. onCreate builds the menu bar, binds an adapter to the shared
 * queryDataLoadedForListView list and starts a ScrollTimer chain. About every half second the
 * timer, on the UI thread, checks connectivity and, when the last visible row is within ten of the
 * end, calls onScrollChanged. That queries the DynamoDB Notifications table ten rows at a time
 * from lastEvaluatedKey, adds each author's User-table profile data by batch get, and refreshes
 * the adapter. Paging stops on a short page or a missing key; finish and onDestroy end the timer
 * chain.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class Notifications extends Activity {

	public static boolean shouldRecreate = false;
	
	/**
	 * Static so other screens can set them; the ScrollTimer reads them on each tick and redirects
	 * to GenericUser or DetailView, clearing both first.
	 */
	public static boolean needToReset = false;
	public static boolean needsToResetArrays = false;
	
	/**
	 * The current link of the polling chain; each tick replaces it with a new task, so cancelling
	 * through this field always reaches the live one.
	 */
	ScrollTimer nextScrollTimer;

    Typeface karla;
    Typeface karlaItalic;
	
	Typeface quickSand;
	Typeface quickSandBold;
	
	/**
	 * Filled from the "parent" extra in onCreate and read only by decideDestinationAndExecute.
	 */
	private String intendedDestination = "";
	
	private int journalBatchCounter = 0;

	/**
	 * Holds the key DynamoDB returned with the last page; null asks for the first page, and after
	 * a load a null value ends paging.
	 */
	Map<String, AttributeValue> lastEvaluatedKey = null; // for query table

	private long overallCounter = 0;
	
	private int oldScrollViewHeight = 0;
	
	/**
	 * The list and adapter are created once in instantiateAdapter; the timer tick checks both for
	 * null before paging.
	 */
	private BlockingListView listview = null;
	private NotificationsListViewArrayAdapter adapter = null;
	
	private boolean mayBeTriggered = false;
	
	private boolean firstScroll = true;
	
	private int sumOfY = 0;
	
	private int persistentQueryAndLoadStartPoint = 0;
	
	private int listViewLinearLayoutHeightBeforeDetailViewIdAdded = 0;
	
	DisplayMetrics metrics;
	
	/**
	 * Shared with the adapter: pages are appended here in place and notifyDataSetChanged shows
	 * them, so this list must never be replaced with a new object.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue>>();

	/**
	 * offlineDecisionMade limits the no-internet dialog to one showing per activity instance;
	 * noMoreQueries, once true, stops all further paging and removes the footer.
	 */
	private boolean canceling = false;
	private boolean offlineDecisionMade = false;
	private boolean noMoreQueries = false;

	/**
	 * The loading spinner under the list, added after the first non-empty page and removed when
	 * paging ends.
	 */
	View footer = null;
	
	/**
	 * Each listener below starts another screen with "parent" set to "Notifications" and finishes
	 * this one, which also stops the timer chain through finish().
	 */
	View.OnClickListener shareFaithJournalButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "I've enjoyed Faith Journal, an app where I can share and connect with a community of believers. Check it out! http://play.google.com/store/apps/details?id=com.welmero.faithjournal";
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Faith Journal");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			Notifications.this.finish();
			return;	
		}
	};

	View.OnClickListener myJournalButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent myJournal = new Intent(Notifications.this, MyJournal.class).putExtra("parent", "Notifications");
			startActivity(myJournal);
			Notifications.this.finish();
			return;
		}
	};


	View.OnClickListener myCommunityButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent myCommunity = new Intent(Notifications.this, MyCommunity.class).putExtra("parent", "Notifications");
			startActivity(myCommunity);
			Notifications.this.finish();
			return;
		}
	};

	View.OnClickListener homeButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent mainActivity = new Intent(Notifications.this, MainActivity.class).putExtra("parent", "Notifications");
			startActivity(mainActivity);
			Notifications.this.finish();
			return;
		}
	};

	View.OnClickListener linkToGenericUserButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tapped view's content description carries the user to open, passed through a
			// static field instead of an intent extra.
			GenericUser.selectedUser = v.getContentDescription().toString();
			Intent genericUser = new Intent(Notifications.this, GenericUser.class).putExtra("parent", "Notifications");
			startActivity(genericUser);
			Notifications.this.finish();
			return;
		}
	};
	
	View.OnClickListener linkToJournalEntryButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DetailView.returning = false;
			// The content description holds the entry's timestamp as decimal digits.
			String timePosted = v.getContentDescription().toString();
			long timePostedInLongFormat = 0;
			// Each character minus 48 (the code of '0') is its digit, weighted by its power of
			// ten; for "305" the sum is 3*100 + 0*10 + 5 = 305.
			for(int i = 0; i < timePosted.length(); i++){
				timePostedInLongFormat += (long)(timePosted.charAt(i) - 48) * (long)Math.pow(10, timePosted.length()-1-i);
			}
			DetailView.timestamptime = timePostedInLongFormat;
			Intent detailView = new Intent(Notifications.this, DetailView.class).putExtra("parent", "Notifications");
			startActivity(detailView);
			Notifications.this.finish();
			return;		
		}
	};
	
	View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent addNewEntryOffline = new Intent(Notifications.this, AddNewJournalEntry.class).putExtra("parent", "Notifications");
			startActivity(addNewEntryOffline);
			Notifications.this.finish();
			return;	
		}
	};

	@Override
	public void onStart(){
		super.onStart();
		// Sends a screen-view hit to the Google Analytics tracker each time the screen starts, not
		// only on first creation.
		Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName("Notifications");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		System.gc();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A present bundle without "parent" gives null here.
			intendedDestination = extras.getString("parent");
		}	

		setContentView(R.layout.notifications);

		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");

		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		karlaItalic = Typeface.createFromAsset(getAssets(), "fonts/quick_sand_italic.ttf");

		// Starting the chain here makes the first tick load page one: with only the header row,
		// count is 1, so firstVisible + 10 > 1 and lastVisible + 10 > 1 both hold.
		nextScrollTimer = new ScrollTimer();

		// From Honeycomb on, AsyncTasks run one at a time by default; the thread pool keeps this
		// sleep from waiting behind other tasks.
		if (!Utilities.isVersionBelowHoneyComb()) {
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			nextScrollTimer.execute(0);
		}

		if (!User.userIsLoggedIn) {
			Utilities.persistentLogIn(this);
		}

		TextView screenTitle = (TextView)findViewById(R.id.screenTitle);
		screenTitle.setTypeface(quickSand);

		TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
		getActiveInFaithJournal.setVisibility(View.GONE);

		RelativeLayout shareFaithJournal = (RelativeLayout) findViewById(R.id.shareFaithJournal);
		shareFaithJournal.setOnClickListener(shareFaithJournalButton);

		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);

		ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);

		myJournal.setOnClickListener(myJournalButton);

		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);

		ImageView menuNotifications = (ImageView) findViewById(R.id.menuNotifications);
		menuNotifications.setImageResource(R.drawable.menu_notifications_active);

		RelativeLayout menuNotificationsLayout = (RelativeLayout) findViewById(R.id.menuNotificationsLayout);

		// Adds a red underline at the bottom of the notifications menu item to mark the current
		// screen.
		ImageView redLine = new ImageView(this);
		redLine.setImageResource(R.drawable.menu_red_line);

		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);

		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		menuNotificationsLayout.addView(redLine, redLineParams);
		
		// Needed before any dp-to-pixel sizing in loadAuthorImage and the empty-state margins.
		metrics = this.getResources().getDisplayMetrics();

		// instantiateAdapter must run after setContentView because it looks up the list view in
		// the inflated layout.
		if (adapter == null) {
			instantiateAdapter();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notifications, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back always goes to MainActivity rather than to the previous task entry.
		Intent mainActivity = new Intent(this, MainActivity.class);
		startActivity(mainActivity);
		this.finish();
	}

	@Override
	public void finish() {
		// Records this screen with HierarchyControl before ending.
		HierarchyControl.addToBackStack("Notifications", "Notifications");

		if (nextScrollTimer != null) {
			// Set before cancel so a tick already running will not schedule a successor;
			// cancel(true) interrupts the sleep, and a cancelled AsyncTask gets onCancelled
			// instead of onPostExecute.
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}

		super.finish();
	}
	
    @Override
    public void onPause() {
    	Utilities.updatePreferences(this);
    	super.onPause();
    }

	// Stops the timer also when the screen is destroyed without finish(), e.g. on rotation.
	@Override
	public void onDestroy() {
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}

	private void decideDestinationAndExecute() {
		// Stopped first so no tick can run paging or a redirect while the new screen starts.
		if (nextScrollTimer != null) {
			nextScrollTimer.cancel(true);
		}
		// Maps the stored parent name to a screen; any name not listed falls back to MainActivity.
		if (intendedDestination.equals("MainActivity")) {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("MyCommunity")) {
			Intent mainActivity = new Intent(this, MyCommunity.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("MyJournal")) {
			Intent mainActivity = new Intent(this, MyJournal.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("Notifications")) {
			Intent mainActivity = new Intent(this, Notifications.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("MyFollowers")) {
			Intent mainActivity = new Intent(this, MyFollowers.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("PeopleIFollow")) {
			Intent mainActivity = new Intent(this, PeopleIFollow.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("GenericUser")) {
			Intent mainActivity = new Intent(this, GenericUser.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("Notifications")) {
			Intent mainActivity = new Intent(this, Notifications.class);
			startActivity(mainActivity);
			this.finish();
		} else if (intendedDestination.equals("SearchByTag")) {
			Intent mainActivity = new Intent(this, SearchByTag.class);
			startActivity(mainActivity);
			this.finish();
		} else {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			this.finish();
		}
	}
	
	/**
	 * Builds a 47dp outlined frame holding the author's 45dp photo, adds it to layoutForImage and
	 * returns the frame; the 1dp gap on each side shows the outline background as a border.
	 */
	public RelativeLayout loadAuthorImage(String username, RelativeLayout layoutForImage) {
		
		// The override asks S3 to serve the object as image/bmp, matching the username + ".bmp"
		// key.
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
        override.setContentType("image/bmp");

		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");  
		// The presigned URL stops working an hour after this call, so an image view that refetches
		// later needs a new URL.
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); //expire in one hour
		urlRequest.setResponseHeaders(override);
		
		// A new S3 client is built from stored credentials on every call.
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		
		URL url = s3Client.generatePresignedUrl(urlRequest);
		
    	RelativeLayout authorImageLayout = new RelativeLayout(this);

    	// dp to pixels with rounding: at density 2.0, 47 * 2.0 + 0.5 = 94.5, truncated to 94 px.
    	RelativeLayout.LayoutParams authorImageLayoutParams = new RelativeLayout.LayoutParams((int) (metrics.density * 47.0f + 0.5f), (int) (metrics.density * 47.0f + 0.5f));
    	RelativeLayout.LayoutParams authorImageParams = new RelativeLayout.LayoutParams((int) (metrics.density * 45.0f + 0.5f), (int) (metrics.density * 45.0f + 0.5f));		

    	authorImageLayout.setLayoutParams(authorImageLayoutParams);

    	authorImageLayout.setGravity(Gravity.CENTER);

    	authorImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	authorImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

    	authorImageLayoutParams.leftMargin = (int) (metrics.density * 14.0f + 0.5f); 
    	authorImageLayoutParams.rightMargin = (int) (metrics.density * 8.0f + 0.5f); 
    	authorImageLayoutParams.topMargin = (int) (metrics.density * 12.0f + 0.5f); 

    	// The anonymous drawable below is shown both when loading fails and when there is no
    	// image.
    	RemoteImageView authorImageView = new RemoteImageView(this, url.toString(), true, true);
    	authorImageView.setErrorDrawable(this.getResources().getDrawable(R.drawable.anonymous));
    	
    	authorImageLayout.setBackgroundResource(R.drawable.encouragement_photo_outline);
    	
    	authorImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    	authorImageView.setLayoutParams(authorImageParams);
    	authorImageView.setNoImageDrawable(R.drawable.anonymous);

    	authorImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    	
    	authorImageView.loadImage();

    	authorImageLayout.addView(authorImageView, authorImageParams);

    	layoutForImage.addView(authorImageLayout);

        return authorImageLayout;
    }
	
	/**
	 * Loads one page of up to ten notifications for User.currentUserEmail, enriches them and
	 * appends them to queryDataLoadedForListView; the result goes into that field, and the
	 * returned list is always empty.
	 */
	private List<Map<String, AttributeValue>> queryJournalEntriesTable(long dayHashKey, String tableName, String forumName, String threadSubject) {

		Condition hashKeyCondition = new Condition()
		.withComparisonOperator(ComparisonOperator.EQ.toString())
		.withAttributeValueList(new AttributeValue().withS(User.currentUserEmail));
		
		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put("username", hashKeyCondition);
		
		// Descending sort-key order gives newest first; the exclusive start key continues from the
		// previous page.
		QueryRequest queryRequest = new QueryRequest()
		.withTableName("Notifications")
		.withKeyConditions(keyConditions)
		.withAttributesToGet(Arrays.asList("author","timestamp","entry","journaltimestamp"))
		.withLimit(10)
		.withExclusiveStartKey(lastEvaluatedKey)
		.withScanIndexForward(false);

		Future<QueryResult> future;
		
        future = MainActivity.clientManager.ddb().queryAsync(queryRequest);

        QueryResult realTimeResult = null;
        
		try {
			// Blocks until DynamoDB answers; called from the timer's onPostExecute, so this wait
			// happens on the UI thread.
			realTimeResult = future.get();
			if (realTimeResult.getItems() == null && queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.bringToFront();
				getActiveInFaithJournal.setTypeface(quickSand);
			} else {
				ArrayList<Map<String,AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String,AttributeValue>>();
				
				// authorArray keeps one entry per notification, in order, for the profile lookup.
				ArrayList<String> authorArray = new ArrayList<String>();
				for (Map<String, AttributeValue> item : realTimeResult.getItems()){			
					realTimeResultGetItems.add(item);
					authorArray.add(item.get("author").getS());
				}
				// The batch get fills in profile fields on the same maps, which are then appended
				// in their query order.
				for (Map<String,AttributeValue> item : retrieveMultipleItemsBatchGet(authorArray, realTimeResultGetItems)) {
					queryDataLoadedForListView.add(item);
				}
			
			ProgressBar loadProgressBar = (ProgressBar)findViewById(R.id.loadProgressBar);
			loadProgressBar.setVisibility(View.GONE);
			
			// A first page with no items shows the prompt text instead of a list; later empty
			// pages leave the loaded rows alone.
			if (realTimeResult.getItems().isEmpty() && queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.setText("Get active in the Faith Journal community.  When others pray for or encourage you, you'll see them here.");
				// setTextSize with no unit uses sp, so this is 18.7 sp.
				getActiveInFaithJournal.setTextSize((float) (17.0 + 1.7));
				getActiveInFaithJournal.setTypeface(quickSand);
				getActiveInFaithJournal.setGravity(Gravity.CENTER);
				LinearLayout.LayoutParams getActiveParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
			    getActiveParams.topMargin = (int) (metrics.density * 72.0f + 0.5f);
			    getActiveParams.leftMargin = (int) (metrics.density * 10.0f + 0.5f);
			    getActiveParams.rightMargin = (int) (metrics.density * 10.0f + 0.5f);
			} else {
				// The first visible row and its pixel offset are saved so the refresh does not
				// jump the scroll position.
				int firstVisPos = listview.getFirstVisiblePosition();
		        View firstVisView = listview.getChildAt(0);
		        int top = 0;
		    
		        if (firstVisView != null)
		        	top = firstVisView.getTop();
			
				// Blocking child layout during the data change and reselection avoids a relayout
				// at the old position before the offset is restored.
				listview.setBlockLayoutChildren(true);
				adapter.notifyDataSetChanged();
				listview.setSelectionFromTop(firstVisPos, top);
				listview.setBlockLayoutChildren(false);
				
				// The footer is added only once; it stays referenced after removal, so it is never
				// added again.
				if (footer == null) {
					footer = getLayoutInflater().inflate(R.layout.progress_bar, null);
					listview.addFooterView(footer);
				}
				
				// A page shorter than the limit of 10 is taken as the last page.
				if(realTimeResult.getItems().size() < 10) {
					noMoreQueries = true;
				} else {
					mayBeTriggered = true;
				}
			}
			
			journalBatchCounter = 0;
			// The returned key is the start point for the next call; when absent, paging ends even
			// after a full page.
			lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
			if (lastEvaluatedKey == null) {
				noMoreQueries = true;
			}
			}
		
		} catch (InterruptedException e) {
			// Failures show the prompt only if nothing has loaded yet; after a page is shown, a
			// failed page leaves the list as it was.
			if (queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.bringToFront();
				getActiveInFaithJournal.setTypeface(quickSand);
				e.printStackTrace();
			}
		} catch (ExecutionException e) {
			if (queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.bringToFront();
				getActiveInFaithJournal.setTypeface(quickSand);
			}
		}

		return new ArrayList<Map<String, AttributeValue>>();
	}
	
	private void instantiateAdapter() {      
		View header = getLayoutInflater().inflate(R.layout.blank_header_space, null);
		listview = (BlockingListView) findViewById(R.id.listViewList);

		// The header is added before setAdapter, as older ListView versions require.
		listview.addHeaderView(header);
		adapter = new NotificationsListViewArrayAdapter(this, queryDataLoadedForListView);

		listview.setAdapter(adapter);
		
    	adapter.setParentListView(listview);
    	return;
	}
	
	/**
	 * Called by the timer when the list nears its end; fetches the next page from
	 * lastEvaluatedKey.
	 */
	public void onScrollChanged() {
		mayBeTriggered = false;
		queryJournalEntriesTable(0, "Notifications", "none", "none");
		return;
	}

	/**
	 * Fetches User rows for the distinct authors and copies "additional", plus "profilepic" when
	 * present, into every notification map from that author; returns the same list, enriched or
	 * unchanged on failure.
	 */
	private ArrayList<Map<String, AttributeValue>> retrieveMultipleItemsBatchGet(ArrayList<String> authorArray, ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {
		try {
			String table1Name = "User";

			Map<String, KeysAndAttributes> requestItems =
					new HashMap<String, KeysAndAttributes>();

			List<Map<String, AttributeValue>> tableKeys =
					new ArrayList<Map<String, AttributeValue>>();
			
			// A LinkedHashSet drops repeated authors while keeping first-seen order, so an author
			// with three notifications is requested once.
			Set<String> authorHashSet = new LinkedHashSet<String>();
			for (String author : authorArray){
				authorHashSet.add(author);
			}
			
			for (String userEmail : authorHashSet){
				tableKeys.add(new HashMap<String, AttributeValue>());
				tableKeys.get(tableKeys.size()-1).put("username", new AttributeValue().withS(userEmail));								
			}
			
			requestItems.put(table1Name,
					new KeysAndAttributes().withKeys(tableKeys));

			BatchGetItemRequest batchGetItemRequest =
					new BatchGetItemRequest();

			BatchGetItemResult result;

			// DynamoDB may return some keys as unprocessed; the loop resends just those until none
			// remain.
			do {
				System.out.println("Making the request.");

				batchGetItemRequest.withRequestItems(requestItems);

				Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);

			    result = futureResult.get();

				List<Map<String, AttributeValue>> table1Results =
						result.getResponses().get(table1Name);
				

				if (table1Results != null) {		
					for (Map<String,AttributeValue> item : table1Results) {
						// Matching is by comparing each notification's author with the returned
						// username, so one User row updates all of that author's notifications.
						for (int i = 0; i < realTimeResultGetItems.size(); i++) {
							if (realTimeResultGetItems.get(i).get("author").getS().equals(item.get("username").getS())) {
								realTimeResultGetItems.get(i).put("additional", item.get("additional"));
								if (item.get("profilepic") != null) {
									realTimeResultGetItems.get(i).put("profilepic", item.get("profilepic"));
								}						
							}
						}
					}
				}
			
				for (Map.Entry<String, KeysAndAttributes> pair :
						result.getUnprocessedKeys().entrySet()) {
					System.out.println("Unprocessed key pair: " + pair.getKey() +
							", " + pair.getValue());
				}

				requestItems = result.getUnprocessedKeys();

			} while (result.getUnprocessedKeys().size() > 0);

		} catch (AmazonServiceException e) {
			System.err.println("Failed to retrieve items.");
		} catch (InterruptedException e) {
			if (queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.bringToFront();
				getActiveInFaithJournal.setTypeface(quickSand);
				e.printStackTrace();
			}
		} catch (ExecutionException e) {
			if (queryDataLoadedForListView.size() == 0){
				TextView getActiveInFaithJournal = (TextView)findViewById(R.id.getActiveInFaithJournal);
				getActiveInFaithJournal.setVisibility(View.VISIBLE);
				getActiveInFaithJournal.bringToFront();
				getActiveInFaithJournal.setTypeface(quickSand);
				e.printStackTrace();
			}
		}

		return realTimeResultGetItems;
	}

	public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports connected.
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
	
	/**
	 * Polling task that sleeps 500 ms, then checks connectivity, paging and the static reset flags
	 * on the UI thread, and starts a fresh copy of itself. The chain stops only when
	 * activityEnding is set (finish or destroy) or a reset redirect finishes the activity.
	 */
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {
		
		/**
		 * Set by finish and onDestroy; once true, the no-internet dialog is not shown and no
		 * successor task is started.
		 */
		public boolean activityEnding = false;
		
	    @Override
	    protected Integer doInBackground(Integer... arg0) {
	        try {
	        	// An interrupt from cancel(true) ends the sleep early and is ignored.
	        	Thread.sleep(500);
	        } catch(InterruptedException e) {}
	        // Passes the start argument through; onPostExecute does not use it.
	        return arg0[0];
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	
	    	// The dialog is shown at most once per instance; exceptions while building or showing
	    	// it are dropped.
	    	if (!isOnline() && !offlineDecisionMade && !activityEnding) {
	    		try {
		    		CustomDialogNoInternetClass cdd=new CustomDialogNoInternetClass(Notifications.this);
		    		if (!activityEnding) {
		    			cdd.show();
		    			offlineDecisionMade = true;
		    		}	
	    		} catch (Exception e) {}
	    	}
	    	
	    	TextView view = (TextView)findViewById(R.id.exceptionText);
	    	
	    	// The list counts its header and footer rows; with 25 rows and first visible 18, 18 +
	    	// 10 > 25 passes, and the inner check needs last visible + 10 > 25, for example 20,
	    	// before fetching.
	    	if (!noMoreQueries && listview != null && adapter != null &&
	    			(listview.getCount() == 0 || ((listview.getFirstVisiblePosition() + 10) > listview.getCount() ||
					(listview.getLastVisiblePosition() % 10 >= 6 && (listview.getLastVisiblePosition() + 10 > listview.getCount()))))) {
	    		if (listview.getLastVisiblePosition() + 10 > listview.getCount()) {
					mayBeTriggered = false;
					onScrollChanged();
	    		}
	    	}
	    	
	    	// Runs every tick; once paging has ended the spinner footer is removed.
	    	if (!activityEnding && noMoreQueries) {
	    		if (footer != null) {
		    		listview.removeFooterView(footer);
	    		}
	    	}

	    	if (needToReset) {

	    		// Both static flags are cleared before redirecting so a later screen's timer does
	    		// not repeat the redirect.
	    		needToReset = false;
	    		needsToResetArrays = false;

	    		Intent genericUser = new Intent(Notifications.this, GenericUser.class).putExtra("parent", "Notifications");
	    		startActivity(genericUser);
	    		Notifications.this.finish();
	    		return;

	    	} else if (needsToResetArrays) {

	    		needToReset = false;
	    		needsToResetArrays = false;

	    		Intent detailView = new Intent(Notifications.this, DetailView.class).putExtra("parent", "Notifications");
	    		startActivity(detailView);
	    		Notifications.this.finish();
	    		return;
	    	}

	    	// Each tick starts its successor here, so the chain runs until activityEnding is set
	    	// or a redirect above returns first.
	    	if (!activityEnding) {
		    	nextScrollTimer = new ScrollTimer();
		    	if (!Utilities.isVersionBelowHoneyComb()) {
					nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				} else {
					nextScrollTimer.execute(0);
				}
	    	}
	    	return;
	    }
	}

}
