/*
 * Shows another user's profile: a header with wallpaper, photo, name, follower count and a follow
 * toggle, above a list of that user's journal entries loaded ten at a time. onCreate reads the
 * User row for the static selectedUser synchronously, then starts two AsyncTasks: ScrollTimer,
 * which polls the list position and reschedules itself, and QueryAndLoad, which fetches one page
 * from FindJournalEntryByUser and merges counts from JournalEntries. Pages accumulate in
 * queryDataLoaded, and ScrollTimer copies new rows into queryDataLoadedForListView, the adapter's
 * list, then asks for the next page near the end. Paging keys are static, so resetStatics and
 * resetArrayLists decide whether a later instance resumes or restarts.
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
import android.util.Log;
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
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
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
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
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

/**
 * Static fields here outlive any one instance, so a new GenericUser starts with whatever paging
 * position, filters and selected user the previous screen left behind unless resetStatics or
 * resetArrayLists clears them.
 */
public class GenericUser extends Activity {
	
	/**
	 * Filled from the "parent" intent extra in onCreate; stays empty when the intent carries no
	 * extras.
	 */
	private String parent = "";
	/**
	 * Holds the destination popped from HierarchyControl's back stack by
	 * decideDestinationAndExecute.
	 */
	private String intendedDestination = "";
	private int howManyTimesThroughQuery = 0;
	private int howManyTimesThroughPostExecute = 0;
	/**
	 * Set by onCreate when loading the profile row throws for any reason;
	 * ScrollTimer.onPostExecute then shows a failure dialog and stops rescheduling itself.
	 */
	private boolean failedToLoad = false;
	/**
	 * Receives the message of any ExecutionException raised while waiting on a query.
	 */
	public static String rMessage="notNull";
	/**
	 * Set to "OnScroll triggered" by onScrollChanged and copied into the exceptionText view by
	 * exceptionTextListener.
	 */
	public static String exceptionTextMessage = "notNull";
	
	
	/**
	 * QueryAndLoad captures this at construction and compares its copy by reference before marking
	 * a short page as final; because it is private and never reassigned here, those comparisons
	 * always hold.
	 */
	private static String instanceId = "B";
	private static int instanceIdInt = 0;
	/**
	 * Any value other than the literal "none" makes filterByStageOfLife also apply filterByTag to
	 * each journal it shows.
	 */
	public static String tagForFiltering = "none";
	
	private ArrayList<Map<String, AttributeValue>> persistentQueryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	private int oldScrollViewHeight = 0;
	private Set<String> authorsLoadedFromLastTimeHashSet = new LinkedHashSet<String>();
	/**
	 * authorsLoaded, authorFollowersLoaded, authorNamesLoaded and authorStageOfLifeLoaded grow
	 * together, one entry per User item returned by retrieveMultipleItemsBatchGet, in the order
	 * the service returns them.
	 */
	private ArrayList<String> authorsLoaded = new ArrayList<String>();
	private ArrayList<String> authorFollowersLoaded = new ArrayList<String>();
	/**
	 * Gets an entry only when a User item has filePath or profilepic, so it can be shorter than
	 * the other author lists.
	 */
	private ArrayList<String> authorImagesLoaded = new ArrayList<String>();
	private ArrayList<String> authorNamesLoaded = new ArrayList<String>();
	private ArrayList<String> authorStageOfLifeLoaded = new ArrayList<String>();
	ArrayList<Map<String, AttributeValue>> testMap = new ArrayList<Map<String,AttributeValue>>();
	
	//batch loading algorithm
	private static String stageOfLifeFilter = "";
	/**
	 * Exclusive start key shared by queryAuthorJournalEntriesTable, queryJournalEntriesTable and
	 * subQuery; null means either the first page or that the last page was reached. Being static,
	 * it lets a new instance continue from where the previous one stopped.
	 */
	private static Map<String, AttributeValue> lastEvaluatedKey = null;
	/**
	 * Only touched by resetStatics, which empties it.
	 */
	private static ArrayList<Map<String, AttributeValue>> lastEvaluatedKeysForAuthorTable = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * Paging key for queryTagJournalEntriesTable only, kept apart from lastEvaluatedKey so tag
	 * paging and day paging do not overwrite each other.
	 */
	private static Map<String, AttributeValue> lastEvaluatedKeyForTagTable = null;
	/**
	 * Number of days back that subQuery last reached; QueryAndLoad resets it to 0 whenever
	 * queryDataLoaded is empty.
	 */
	private static long overallCounter = 0; 
	/**
	 * -1 means no detail view is open. While it is -1, resetArrayLists discards the paging keys;
	 * any other value keeps them, and ScrollTimer opens DetailView after a reset requested through
	 * needToResetArrays.
	 */
	public static int idOfDetailViewEntered = -1;
	private static ArrayList<Map<String, AttributeValue>> authorQueryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * resetArrayLists appends the measured height of each journal view here, one per index,
	 * without replacing heights recorded earlier.
	 */
	private static ArrayList<Integer> persistentJournalHeights = new ArrayList<Integer>();
	/**
	 * Username, the User table key, of the profile to show; onCreate reads it at once, so it must
	 * be set before this activity starts.
	 */
	public static String selectedUser="";
	
	//determining the size of the device
		DisplayMetrics metrics;
		
		//fonts
		Typeface karla, quickSand, quickSandBold;
		
	/**
	 * Returns the static paging state to "start from the newest entry" and clears the detail-view
	 * marker; stageOfLifeFilter, persistentJournalHeights and selectedUser keep their values.
	 */
	public static void resetStatics(){
		lastEvaluatedKeysForAuthorTable.clear();
		authorQueryDataLoaded.clear();
		lastEvaluatedKey = null;
		lastEvaluatedKeyForTagTable = null;
		overallCounter = 0; 
		idOfDetailViewEntered = -1;
	}
		
		//Google Analytics
	    @Override
	    public void onStart() {
	        // Each time the screen becomes visible it sends one screen-view hit under the name
	        // "Generic User" to the app's analytics tracker obtained from App.
	        super.onStart();
	        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	        // Set screen name.
	        t.setScreenName("Generic User");
	        // Send a screen view.
	        t.send(new HitBuilders.AppViewBuilder().build());
	    }

	    @Override
	    public void onStop() {
	        super.onStop();
	    }

	    //Getting Encouragements and Prayers
	private ArrayList<Map<String, AttributeValue>> retrieveEncouragementsAndPrayersBatchGet(ArrayList<String> timestamptimeArray, ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {
	    // Copies numberOfEncouragements and prayers from JournalEntries rows into the matching
	    // items of realTimeResultGetItems as "numberOfEncouragementsTwo" and "prayersTwo". The
	    // same list object is changed in place and returned; on any failure the error is printed
	    // and the list comes back with whatever was merged so far.
	    try {
	        String table1Name = "JournalEntries";

	        // Create a map to hold the batch of information to be
	        // retrieved from the source table.
	         Map<String, KeysAndAttributes> requestItems = new
	         HashMap<String, KeysAndAttributes>();
	         List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();
	                
	                //logic to avoid duplicate primary keys
	                Set<Long> timestampHashSet = new LinkedHashSet<Long>();
	                for (String timePostedInStringFormat:timestamptimeArray){
	             	   
	    	    		// Parses the decimal string by hand: each character minus 48, the code of
	    	    		// '0', times the power of ten for its position. For "1234" that gives
	    	    		// 1*1000 + 2*100 + 3*10 + 4 = 1234. Only digit characters give the
	    	    		// intended value.
	    	    		long timePostedInLongFormat = 0;
	    	    		for (int i=0;i<timePostedInStringFormat.length();i++){
	    	    			long digitAtIndex=timePostedInStringFormat.charAt(i);
	    	    			timePostedInLongFormat = timePostedInLongFormat + ((digitAtIndex-48)*(long)(Math.pow(10, (timePostedInStringFormat.length()-1)-i)));
	    	    		}
	                   // The LinkedHashSet drops repeated timestamps, because BatchGetItem rejects
	                   // a request that names the same key twice; the order of first appearance is
	                   // kept.
	                   timestampHashSet.add(timePostedInLongFormat); 
	                }
	                for (long timestamptime:timestampHashSet){
	         		   tableKeys.add(new HashMap<String, AttributeValue>());
	         		  
	         		  // JournalEntries is keyed by the day number (hash key timestampdate) and the
	         		  // millisecond time (range key timestamptime). The day is the whole number of
	         		  // days since the epoch, for example 172800000 ms / 86400000 = 2.
	         		  long timestampdate=(timestamptime/DateUtils.DAY_IN_MILLIS);
	      			 tableKeys.get(tableKeys.size()-1).put("timestampdate", new AttributeValue().withN(""+timestampdate));
	      			 tableKeys.get(tableKeys.size()-1).put("timestamptime", new AttributeValue().withN(""+timestamptime));
	              } 
	         // No attribute list is given, so each returned item carries every stored attribute.
	         requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));

	        // Create a new batch operation.
	        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

	        // Loop for handling unprocessed items
	        BatchGetItemResult result;
	        // Repeats until the service reports no unprocessed keys; each pass resends only the
	        // keys left over from the previous response.
	        do {

	            System.out.println("Making the request.");

	            // Add the table to the batch request
	          batchGetItemRequest.withRequestItems(requestItems);
	          // Waiting on the future blocks the calling thread; the callers here run inside
	          // QueryAndLoad.doInBackground.
	          Future< BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
			        // Perform the batch get
	          result = futureResult.get();

	            // Map the source table's results
	            List<Map<String, AttributeValue>> table1Results = result
	                    .getResponses().get(table1Name);

	            if (table1Results != null) {
	                for (Map<String, AttributeValue> item : table1Results) {
	                	
	                	//find match in other Array
	                	for (int i=0;i<realTimeResultGetItems.size();i++){
	                		// Matches on the string form of timestamptime, and every item with
	                		// that timestamp gets the counts, so duplicate entries in the list are
	                		// all updated.
	                		if (realTimeResultGetItems.get(i).get("timestamptime").getN().equals(item.get("timestamptime").getN())){
	                			
	                			//map the values to the old array
	                			realTimeResultGetItems.get(i).put("numberOfEncouragementsTwo", item.get("numberOfEncouragements"));
	                			realTimeResultGetItems.get(i).put("prayersTwo", item.get("prayers"));
	                		}
	                	}
	                	
	                }
	            }

	            // Print items left to be processed
	            for (Map.Entry<String, KeysAndAttributes> pair : result
	                    .getUnprocessedKeys().entrySet()) {
	                System.out.println("Unprocessed key pair: "
	                        + pair.getKey() + ", " + pair.getValue());
	            }

	            // Only the leftover keys go into the next pass; an empty map ends the loop.
	            requestItems = result.getUnprocessedKeys();

	        } while (result.getUnprocessedKeys().size() > 0);

	    } catch (AmazonServiceException e) {
	        // Service errors and all other exceptions, including interruption and execution
	        // failures from the future, end the batch early without being rethrown.
	        System.err.println("Failed to retrieve items.");
	    }catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // Returns the list it was given, not a copy.
	    return realTimeResultGetItems;
	}	    
       /**
        * Display name taken from the "additional" attribute of the User row; the header and follow
        * dialogs use it.
        */
       private String selectedUserName="";
       private String selectedUserStageOfLife="";
       private String selectedUserBiography="";
       private String selectedUserNotificationPreference="";
       public static boolean shouldRecreate = false;
       /**
        * When ScrollTimer sees this true it resets the lists, clears the flag and, if a detail
        * view id is set, moves to DetailView instead of rescheduling.
        */
       public static boolean needToResetArrays = false;
       /**
        * Makes finish() reset the lists instead of recording this screen on the back stack;
        * finish() clears it again.
        */
       public static boolean refreshing = false;
       /**
        * Follower usernames from the User row, or a single "none" placeholder when the row has
        * none. Displayed counts use size() minus one, so a list holding only the placeholder shows
        * 0.
        */
       private ArrayList<String> selectedUserFollowers = new ArrayList<String>();
       /**
        * Stays null when the row has no profilepic; instantiateAdapter loads the remote photo only
        * when this value contains "@".
        */
       private String selectedUserProfilePic=null;
       /**
        * Null or "defaultWallpaper" makes the header use the bundled default image instead of
        * loading one.
        */
       private String selectedUserWallpaper=null;
       /**
        * Defaults to "false" when the row lacks notificationsWanted.
        */
       private String selectedUserNotificationsWanted="";
       
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    System.gc();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	parent = extras.getString("parent");
        }
        
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.generic_user);		
		
		// The scroll timer is started before the profile is fetched; from then on it restarts
		// itself at the end of each run until the activity ends or a failure or reset stops it.
		nextScrollTimer = new ScrollTimer();
		// From Honeycomb on, plain execute runs AsyncTasks one after another; the thread pool lets
		// the polling timer and the page loads run side by side instead of waiting on each other.
		if (!Utilities.isVersionBelowHoneyComb()){ 
		    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else{
			nextScrollTimer.execute(0);
		}
		
		//determine the size of the device
				MainActivity.clientManager.ddb();
		        // The density in these metrics converts the progress bar margin from dp to pixels
		        // in QueryAndLoad.onPostExecute.
		        metrics= this.getResources().getDisplayMetrics();
				
		        metrics= this.getResources().getDisplayMetrics();
		        
		        // The three typefaces are applied to the title bar and to the header views built
		        // in instantiateAdapter.
		        karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		        quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		        quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		        
		        if (!User.userIsLoggedIn){
		    		Utilities.persistentLogIn(this);
		    	}
		        
		        // The User row is fetched by username with only the listed attributes;
		        // "additional" is what this screen shows as the name.
		        Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
		        key.put("username", new AttributeValue().withS(selectedUser));
		        GetItemRequest getItemRequest = new GetItemRequest()
		        .withTableName("User")
		        .withKey(key)
		        .withAttributesToGet(Arrays.asList("username","additional","followers","biography","wallpaper","stageOfLife","profilepic", "snsArnEndpoint", "notificationsWanted"));
		        
		        // The request is sent asynchronously, but result.get() below waits on the UI
		        // thread until the row arrives.
		        Future<GetItemResult> result=MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
		        try {
					// If waiting fails, realtimeResult stays null and the first dereference throws
					// into the outer catch, which sets failedToLoad; a missing row or missing
					// "additional" attribute ends the same way.
					GetItemResult realtimeResult = null;
					try {
						realtimeResult = result.get();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					}
					
					selectedUserName=realtimeResult.getItem().get("additional").getS();
				     	
					if (realtimeResult.getItem().get("followers")!=null){
		                 List<String> followers=realtimeResult.getItem().get("followers").getSS();
		                 for (String followerName:followers){
		                	 selectedUserFollowers.add(followerName);
		                 }
		             
					}else{
						selectedUserFollowers.add("none");
					}
						
					//add sns arn endpoint to list
					if (realtimeResult.getItem().get("snsArnEndpoint")!=null){
			                 List<String> endPoints=realtimeResult.getItem().get("snsArnEndpoint").getSS();
			                 for (String endPoint:endPoints){
			                	 journalAuthorSnsArnEndpoint.add(endPoint);
			                 }
					}
						
					if (realtimeResult.getItem().get("biography")!=null){
			             
			                 selectedUserBiography=realtimeResult.getItem().get("biography").getS();
			             
					}else{
						selectedUserBiography="Not available";
					}
						
					if (realtimeResult.getItem().get("notificationsWanted")!=null){
				             
			                 selectedUserNotificationsWanted=realtimeResult.getItem().get("notificationsWanted").getS();
			             
					}else{
						selectedUserNotificationsWanted="false";
					}
						
					// The "Not available" default is turned into an empty string, so a missing
					// biography shows as blank.
					if (selectedUserBiography.equals("Not available")){
						selectedUserBiography="";
					}
			             
			        if (realtimeResult.getItem().get("stageOfLife")!=null){
						
						selectedUserStageOfLife=realtimeResult.getItem().get("stageOfLife").getS();
					}else{
						selectedUserStageOfLife = "ALL";
					}
			        if (realtimeResult.getItem().get("profilepic")!=null){
								
						selectedUserProfilePic=realtimeResult.getItem().get("profilepic").getS();
					}
			        if (realtimeResult.getItem().get("wallpaper")!=null){
							
						selectedUserWallpaper=realtimeResult.getItem().get("wallpaper").getS();
					}
		
					TextView titleBar = (TextView)findViewById(R.id.genericUserName);
					titleBar.setTypeface(quickSand);
		
					// The title uses the first word of the name in lower case, for example "Mary
					// Ann Smith" becomes "mary's profile"; a name without a space is used whole.
					int indexOfFirstSpace=selectedUserName.indexOf(" ");
					if (indexOfFirstSpace < 0){
						indexOfFirstSpace=selectedUserName.length();
					}
					titleBar.setText(
							selectedUserName.substring(
									0,indexOfFirstSpace).toLowerCase()+"'s profile");
				
			} catch (Exception e) {
				failedToLoad=true;
			}
		
		ImageView backArrow = (ImageView)findViewById(R.id.backArrow);
		backArrow.setOnClickListener(internalBackButton);	
		
		ImageView myJournal = (ImageView)findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);
		
		ImageView myCommunity = (ImageView)findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);
		
		ImageView listView = (ImageView)findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);
		
		ImageView notifications = (ImageView)findViewById(R.id.menuNotifications);
		notifications.setOnClickListener(notificationsButton);
		
		// Highlights the bottom-menu tab of the section this screen was opened from, as reported
		// by HierarchyControl, and draws a red line along the bottom of that tab; any parent other
		// than the three named ones highlights My Community.
		if (HierarchyControl.getCurrentSecondTierParent().equals("MainActivity")){
			listView.setImageResource(R.drawable.menu_list_view_active);
			RelativeLayout menuMyJournalLayout = (RelativeLayout)findViewById(R.id.menuListViewLayout);
			ImageView redLine = new ImageView(this);
    		redLine.setImageResource(R.drawable.menu_red_line);
    		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
 		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		menuMyJournalLayout.addView(redLine,redLineParams);
		}else if (HierarchyControl.getCurrentSecondTierParent().equals("MyJournal")){
			myJournal.setImageResource(R.drawable.menu_journal_active);
			
			RelativeLayout menuMyJournalLayout = (RelativeLayout)findViewById(R.id.menuJournalLayout);
			ImageView redLine = new ImageView(this);
    		redLine.setImageResource(R.drawable.menu_red_line);
    		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
 		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		menuMyJournalLayout.addView(redLine,redLineParams);
		}else if (HierarchyControl.getCurrentSecondTierParent().equals("Notifications")){
			notifications.setImageResource(R.drawable.menu_notifications_active);
			RelativeLayout menuMyJournalLayout = (RelativeLayout)findViewById(R.id.menuNotificationsLayout);
			ImageView redLine = new ImageView(this);
    		redLine.setImageResource(R.drawable.menu_red_line);
    		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
 		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		menuMyJournalLayout.addView(redLine,redLineParams);
		}
		else{
			myCommunity.setImageResource(R.drawable.menu_my_community_active);
			RelativeLayout menuMyJournalLayout = (RelativeLayout)findViewById(R.id.menuMyCommunityLayout);
			ImageView redLine = new ImageView(this);
    		redLine.setImageResource(R.drawable.menu_red_line);
    		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
 		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		menuMyJournalLayout.addView(redLine,redLineParams);
		}
		
		// Every page load is kept in queryAndLoadRequests so the offline button can cancel all of
		// them; this first one fetches the initial page.
		queryAndLoadRequests.add(new QueryAndLoad());
		if (!Utilities.isVersionBelowHoneyComb()){ 
		    queryAndLoadRequests.get(queryAndLoadRequests.size()-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else{
			queryAndLoadRequests.get(queryAndLoadRequests.size()-1).execute(0);
		}
		
	}
	
	//SCROLL TIMER ONSCROLLCHANGED METHOD
	
	ScrollTimer nextScrollTimer;
	/**
	 * Gate for loading the next page: QueryAndLoad.onPostExecute opens it and the scroll check
	 * closes it before starting another load, so only one page request is in flight.
	 */
	private boolean mayBeTriggered=false;
	private boolean mayBeTriggeredForGoingUpwards=false;
	private boolean goingUpwards=false;
	private boolean idOfDetailViewHasBeenReached=false;
	private boolean returningFromDetailView=false;
	private boolean firstScroll = true;
	private int sumOfY=0;
	private int persistentQueryAndLoadStartPoint=0;
	private int listViewLinearLayoutHeightBeforeDetailViewIdAdded = 0;	
	/**
	 * Set by resetArrayLists and the offline button; while true a short page is not used to mark
	 * the end of the data.
	 */
	private boolean canceling=false;
	/**
	 * Once true no further pages are requested and the loading footer is removed from the list.
	 */
	private boolean noMoreQueries=false;
	/**
	 * Rebuilt by filterByStageOfLife with the ids of journals left visible after stage and tag
	 * filtering.
	 */
	private ArrayList<Integer> visibleJournals = new ArrayList<Integer>();
	/**
	 * Keeps the no-internet dialog to at most one showing per instance.
	 */
	private boolean offlineDecisionMade = false;
	/**
	 * First visible list position seen on the previous poll; a change marks the list as scrolling.
	 */
	private int firstVisibleIndex = 0;
	/**
	 * True once the visible rows have been populated for the current resting position, so they are
	 * not populated again until the list moves.
	 */
	private boolean alreadyPublished = false;
	/**
	 * Number of 50 ms polls the list has stayed at the same first visible position; it outlives
	 * each ScrollTimer run because it lives on the activity.
	 */
	int howLongOnSameSlide = 0;
	
	/**
	 * One run polls the list up to ten times, 50 ms apart, then onPostExecute on the UI thread
	 * appends new rows, decides whether to load another page and starts a fresh ScrollTimer. The
	 * chain ends when the activity is ending, loading failed or a reset was requested.
	 */
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {
		
		/**
		 * Set by finish and onDestroy before cancelling, so a run that still completes neither
		 * shows dialogs nor schedules another run.
		 */
		boolean activityEnding = false;
		
		@Override
		protected Integer doInBackground(Integer... dummyObj) {
			
			//THREAD.SLEEP - KEEPS CHECKING THE SCROLL AMOUNT AFTER A SPECIFIED INTERVAL
			
			for (int i=0;i<10;i++){
				
				try {
					
					// cancel(true) interrupts this sleep; the resulting exception breaks out of
					// the loop.
					Thread.sleep(50);
					
					//list has rested on the same position long enough: populate the visible rows
					if (listview != null && listview.getFirstVisiblePosition()==firstVisibleIndex
							&& !alreadyPublished && howLongOnSameSlide>4)
					{
						// Worked trace after a scroll stops at position P: the first poll sees P
						// differ from firstVisibleIndex, stores P and zeroes the count; the next
						// five polls raise it to 5; the seventh finds 5 > 4 and publishes. The
						// rows are filled about 350 ms after the list comes to rest.
						publishProgress(dummyObj);
						alreadyPublished = true;
					} else if (listview != null && listview.getFirstVisiblePosition()==firstVisibleIndex
							&& !alreadyPublished){
						howLongOnSameSlide++;
					}
					else if (listview != null ){
						
						if (firstVisibleIndex != listview.getFirstVisiblePosition())
						{
							// A new position allows another publish and clears the adapter's
							// full-load flag.
							alreadyPublished = false;
							if (adapter!=null){
								adapter.setFullLoadNeeded(false);
							}
						}
						howLongOnSameSlide = 0;
						firstVisibleIndex = listview.getFirstVisiblePosition();
					}
				
				}  catch (Exception e) {
					//stop checking on any failure
					break;
				}
				

			}
			
			// The returned value is only passed through to onPostExecute, which ignores it.
			return dummyObj[0];
			
}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			int counter = 1;
			 // Runs on the UI thread and hands each visible adapter position to populateView,
			 // paired with visible child (position minus first visible plus one).
			 for (int i  = listview.getFirstVisiblePosition(); i <= listview.getLastVisiblePosition();i++) {
			 			Log.i("ValueOfI","" + i);
			 			adapter.populateView(i,listview.getChildAt(counter));
			        	counter++;
			 }
		}
		
		
		@Override
		protected void onPostExecute(Integer resultInt) {
			
			// Shows the no-internet dialog only while offline, only once, and never while the
			// activity is closing; failures to show it are ignored.
			if (!isOnline() && !offlineDecisionMade && !activityEnding){
				try{
				CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(GenericUser.this); 
					if (!activityEnding){
						 cdd.show();
						 offlineDecisionMade = true;
					}			
				} catch(Exception e){}
			}
			
			// New rows are appended only when no stage-of-life filter is set. indexOf compares
			// maps by content, so a row equal to one already shown is not added twice.
			if (adapter != null && queryDataLoaded.size() > queryDataLoadedForListView.size() && stageOfLifeFilter.length() < 1){
					

				// The first visible position and the pixel offset of its top edge are captured so
				// the list can be put back in the same place after the data set changes; with no
				// child yet the offset is 0.
				int firstVisPos = listview.getFirstVisiblePosition();
				int top;
				View firstVisView = listview.getChildAt(0);
				  if (firstVisView!=null){
				  top = firstVisView.getTop();
				  
				  } else{
					  top=0;
				  }
						
						for (int i=0;i<queryDataLoaded.size();i++){
							if (queryDataLoadedForListView.indexOf(queryDataLoaded.get(i))==-1){
								queryDataLoadedForListView.add(queryDataLoaded.get(i));
							}
						}
						// Layout is blocked while notifying and restoring the position, so the
						// list does not visibly jump between the two steps.
						listview.setBlockLayoutChildren(true);
						adapter.notifyDataSetChanged();
						listview.setSelectionFromTop(firstVisPos, top);
						listview.setBlockLayoutChildren(false);
						adapter.setFullLoadNeeded(true);
				
				// The progress footer is inflated and added only once per instance.
				if (footer == null){
					footer = getLayoutInflater().inflate(
				        R.layout.progress_bar, null);
				listview.addFooterView(footer);
				}
				
			}
			
			// The last parenthesised part also demands an empty list or first visible + 10 >
			// count, so in effect that rule decides. With 21 items and first visible 12, 12 + 10 =
			// 22 > 21 and a page is requested; with first visible 10, 20 > 21 fails and the timer
			// waits.
			if (mayBeTriggered && !noMoreQueries && listview!=null && adapter!=null && 
					(listview.getCount()==0 ||
				(listview.getFirstVisiblePosition()+10 > listview.getCount() || 
				((listview.getLastVisiblePosition() % 10) >= 6 && (listview.getLastVisiblePosition()+10 > listview.getCount())))) &&
				(listview.getCount()==0 ||
				(listview.getFirstVisiblePosition()+10 > listview.getCount())))
			{
				
				// Closed before onScrollChanged so later polls cannot start a second load before
				// QueryAndLoad reopens it.
				mayBeTriggered = false;	
				onScrollChanged();
				
			}
			
			if (!activityEnding && noMoreQueries && footer != null){
				listview.removeFooterView(footer);
			}
			
			// Neither this branch nor the failure branch starts a new ScrollTimer, so polling
			// stops there.
			if (needToResetArrays){
				resetArrayLists();
				needToResetArrays = false;
				if (idOfDetailViewEntered!=-1){
					Intent journalDetailView = new Intent(GenericUser.this, DetailView.class).putExtra("parent","GenericUser");
					startActivity(journalDetailView);
					finish();
				}
			} else if (failedToLoad){
				CustomDialogFailedToRetrieveJournalEntry cdd = new CustomDialogFailedToRetrieveJournalEntry(GenericUser.this); 
				 cdd.show();
				 cdd.setMessageText("Oops! Couldn't retrieve journal entry. Please try again.");
			}else if (!activityEnding){
				// Normal path: a new timer continues polling; an AsyncTask instance cannot be
				// executed twice, hence a fresh object each time.
				nextScrollTimer = new ScrollTimer();
				if (!Utilities.isVersionBelowHoneyComb()){ 
				    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				} else{
					nextScrollTimer.execute(0);
				}
				
			}
			
			}
	}
	
	
	//SCROLL TIMER ENDS ENCOURAGEMENTS STAY THE SAME
	
    //THREAD CLASS LOAD SOME DATA

	private ArrayList<QueryAndLoad> queryAndLoadRequests = new ArrayList<QueryAndLoad>();
	/**
	 * Every fetched entry in fetch order, filled from QueryAndLoad's background thread and read by
	 * ScrollTimer.onPostExecute on the UI thread.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoaded = new ArrayList<Map<String,AttributeValue>>();
	/**
	 * Backing list of the adapter; only ScrollTimer grows it, so rows appear after the next poll,
	 * not when a page arrives.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String,AttributeValue>>();
	private ArrayList<MyJournal.GenerateListEntryAsync> generateListEntryRequests = new ArrayList<MyJournal.GenerateListEntryAsync>();
	
	
	/**
	 * Loads one page of the selected user's entries in the background, then on the UI thread
	 * builds the adapter the first time and updates the paging flags that ScrollTimer reads.
	 */
	class QueryAndLoad extends AsyncTask<Integer, Map<String, AttributeValue>, Integer> {
		/**
		 * True when this page added fewer than ten entries, meaning the user's data has run out.
		 */
		boolean finalQuery = false;
		int originalQueryDataLoadedSize = 0;
		String myInstance = instanceId;
		@Override
		protected void onPreExecute(){
			final ProgressBar mProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
		}
		
	    @Override
	    protected Integer doInBackground(Integer... dummyObj) {
	    	// An empty result list means a fresh start, so paging begins again from the newest
	    	// entry.
	    	if (queryDataLoaded.size()==0){
	    		lastEvaluatedKey=null;
	    		overallCounter = 0;
	    	}
	    	long overallCounterAtStart = overallCounter;
	    	long overallCounterCopy = overallCounter;
	    	int loadedMinusJournals = queryDataLoaded.size() - JournalEntries.journals.size();
	    	originalQueryDataLoadedSize = queryDataLoaded.size();
		    	// A fetch happens for the first page or when a further page exists; with rows
		    	// already loaded and no key left, nothing is requested.
		    	if (queryDataLoaded.size() <= 0 || lastEvaluatedKey != null){
					// Page size is ten; the query, author enrichment and count merge all run here,
					// off the UI thread.
					for (Map<String, AttributeValue> item:queryAuthorJournalEntriesTable(selectedUser, 10)) 
					{
						queryDataLoaded.add(item); 
					}
				
		    	}
	    	
	    	
	    	// Example: 20 entries before, 7 returned, 27 < 30, so this page is final.
	    	if( queryDataLoaded.size() < originalQueryDataLoadedSize+10 && myInstance == instanceId)
	    	{
	    		finalQuery = true;
	    		
	    	}
	    	
	    	if( queryDataLoaded.size() == originalQueryDataLoadedSize && myInstance == instanceId)
	    	{
	    	}
			
		    	return 0;
		    	
	    }
		
		@Override
		protected void onProgressUpdate(Map<String, AttributeValue>... progress1) {
		}
		
		@Override
		protected void onPostExecute(Integer result1) {
			
			// The adapter is built only after the first page so instantiateAdapter can choose the
			// no-data header when nothing was found.
			if (adapter == null) {instantiateAdapter();}
			
			
			ProgressBar progress = (ProgressBar)findViewById(R.id.loadProgressBar);
			RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) progress.getLayoutParams();
			progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			progressParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// 60 dp in pixels, with + 0.5f rounding the cast; at density 2.0 that is 120.5, stored
			// as 120.
			progressParams.bottomMargin = (int) (60 * metrics.density + 0.5f);
			
			progress.setVisibility(View.GONE);
				
			// No key after a page means the service has nothing further.
			if (lastEvaluatedKey==null){
    			noMoreQueries=true;
    		}
			// A short page also ends paging, unless a cancel is under way.
			if (queryDataLoaded.size() != 0 && !noMoreQueries && !canceling && finalQuery){
				noMoreQueries=true;
			}
			// Reopens the gate so ScrollTimer may request the next page.
			mayBeTriggered = true;
			}
		}
	
	
	
	//THREAD CLASS END
	
	View footer = null;
	
	private ImageView filterByStageOfLifeIcon;
	private LinearLayout banner;
	
	private Context thisInstance;
	
	private int journalBatchCounter=0;
	/**
	 * Raised by ten each time a scroll load starts.
	 */
	private int journalListSizeObjective=10;
	
	/**
	 * Reads one day's entries from JournalEntries, newest first, starting after lastEvaluatedKey.
	 * If the day runs out before limit entries, it fills from earlier days through subQuery; it
	 * then loads the authors' User rows into the author lists and merges encouragement and prayer
	 * counts into the entries.
	 */
	private List<Map<String, AttributeValue>> queryJournalEntriesTable(long twentyMinutesAgoHash, String hash, String timestamptime, String entry, final int limit) {
   		QueryResult realTimeResult = null;
   			//CONDITION SPECIFYING WHAT THE HASH KEY SHOULD BE
   		Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
   				.withAttributeValueList(new AttributeValue().withN(""+twentyMinutesAgoHash));
   			
   				Map<String, Condition> keyConditions = new HashMap<String, Condition>();
   		   		keyConditions.put("timestampdate", hashKeyCondition);
   		
   			//Creates a request to run the query described below, and updates the Query Request Parameters
   			QueryRequest queryRequest = new QueryRequest()
   							.withTableName("JournalEntries")
   							.withKeyConditions(keyConditions)
   							.withAttributesToGet(Arrays.asList("timestampdate","timestamptime","author","tagIDs","entry","encouragements","prayers","numberOfEncouragements","numberOfPrayers","ebenezerStone","private","filePath"))
   							.withLimit(limit)
   							.withExclusiveStartKey(lastEvaluatedKey).withScanIndexForward(false);
   						
   			//Executing the query
   			Future<QueryResult> result=MainActivity.clientManager.ddb().queryAsync(queryRequest);
   			
   			//Waits for the result of the asynchronous call
   			try{
   				// Any failure leaves realTimeResult null; the loop below then throws, which is
   				// caught and ends paging with an empty page.
   				realTimeResult = result.get();
   			} catch (Exception e) {
			} 
   				
   			ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
   			try{
   			for (Map<String, AttributeValue> item : realTimeResult.getItems()) {
   					realTimeResultGetItems.add(item);
   				}
   				lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
   			} catch (NullPointerException e) {
   				lastEvaluatedKey = null;
   			} 
   			
   			//fill the result up with entries from earlier days
   			long counter = overallCounter+1;
   		    // Fills from older days only when some entries came back, fewer than limit, and the
   		    // current day has no further page. Example: limit 10 and 4 found asks subQuery for 6
   		    // more, starting at day overallCounter + 1 back from today.
   		    while ((realTimeResultGetItems.size() < limit
   		    		&& realTimeResultGetItems.size()!=0)
   		    		&& (lastEvaluatedKey==null)){
   		    	// Day number counter days before now, in the same whole-days-since-epoch form as
   		    	// timestampdate.
   		    	long dayHashKeyForSubQuery = ( (new Date().getTime()-(DateUtils.DAY_IN_MILLIS*counter)) / DateUtils.DAY_IN_MILLIS);
   		    	for (Map<String, AttributeValue> item:subQuery(dayHashKeyForSubQuery, (limit-realTimeResultGetItems.size()), counter)){
   		    		realTimeResultGetItems.add(item);
   		    	}
   		    	
   		    }
   			
   			
   			//query each author for full data set 
   			
   			ArrayList<String> authorArray = new ArrayList<String>();
   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
   				authorArray.add(item.get("author").getS());
   			}
   					
   			
   			// Results go into the author lists on the activity, not into the entries returned
   			// here.
   			retrieveMultipleItemsBatchGet(authorArray);
   			
   			//query encouragements and prayers
   			
   			ArrayList<String> timestamptimeArray = new ArrayList<String>();
   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
   				timestamptimeArray.add(item.get("timestamptime").getN());
   			}
   			realTimeResultGetItems=retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray,realTimeResultGetItems);
   			
   			// Counter is reset after every page.
   			journalBatchCounter=0;
   			return realTimeResultGetItems;
		
	}
	
	/**
	 * Reads entries carrying one tag from FindJournalEntryByTag, newest first, with its own paging
	 * key, then loads author rows and merges encouragement and prayer counts in the same way as
	 * the day query.
	 */
	private List<Map<String, AttributeValue>> queryTagJournalEntriesTable(String tag, final int limit) {
   		QueryResult realTimeResult = null;
   			//CONDITION SPECIFYING WHAT THE HASH KEY SHOULD BE
   		Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
   				.withAttributeValueList(new AttributeValue().withS(tag));
   			
   				Map<String, Condition> keyConditions = new HashMap<String, Condition>();
   		   		keyConditions.put("tag", hashKeyCondition);
   		
   			//Creates a request to run the query described below, and updates the Query Request Parameters
   			QueryRequest queryRequest = new QueryRequest()
   							.withTableName("FindJournalEntryByTag")
   							.withKeyConditions(keyConditions)
   							.withAttributesToGet(Arrays.asList("timestamptime","author","tagIDs","entry","encouragements","prayers","numberOfEncouragements","numberOfPrayers","ebenezerStone","private","filePath"))
   							.withLimit(limit)
   							.withExclusiveStartKey(lastEvaluatedKeyForTagTable).withScanIndexForward(false);
   						
   			//Executing the query
   			Future<QueryResult> result=MainActivity.clientManager.ddb().queryAsync(queryRequest);
   			
   			//Waits for the result of the asynchronous call
   			try{
   				realTimeResult = result.get();
   		
			}catch (InterruptedException e) {
				
				LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
		   		TextView exceptionText = new TextView(this);
		   		exceptionText.setText(e.getMessage());
		   		exceptionText.setTextSize(10);
				
				joinCommunityPrompt.addView(exceptionText);
				e.printStackTrace();
			}catch (ExecutionException e) {
				LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
		   		TextView exceptionText = new TextView(this);
		   		exceptionText.setText(e.getMessage());
		   		exceptionText.setTextSize(10);
				// The message is kept in rMessage.
				rMessage = e.getMessage();
				e.printStackTrace();
			}
   				
   			ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
   			 
   				for (Map<String, AttributeValue> item : realTimeResult.getItems()) {
   					realTimeResultGetItems.add(item);
   				}
   				// Null once the tag's entries are exhausted, so the next call would start over
   				// from the newest.
   				lastEvaluatedKeyForTagTable = realTimeResult.getLastEvaluatedKey();
   			
   			
   			//query each author for full data set 
   			
   			ArrayList<String> authorArray = new ArrayList<String>();
   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
   				authorArray.add(item.get("author").getS());
   			}
   			
   			retrieveMultipleItemsBatchGet(authorArray);
   			
   			//query encouragements and prayers
   			
   			ArrayList<String> timestamptimeArray = new ArrayList<String>();
   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
   				timestamptimeArray.add(item.get("timestamptime").getN());
   			}
   			realTimeResultGetItems=retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray,realTimeResultGetItems);
   			
   			return realTimeResultGetItems;
		
	}
	
	/**
	 * Reads one page of one user's entries from FindJournalEntryByUser, newest first, after
	 * lastEvaluatedKey, stamps the profile owner's details onto the entries they wrote and merges
	 * encouragement and prayer counts from JournalEntries.
	 */
	private List<Map<String, AttributeValue>> queryAuthorJournalEntriesTable(String username, final int limit) {
		   		QueryResult realTimeResult = null;
		   			//CONDITION SPECIFYING WHAT THE HASH KEY SHOULD BE
		   		Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
		   				.withAttributeValueList(new AttributeValue().withS(username));
		   			
		   				Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		   		   		keyConditions.put("username", hashKeyCondition);
		   		
		   			//Creates a request to run the query described below, and updates the Query Request Parameters
		   			QueryRequest queryRequest = new QueryRequest()
		   							.withTableName("FindJournalEntryByUser")
		   							.withKeyConditions(keyConditions)
		   							.withAttributesToGet(Arrays.asList("timestamptime","author","tagIDs","entry","encouragements","prayers","numberOfEncouragements","numberOfPrayers","ebenezerStone","private","filePath"))
		   							.withLimit(limit)
		   							.withExclusiveStartKey(lastEvaluatedKey).withScanIndexForward(false);
		   						
		   			//Executing the query
		   			Future<QueryResult> result=MainActivity.clientManager.ddb().queryAsync(queryRequest);
		   			
		   			//Waits for the result of the asynchronous call
		   			try{
		   				realTimeResult = result.get();
		   		
					}catch (InterruptedException e) {
						
						LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
				   		TextView exceptionText = new TextView(this);
				   		exceptionText.setText(e.getMessage());
				   		exceptionText.setTextSize(10);
						
						joinCommunityPrompt.addView(exceptionText);
						e.printStackTrace();
					}catch (ExecutionException e) {
						LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
				   		TextView exceptionText = new TextView(this);
				   		exceptionText.setText(e.getMessage());
				   		exceptionText.setTextSize(10);
						rMessage = e.getMessage();
						e.printStackTrace();
					}
		   				
		   			ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
		   			 
		   			// A failed query gives no entries and keeps the page key.
		   			if (realTimeResult != null){
		   				for (Map<String, AttributeValue> item : realTimeResult.getItems()) {
		   					realTimeResultGetItems.add(item);
		   				}
		   				// Advances the shared paging key; null here is what QueryAndLoad takes as
		   				// the last page.
		   				lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
		   			}
		   			
		   			ArrayList<String> authorArray = new ArrayList<String>();
		   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
		   				authorArray.add(item.get("author").getS());
		   			}
		   			
		   			//fill in the selected user's details on their own entries
		   			for (int i=0; i<realTimeResultGetItems.size();i++){
		   				// Only entries whose author equals selectedUser get the cached profile
		   				// fields, so the adapter needs no per-author lookup for them.
		   				if (realTimeResultGetItems.get(i).get("author").getS().equals(selectedUser)){
		   					realTimeResultGetItems.get(i).put("additional", new AttributeValue().withS(selectedUserName));
		   					realTimeResultGetItems.get(i).put("stageOfLife",new AttributeValue().withS(selectedUserStageOfLife));
		   					if (selectedUserProfilePic!=null){
		   						realTimeResultGetItems.get(i).put("profilepic",new AttributeValue().withS(selectedUserProfilePic));
		   					}
		   					
		   					// Stored as a number equal to the follower list size minus one, so the
		   					// placeholder-only list gives "0".
		   					realTimeResultGetItems.get(i).put("followers", new AttributeValue().withN(""+(selectedUserFollowers.size()-1)));
		   				}
		   			}
		   			
		   			//query encouragements and prayers
		   			
		   			ArrayList<String> timestamptimeArray = new ArrayList<String>();
		   			for (Map<String, AttributeValue> item:realTimeResultGetItems){
		   				timestamptimeArray.add(item.get("timestamptime").getN());
		   			}
		   			// The timestamps of this page drive a batch read from JournalEntries whose
		   			// counts are written into these same maps.
		   			realTimeResultGetItems=retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray,realTimeResultGetItems);
		   			
		   			return realTimeResultGetItems;
				
			}
	
	/**
	 * Walks back one day per pass, starting counterInput days before now, querying each day's
	 * JournalEntries newest first and asking only for the entries still missing. Example: limit 6,
	 * counterInput 3: it queries three days back, gets 2, records overallCounter = 3, then queries
	 * four days back with limit 4. The loop ends once at least limit entries are collected.
	 */
	private List<Map<String, AttributeValue>> subQuery(long dayHashKey, final int limit, long counterInput) {
		
			QueryResult realTimeResult = null;
   				long counter=counterInput;
   				ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
   			
   			do{ 
   				// The day number is computed from counter here, so the dayHashKey argument does
   				// not affect which day is read.
   				long dayHashKeyForSubQuery = ( (new Date().getTime()-(DateUtils.DAY_IN_MILLIS*counter)) / DateUtils.DAY_IN_MILLIS);
   				//CONDITION SPECIFYING WHAT THE HASH KEY SHOULD BE
   			Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
   					.withAttributeValueList(new AttributeValue().withN(""+dayHashKeyForSubQuery));
   				
   					Map<String, Condition> keyConditions = new HashMap<String, Condition>();
   			   		keyConditions.put("timestampdate", hashKeyCondition);
   			
   				//Creates a request to run the query described below, and updates the Query Request Parameters
   				QueryRequest queryRequest = new QueryRequest()
   								.withTableName("JournalEntries")
   								.withKeyConditions(keyConditions)
   								.withAttributesToGet(Arrays.asList("timestampdate","timestamptime","author","tagIDs","entry","encouragements","prayers","numberOfEncouragements","numberOfPrayers","ebenezerStone","private","filePath"))
   								.withLimit(limit-(realTimeResultGetItems.size()))
   								.withExclusiveStartKey(lastEvaluatedKey).withScanIndexForward(false);
   							
   				//Executing the query
   				Future<QueryResult> result=MainActivity.clientManager.ddb().queryAsync(queryRequest);
   				
   				//Waits for the result of the asynchronous call
   				try{
   					realTimeResult = result.get();
   			
				}catch (InterruptedException e) {
					
					LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
			   		TextView exceptionText = new TextView(this);
			   		exceptionText.setText(e.getMessage());
			   		exceptionText.setTextSize(10);
					
					joinCommunityPrompt.addView(exceptionText);
					e.printStackTrace();
				}catch (ExecutionException e) {
					LinearLayout joinCommunityPrompt = (LinearLayout)findViewById(R.id.joinCommunityPrompt);
			   		TextView exceptionText = new TextView(this);
			   		exceptionText.setText(e.getMessage());
			   		exceptionText.setTextSize(10);
					rMessage = e.getMessage();
					e.printStackTrace();
				}
				 
   					try{
   				for (Map<String, AttributeValue> item : realTimeResult.getItems()) {
   					realTimeResultGetItems.add(item);
   					
   				} }
   					catch(NullPointerException e){
   						//no results on this one
   					}
   					// Each pass overwrites the shared paging key with that day's result.
   					lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
   			//loop down to the next day to finish up
   			overallCounter=counter;
   			counter++;
   				} while ((realTimeResultGetItems.size()<limit));
   				return realTimeResultGetItems;
   		
	}
	
	/**
	 * Batch-reads the User rows of the given authors and appends name, follower count, stage of
	 * life and image path of each into the parallel author lists; it returns nothing and mutates
	 * only those lists.
	 */
	private void retrieveMultipleItemsBatchGet(ArrayList<String> authorArray) {
	    try {
	        String table1Name = "User";

	        // Create a map to hold the batch of information to be
	        // retrieved from the source table.
	         Map<String, KeysAndAttributes> requestItems = new
	         HashMap<String, KeysAndAttributes>();
	         List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();
	                
	                //logic to avoid duplicate primary keys
	                Set<String> authorHashSet = new LinkedHashSet<String>();
	                // Duplicate authors collapse to one key, because a batch may not name the same
	                // key twice; ["a", "b", "a"] requests a and b.
	                for (String author:authorArray){
	                   authorHashSet.add(author); 
	                }
	                for (String userEmail:authorHashSet){
	         		   tableKeys.add(new HashMap<String, AttributeValue>());
	      			 tableKeys.get(tableKeys.size()-1).put("username", new AttributeValue().withS(userEmail));
	              } 
	         requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));

	        // Create a new batch operation.
	        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

	        // Loop for handling unprocessed items
	        BatchGetItemResult result;
	        do {

	            System.out.println("Making the request.");

	            // Add the table to the batch request
	          batchGetItemRequest.withRequestItems(requestItems);
	          Future< BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
			        // Perform the batch get
	          result = futureResult.get();

	            // Map the source table's results
	            List<Map<String, AttributeValue>> table1Results = result
	                    .getResponses().get(table1Name);

	            if (table1Results != null) {
	                for (Map<String, AttributeValue> item : table1Results) {
	                	
	                			// Follower count is stored as text: the size of the follower set.
	                			authorsLoaded.add(item.get("username").getS());
	                			authorFollowersLoaded.add(""+item.get("followers").getSS().size());
	                	
	                	//add author name
	                	authorNamesLoaded.add(item.get("additional").getS());
	                	
	                	//add author stage of life
	                	authorStageOfLifeLoaded.add(item.get("stageOfLife").getS());
	                	
	                	//add author pic path
	                	if (item.get("filePath")!=null){
	                		// A filePath attribute wins over profilepic; an item with neither adds
	                		// no image entry.
	                		authorImagesLoaded.add(item.get("filePath").getS());
	                	}
	                	else if(item.get("profilepic")!=null){
	                		authorImagesLoaded.add(item.get("profilepic").getS());
	                	}
	                	
	                }
	            }

	            // Print items left to be processed
	            for (Map.Entry<String, KeysAndAttributes> pair : result
	                    .getUnprocessedKeys().entrySet()) {
	                System.out.println("Unprocessed key pair: "
	                        + pair.getKey() + ", " + pair.getValue());
	            }

	            // Only the leftover keys go into the next pass.
	            requestItems = result.getUnprocessedKeys();

	        } while (result.getUnprocessedKeys().size() > 0);

	    } catch (AmazonServiceException e) {
	        System.err.println("Failed to retrieve items.");
	    }catch (InterruptedException e) {
			e.printStackTrace();
		}catch (ExecutionException e) {
			e.printStackTrace();
		}
}
	
	/**
	 * Walks the static JournalEntries lists by index, hiding journals whose stage differs from
	 * stageSelection; for journals that match, it also applies the tag filter and records the ids
	 * of those still visible. stageOfLife must hold at least as many entries as journals.
	 */
	private void filterByStageOfLife(String stageSelection, Context context){
		visibleJournals.clear();
		for (int i=0; i < JournalEntries.journals.size();i++){
			//hide journals from other stages of life
			if ((!JournalEntries.stageOfLife.get(i).equals(stageSelection)) 
					){
				JournalEntries.journals.get(i).setVisibility(View.GONE);
			} else {
				JournalEntries.journals.get(i).setVisibility(View.VISIBLE);
				if (tagForFiltering != "none"){filterByTag(tagForFiltering,JournalEntries.journals.get(i).getId());}
				if (JournalEntries.journals.get(i).getVisibility()==View.VISIBLE){
					visibleJournals.add(JournalEntries.journals.get(i).getId());
				}
				
			}
			
		}
		banner.setVisibility(View.GONE);
	}
	
	/**
	 * Same stage rule as the other overload, for one journal at a given index, without tag
	 * filtering or recording visible ids.
	 */
	private void filterByStageOfLife(String stageSelection, int index){
			//hide the journal if it is from another stage of life
			if ((!JournalEntries.stageOfLife.get(index).equals(stageSelection))){
				JournalEntries.journals.get(index).setVisibility(View.GONE);
			} else {
				JournalEntries.journals.get(index).setVisibility(View.VISIBLE);
			}
				
			banner.setVisibility(View.GONE);
		}
		
	
	/**
	 * Hides a journal only when it has a non-empty tag list that lacks tagSelection; untagged
	 * journals or indexes beyond the tag list are left alone, and nothing is ever made visible
	 * here.
	 */
	private void filterByTag(String tagSelection, int index){
		
			//if the journal has tags and none of them match, hide it
			if ((JournalEntries.tagIDs.size()>index && JournalEntries.tagIDs.get(index) != null) && (JournalEntries.tagIDs.get(index).size() !=0 && JournalEntries.tagIDs.get(index).indexOf(tagSelection) == -1) 
					){
				JournalEntries.journals.get(index).setVisibility(View.GONE);
			}
	}
	/**
	 * Follows the shown user: refuses when it is the current user and asks a signed-out user to
	 * sign in. Otherwise it writes the whole updated follower and following sets to both User
	 * rows, stores a notification, pushes a message to the owner's endpoints and switches the
	 * button to unfollow. The writes are not awaited, so the UI changes even if they fail.
	 */
	View.OnClickListener followButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			if (User.currentUserEmail != null){
				if (User.currentUserEmail.equals(selectedUser)){
					CustomDialogClass cdd= new CustomDialogClass(GenericUser.this); 
					cdd.show();
					cdd.setMessageText("You may not follow yourself.");
				} else {
						//UPDATING SELECTED USER'S ROW
						User.currentFollowing.add(selectedUser);
						Map<String, AttributeValueUpdate> newUserMapForGenericUser = new HashMap<String,AttributeValueUpdate>();
						Map<String, AttributeValue> newUserMapKeyForGenericUser = new HashMap<String, AttributeValue>();
						newUserMapKeyForGenericUser.put("username", new AttributeValue().withS(selectedUser));
						
						selectedUserFollowers.add(User.currentUserEmail);
			               
						// AttributeValueUpdate defaults to the PUT action, so the stored set is
						// replaced by the full local list, "none" placeholder included.
						newUserMapForGenericUser.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(selectedUserFollowers)));
						UpdateItemRequest newUserRequestForGenericUser = new UpdateItemRequest().withTableName("User").withKey(newUserMapKeyForGenericUser).withAttributeUpdates(newUserMapForGenericUser);
						MainActivity.clientManager.ddb().updateItemAsync(newUserRequestForGenericUser);
						
						//UPDATING CURRENT USER'S ROW
						Map<String, AttributeValueUpdate> newUserMap = new HashMap<String,AttributeValueUpdate>();
						Map<String, AttributeValue> newUserMapKey = new HashMap<String, AttributeValue>();
						newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
			               
						newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
						UpdateItemRequest newUserRequest = new UpdateItemRequest().withTableName("User").withKey(newUserMapKey).withAttributeUpdates(newUserMap);
						MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
						
						// The current time in milliseconds becomes the range key of the new
						// Notifications item under the followed user's name.
						Date timeStampForPrayer = new Date();
						long prayertimestamp = timeStampForPrayer.getTime();
						
						//notify the selected user that they are being followed
							Map<String, AttributeValue> newNotificationMap = new HashMap<String,AttributeValue>();
							newNotificationMap.put("username", new AttributeValue().withS(selectedUser));
							newNotificationMap.put("timestamp", new AttributeValue().withN(""+prayertimestamp));
							newNotificationMap.put("author", new AttributeValue().withS(User.currentUserEmail));
							newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName +" is following you."));
							Map<String, AttributeValue> notificationKey = new HashMap<String, AttributeValue>();
							notificationKey.put("username", new AttributeValue().withS(selectedUser));
							notificationKey.put("timestamp", new AttributeValue().withN(""+prayertimestamp));
							
							PutItemRequest newNotificationsRequest = new PutItemRequest().withTableName("Notifications").withItem(newNotificationMap);
							MainActivity.clientManager.ddb().putItemAsync(newNotificationsRequest);
							//notify user that journal author is being followed
							if (journalAuthorSnsArnEndpoint!=null){
				    			// Enabling each endpoint and publishing happen on a background
				    			// task; any failure, for one endpoint or all, is ignored.
				    			AsyncTask<Void,Void,Void>  gcmCallout = new AsyncTask<Void,Void,Void>(){
				    				@Override
							    	protected Void doInBackground(Void... arg0) {
				    					try{
											AWSCredentials credentials=AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
											AmazonSNSClient snsClient = new AmazonSNSClient(credentials);
											for (String endPoint:journalAuthorSnsArnEndpoint){
												Map<String, String> attributeMap= new HashMap<String, String>();
												attributeMap.put("Enabled", "true");
					            	    		SetEndpointAttributesRequest request = new SetEndpointAttributesRequest()
					            	    			.withEndpointArn(endPoint)
					            	    			.withAttributes(attributeMap);
					            	    		//publish message
					            	    		snsClient.setEndpointAttributes(request);
					            	    		PublishRequest publishRequest = new PublishRequest();
					            	    		
					            	    		// The message uses the follower's first word of
					            	    		// name, for example "Mary Ann" gives "Mary is now
					            	    		// following your journal!".
					            	    		int firstSpaceIndex = User.currentUserName.indexOf(" ");
					        					if (firstSpaceIndex < 0){
					        						firstSpaceIndex = User.currentUserName.length();
					        					}
					            	    		
					        					String message = User.currentUserName.substring(0,firstSpaceIndex)+" is now following your journal!";
					        					publishRequest.setMessage(message);
					            	    		publishRequest.setTargetArn(endPoint);
					            	    		snsClient.publish(publishRequest);
											}
				    					}catch (Exception e){
				    						//do nothing
				    					}
				    					return null;
				    				}
				    				};
				    				gcmCallout.execute();
						}
							
						// The header lives inside the list, and these activity-level lookups find
						// its views once the list is showing, switching the toggle to its unfollow
						// state.
						TextView followOrUnfollowText = (TextView) findViewById(R.id.followOrUnfollowText);
						followOrUnfollowText.setText("UNFOLLOW");
						ImageView followOrUnfollowIconImageView = (ImageView)findViewById(R.id.followOrUnfollowIcon);
						followOrUnfollowIconImageView.setImageResource(R.drawable.unfollow);
						LinearLayout followOrUnfollowLayout = (LinearLayout) findViewById(R.id.followLayout);
						followOrUnfollowLayout.setOnClickListener(unfollowButton);
						
						
						CustomDialogFollowClass cdd= new CustomDialogFollowClass(GenericUser.this); 
						cdd.show();
						cdd.setMessageText("You are now following " + selectedUserName + ".");
				}
			}else { //if no one is logged in
				CustomDialogCreateAccountClass cdd= new CustomDialogCreateAccountClass(GenericUser.this,"GenericUser"); 
				cdd.show();
				cdd.setMessageText("To follow "+selectedUserName+", please sign in or create a free Faith Journal account.");
			}
		}
	};
	
	/**
	 * Reverses followButton: removes the user from both local lists, writes both full sets back
	 * with PUT, and restores the follow state of the button.
	 */
	View.OnClickListener unfollowButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			User.currentFollowing.remove(selectedUser);
			Map<String, AttributeValueUpdate> newUserMapForGenericUser = new HashMap<String,AttributeValueUpdate>();
			Map<String, AttributeValue> newUserMapKeyForGenericUser = new HashMap<String, AttributeValue>();
			newUserMapKeyForGenericUser.put("username", new AttributeValue().withS(selectedUser));
			
			selectedUserFollowers.remove(User.currentUserEmail);
               
			newUserMapForGenericUser.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(selectedUserFollowers)));
			UpdateItemRequest newUserRequestForGenericUser = new UpdateItemRequest().withTableName("User").withKey(newUserMapKeyForGenericUser).withAttributeUpdates(newUserMapForGenericUser);
			MainActivity.clientManager.ddb().updateItemAsync(newUserRequestForGenericUser);
			
			//UPDATING CURRENT USER'S ROW
			Map<String, AttributeValueUpdate> newUserMap = new HashMap<String,AttributeValueUpdate>();
			Map<String, AttributeValue> newUserMapKey = new HashMap<String, AttributeValue>();
			newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
               
			newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
			UpdateItemRequest newUserRequest = new UpdateItemRequest().withTableName("User").withKey(newUserMapKey).withAttributeUpdates(newUserMap);
			MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
			
			
				TextView followOrUnfollowText = (TextView) findViewById(R.id.followOrUnfollowText);
				followOrUnfollowText.setText("FOLLOW");
				ImageView followOrUnfollowIconImageView = (ImageView)findViewById(R.id.followOrUnfollowIcon);
				followOrUnfollowIconImageView.setImageResource(R.drawable.follow);
				LinearLayout followOrUnfollowLayout = (LinearLayout) findViewById(R.id.followLayout);
				followOrUnfollowLayout.setOnClickListener(followButton);
				CustomDialogFollowClass cdd= new CustomDialogFollowClass(GenericUser.this); 
				cdd.show();
				cdd.setMessageText("You are no longer following " + selectedUserName + ".");
			
		}
	};

	
	/**
	 * Clears the shared journal lists and paging state before opening the main list.
	 */
	View.OnClickListener homeButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			resetArrayLists();
			Intent mainActivity = new Intent(GenericUser.this, MainActivity.class).putExtra("parent","GenericUser");
			startActivity(mainActivity);
			finish();
		}
	};
	
	
	/**
	 * Cancels every page load and list-entry task, then clears the detail-view marker before
	 * resetArrayLists so the paging keys are dropped too, and opens the new-entry screen.
	 */
	View.OnClickListener offlineDialogMessageButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			for (QueryAndLoad request:queryAndLoadRequests){
				request.cancel(true);
			}
			for (MyJournal.GenerateListEntryAsync request:generateListEntryRequests){
				request.cancel(true);
			}
			canceling=true;
			idOfDetailViewEntered=-1;
			resetArrayLists();
			Intent addNewEntryOffline = new Intent(GenericUser.this, AddNewJournalEntry.class).putExtra("parent","GenericUser");
			startActivity(addNewEntryOffline);
			finish();
		}
	};
	
	
	View.OnClickListener exceptionTextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			TextView exceptionText = (TextView)findViewById(R.id.exceptionText);
			exceptionText.setText(exceptionTextMessage);
		}
	};
	

	
	/**
	 * My Journal, My Community and Notifications open only for a signed-in user; otherwise a
	 * create-account dialog is shown, tagged with the screen that was asked for.
	 */
	View.OnClickListener myJournalButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (User.currentUserEmail != null){
			
				Intent myJournal = new Intent(GenericUser.this, MyJournal.class).putExtra("parent","GenericUser");
				
				startActivity(myJournal);
				finish();
			}else{
				CustomDialogCreateAccountClass cdd= new CustomDialogCreateAccountClass(GenericUser.this,"MyJournal"); 
				cdd.show();
				cdd.setMessageText("To start your own journal, please sign in or create a free Faith Journal account.");
			}
		}
	};
	
View.OnClickListener myCommunityButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (User.currentUserEmail != null){
			
				Intent myCommunity = new Intent(GenericUser.this, MyCommunity.class).putExtra("parent","GenericUser");
				
				startActivity(myCommunity);
				finish();
			}else{
				CustomDialogCreateAccountClass cdd= new CustomDialogCreateAccountClass(GenericUser.this,"MyCommunity"); 
				cdd.show();
				cdd.setMessageText("To visit your own community, please sign in or create a free Faith Journal account.");
			}
		}
	};
	
	View.OnClickListener notificationsButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (User.currentUserEmail != null){
			
				Intent notifications = new Intent(GenericUser.this, Notifications.class).putExtra("parent","GenericUser");
				
				startActivity(notifications);
				finish();
			} else{
				CustomDialogCreateAccountClass cdd= new CustomDialogCreateAccountClass(GenericUser.this,"Notifications"); 
				cdd.show();
				cdd.setMessageText("To see your notifications, please sign in or create a free Faith Journal account.");
			}
		}
	};
	
	
	View.OnClickListener internalBackButton = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Set first so finish() does not push this screen back onto the back stack.
			pressedABackButton=true;
			decideDestinationAndExecute();
		}
	};
	
	@Override
	public void onPause(){
		// Preferences are saved every time the activity pauses, before the superclass call.
		Utilities.updatePreferences(this);
		
		super.onPause();
	}
	
	/**
	 * Maps a stage name to its ribbon icon; the empty string gets the plain circle and any value
	 * not listed gets the empty-nester icon.
	 */
	private void setStageOfLifeIcon(ImageView stageOfLifeIcon, String stage){
		if (stage.equals("")){
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_circle);
		} else if (stage.equals("TEEN")) {
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_teen);
		} else if (stage.equals("SINGLE")){
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_single);
		} else if (stage.equals("MARRIED")){
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married);
		} else if (stage.equals("MARRIED WITH KIDS")){
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married_with_kids);
		} else  {
			stageOfLifeIcon.setImageResource(R.drawable.list_view_stage_empty_nester);
		}
	}
	
/**
 * Reports whether an active network exists and is connected; no active network counts as offline.
 */
public boolean isOnline() {
		
		//CONNECTIVITY SERVICE SERVES UP ITS CURRENT STATE OF DEVICE
		ConnectivityManager cm =
		        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
	
		if (netInfo != null && netInfo.isConnected())
		{
		return true;
		}
		else
		{

	        return false;
		}

	}
	
	private void exit()
	{
	    finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_journal, menu);
		return true;
	}
	
					/**
					 * Hides journals whose author is not in User.currentFollowing; entries without
					 * an author value stay as they are.
					 */
					private void filterByFollowedAuthors(){
						
			for (int i=0; i < JournalEntries.journals.size();i++){
				//hide journals by authors the user doesn't follow
				if ((!JournalEntries.author.isEmpty() && i < JournalEntries.author.size() && JournalEntries.author.get(i) != null && (User.currentFollowing.indexOf(JournalEntries.author.get(i)) == -1)) 
						)
				{
					JournalEntries.journals.get(i).setVisibility(View.GONE);
				}
			
			}
	}
			/**
			 * Closes the load gate, raises the size objective and starts a new QueryAndLoad, which
			 * continues from the static paging key.
			 */
			public void onScrollChanged(){
				
				 mayBeTriggered=false;
				 journalListSizeObjective+=10;
				 exceptionTextMessage = "OnScroll triggered";
				 
								int highestID=0;
								//highest ID
								for (int i=0; i < JournalEntries.journals.size();i++){
									if (JournalEntries.journals.get(i).getId() > highestID){
										highestID=JournalEntries.journals.get(i).getId();
									}
								}
								//create a new Query and Load instance
						   		queryAndLoadRequests.add(new QueryAndLoad());
						   		if (!Utilities.isVersionBelowHoneyComb()){ 
						   		    queryAndLoadRequests.get(queryAndLoadRequests.size()-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
						   		} else{
						   			queryAndLoadRequests.get(queryAndLoadRequests.size()-1).execute(0);
						   		}
							 }
				
				 /**
				  * Only closes the upward gate and raises the size objective; it starts no load.
				  */
				 public void onScrollChangedForGoingUpwards(int idAsStartingPoint){
					 
					 mayBeTriggeredForGoingUpwards=false;
					 journalListSizeObjective+=10;
					 
				 }
			
    /**
     * Stops the timer and list-entry tasks, records journal heights, drops the paging keys unless
     * a detail view is marked, and empties the static JournalEntries lists.
     */
    private void resetArrayLists(){
    	
    	if (nextScrollTimer != null){
    		nextScrollTimer.cancel(true);
   		 }
    	
    	for(QueryAndLoad request:queryAndLoadRequests){
    	}
    	canceling=true;
    	for(MyJournal.GenerateListEntryAsync request:generateListEntryRequests){
    		request.cancel(true);
    	}
    	
    	// A height is appended for index i only when exactly i heights are stored, so earlier
    	// heights are kept; with 5 stored and 8 entries loaded, indexes 5 to 7 are added when
    	// their views exist.
    	for (int i=0; i<queryDataLoaded.size();i++){
			if (i<JournalEntries.journals.size() && persistentJournalHeights.size()==i){
    			persistentJournalHeights.add(i, JournalEntries.journals.get(i).getHeight());
			}
		}
    	
    	if (idOfDetailViewEntered==-1){
    		lastEvaluatedKey=null;
    		lastEvaluatedKeyForTagTable = null;
    		overallCounter = 0; 
    	}
    	
    	// The do-while retries the whole pass, swallowing any exception, until all four static
    	// lists are empty.
    	do {
   		 try {
		 	for (RelativeLayout journal:JournalEntries.journals){
		 		journal.destroyDrawingCache();
		 		JournalEntries.journals.remove(journal);
		 	}
		 	for (int i=0; i<JournalEntries.tagIDs.size();i++){
		 		JournalEntries.tagIDs.get(i).clear();
		 		JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
		 		JournalEntries.stageOfLife.remove(i);
		 		JournalEntries.timestamptime.remove(i);
		 		JournalEntries.journals.remove(i);
		 	}
		 	JournalEntries.timestamptime.clear();
		 	JournalEntries.journals.clear();
		 	JournalEntries.tagIDs.clear();
		 	JournalEntries.stageOfLife.clear();
   		 } catch (Exception e){}
   	 } while (JournalEntries.timestamptime.size()>0 || JournalEntries.tagIDs.size()>0 || JournalEntries.stageOfLife.size()>0  || JournalEntries.journals.size()>0);
    	 
    }
	
	/**
	 * Releases journal drawing caches and empties the shared lists, then flags and cancels the
	 * timer so it neither shows dialogs nor schedules another run.
	 */
	@Override
	public void onDestroy(){
		for (RelativeLayout journal:JournalEntries.journals){
	 		journal.destroyDrawingCache();
	 	}
	 	for (int i=0; i<JournalEntries.tagIDs.size();i++){
	 		JournalEntries.tagIDs.get(i).clear();
	 		JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
	 		JournalEntries.stageOfLife.remove(i);
	 	}
	 	JournalEntries.journals.clear();
	 	JournalEntries.tagIDs.clear();
	 	JournalEntries.stageOfLife.clear();
	 	if (nextScrollTimer != null){
	 		nextScrollTimer.activityEnding = true;
	 		nextScrollTimer.cancel(true);
	 	}
	 	super.onDestroy();
	}

    //END SCROLL CHANGED
    
	 private BlockingListView listview = null;
	 /**
	  * Built once in instantiateAdapter over queryDataLoadedForListView; ScrollTimer treats null
	  * as "not ready yet".
	  */
	 private GenericUserJournalListViewArrayAdapter adapter = null;
	 TextView authorFollowersForWallpaper;
	 
	 /**
	  * Push endpoints of the profile owner, filled in onCreate and used by followButton.
	  */
	 private ArrayList<String> journalAuthorSnsArnEndpoint = new ArrayList<String>();
	/**
	 * Builds the list header from the profile fields loaded in onCreate and attaches the adapter.
	 * Photo and wallpaper come from S3 through presigned URLs valid for one hour, named after
	 * selectedUser with a ".bmp" suffix and served as image/bmp; signing happens locally, so no
	 * request is made here.
	 */
	private void instantiateAdapter(){
		
		View header = null;
		if (queryDataLoaded.isEmpty()){
			header = getLayoutInflater().inflate(
			        R.layout.no_data_generic_user_header, null);
		} else{
		  header = getLayoutInflater().inflate(
			        R.layout.generic_user_header, null);
		}
	    
	    ResponseHeaderOverrides overrideForAuthorImage = new ResponseHeaderOverrides();
	    overrideForAuthorImage.setContentType("image/bmp");
	    
	    GeneratePresignedUrlRequest urlRequestForAuthorImage =
	            new GeneratePresignedUrlRequest("faithapps/profilephotos", selectedUser+".bmp");
	   urlRequestForAuthorImage.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
	   urlRequestForAuthorImage.setResponseHeaders(overrideForAuthorImage);
	   AWSCredentials credentials=AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
	   AmazonS3Client s3Client = new AmazonS3Client(credentials);
	   URL urlForAuthorImage = s3Client.generatePresignedUrl(urlRequestForAuthorImage);
		
		
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
	    override.setContentType("image/bmp");
	    
	    GeneratePresignedUrlRequest urlRequest =
	            new GeneratePresignedUrlRequest("faithapps/wallpaperpictures", selectedUser+".bmp");
	   urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
	   urlRequest.setResponseHeaders(override);
	   URL url = s3Client.generatePresignedUrl(urlRequest);
		
		
		  RemoteImageView authorImageView = null;
				
				RemoteImageView actualWallpaperImage = null;
				actualWallpaperImage = (RemoteImageView) header.findViewById(R.id.wallpaperImageView);
				authorImageView = (RemoteImageView) header.findViewById(R.id.authorImage);
		
		        authorImageView.initialize(GenericUser.this, urlForAuthorImage.toString(),null,null,false,authorImageView.getAttributeSet(),true,56);
		        actualWallpaperImage.initialize(GenericUser.this, url.toString(),null,null,false);
		        
		        // The remote wallpaper is loaded only for a custom value; null or
		        // "defaultWallpaper" uses the bundled drawable.
		        if (selectedUserWallpaper!= null && !selectedUserWallpaper.equals("defaultWallpaper")){
		        	actualWallpaperImage.loadImage();
		        } else{
		        	actualWallpaperImage.setImageResource(R.drawable.default_wallpaper_and_journal);
		        }
		        
		        // The remote photo is loaded only when profilepic contains "@"; otherwise the
		        // anonymous image is shown.
		        if ((selectedUserProfilePic != null) && (selectedUserProfilePic.indexOf("@")!=-1))
		        {	
		        	authorImageView.loadImage();
		        }else{
		        	authorImageView.setImageResource(R.drawable.anonymous);
		        }
		        
		        	TextView authorName = ((TextView)header.findViewById(R.id.authorName));
		        	authorName.setTypeface(quickSandBold);

				TextView authorFollowers = (TextView)header.findViewById(R.id.authorFollowers);
				authorFollowersForWallpaper = authorFollowers;
				authorName.setText(selectedUserName);
				// Minus one, so the "none" placeholder alone shows "0 FOLLOWERS".
				authorFollowers.setText(
						(selectedUserFollowers.size()-1) + " FOLLOWERS");
					authorFollowers.setTypeface(quickSandBold);
				
				//check stage of life filter
				
				ImageView stageOfLifeIcon = (ImageView) header.findViewById(R.id.stageOfLifeRibbonIcon);
				setStageOfLifeIcon(stageOfLifeIcon,selectedUserStageOfLife);
				
				
				
				TextView authorBiography = (TextView) header.findViewById(R.id.authorBiography);
				authorBiography.setTypeface(karla);
				authorBiography.setTextSize(16.9f);
				authorBiography.setText(selectedUserBiography);
				
				TextView followOrUnfollowText = (TextView) header.findViewById(R.id.followOrUnfollowText);
				followOrUnfollowText.setTypeface(quickSandBold);
				
				// The toggle starts in unfollow state when the current user already follows this
				// profile.
				if (User.currentFollowing.contains(selectedUser)){
					followOrUnfollowText.setText("UNFOLLOW");
					ImageView followOrUnfollowIconImageView = (ImageView)header.findViewById(R.id.followOrUnfollowIcon);
					followOrUnfollowIconImageView.setImageResource(R.drawable.unfollow);
					LinearLayout followOrUnfollowLayout = (LinearLayout) header.findViewById(R.id.followLayout);
					followOrUnfollowLayout.setOnClickListener(unfollowButton);
				} else{
					LinearLayout followOrUnfollowLayout = (LinearLayout) header.findViewById(R.id.followLayout);
					followOrUnfollowLayout.setOnClickListener(followButton);
				}
				
				listview = (BlockingListView) findViewById(R.id.listViewList);
				
				// The header is added before setAdapter, which older Android versions require for
				// header views.
				listview.addHeaderView(header);
				adapter = new GenericUserJournalListViewArrayAdapter(GenericUser.this, queryDataLoadedForListView);
				
				// Assign adapter to ListView
		        listview.setAdapter(adapter);
		        adapter.setParentListView(listview);
        
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
private boolean pressedABackButton = false;
private ArrayList<TextView> followersTextsFromJournals = new ArrayList<TextView>();
@Override
public void onBackPressed() {
	// Back goes through the app's own back stack rather than the default activity stack.
	pressedABackButton=true;
	decideDestinationAndExecute();
}

/**
 * Every exit path ends here. A refresh resets the shared lists; a forward move records this screen
 * and its user on the back stack so a later back can reopen it. In all cases the timer is stopped
 * and refreshing cleared.
 */
@Override
public void finish(){
	
	if (refreshing){
		resetArrayLists();
	 } else if (!pressedABackButton){
		HierarchyControl.addToBackStack("GenericUser", "unknown");
		HierarchyControl.addGenericUserEmail(selectedUser);
	}
	if (nextScrollTimer != null){
		nextScrollTimer.activityEnding = true;
		nextScrollTimer.cancel(true);
	 }
   refreshing=false; 
   super.finish();
}

/**
 * A load failure is handled like pressing back.
 */
public void handleLoadFailure(){
	pressedABackButton=true;
	decideDestinationAndExecute();
}

/**
 * Pops the next destination from HierarchyControl and starts that screen before finishing; the
 * follower lists get "MyCommunity" as parent, most others "MainActivity", and an unknown
 * destination just finishes.
 */
private void decideDestinationAndExecute(){
	intendedDestination = HierarchyControl.getDestinationFromBackStack();
	if (intendedDestination.equals("MainActivity")){
		Intent mainActivity = new Intent(GenericUser.this, MainActivity.class);
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("MyCommunity")){
		Intent mainActivity = new Intent(GenericUser.this, MyCommunity.class).putExtra("parent","MainActivity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("MyJournal")){
		Intent mainActivity = new Intent(GenericUser.this, MyJournal.class).putExtra("parent","MainActivity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("Notifications")){
		Intent mainActivity = new Intent(GenericUser.this, Notifications.class).putExtra("parent","MainActivity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("MyFollowers")){
		Intent mainActivity = new Intent(GenericUser.this, MyFollowers.class).putExtra("parent","MyCommunity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("PeopleIFollow")){
		Intent mainActivity = new Intent(GenericUser.this, PeopleIFollow.class).putExtra("parent","MyCommunity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("GenericUser")){
		Intent mainActivity = new Intent(GenericUser.this, GenericUser.class).putExtra("parent","MainActivity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("DetailView")){
		Intent mainActivity = new Intent(GenericUser.this, DetailView.class).putExtra("parent","MainActivity");
		startActivity(mainActivity);
		finish();
	}else if (intendedDestination.equals("SearchByTag")){
		Intent mainActivity = new Intent(GenericUser.this, SearchByTag.class);
		startActivity(mainActivity);
		finish();
	}
	else{
		finish();
	}
	
}
}
