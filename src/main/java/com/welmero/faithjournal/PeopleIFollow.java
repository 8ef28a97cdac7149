package com.welmero.faithjournal;

import android.annotation.SuppressLint;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Lists the users the current user follows. A repeating ScrollTimer drives the offline check and
 * the one-time load.
 */
public class PeopleIFollow extends Activity 
{
	
	// this will keep track of the scroll and call update function
	ScrollTimer nextScrollTimer;
	
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	
	// this keeps track of which screen we came from if it wasn't the current screen.  This is 
	// helpful for determining which screen the back button will return to when the user hits back.
	private String intendedDestination = "";
	
	// create the listview control
	private BlockingListView listview = null;
	
	// create a reference to the phone's display
	DisplayMetrics metrics;
	
	// make the custom adapter needed to populate the listview
	private FollowersFollowingListViewArrayAdapter adapter = null;
	
	// this holds the user items loaded from dynamo for the listview
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue>>();
	
	/**
	 * While this is false, every tick that finds the device offline builds and shows another
	 * no-internet dialog.
	 */
	private boolean offlineDecisionMade = false;
	
	public static boolean shouldRecreate = false;
	
	// When set, the timer sends the user on to the generic user page.
    public static boolean needToResetArrays = false;
	
	// determines whether the table has been queried already
	private boolean itemsRetrieved = false;
	
	@Override
    public void onStart() 
	{
        super.onStart();		
        // Report this screen view to analytics
        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        t.setScreenName("People I Follow");
        t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		
		// clear out the ram usage
		System.gc();
			
		// This tells us which page we came from.
		Bundle extras = getIntent().getExtras();
		
		// Without extras, intendedDestination keeps its empty default.
		if (extras != null)
			intendedDestination = extras.getString("parent");		
		
		setContentView(R.layout.people_i_follow);
		
		metrics = getResources().getDisplayMetrics();
		
		// instantiate the fonts
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		
		// Start the timer task.  Its onPostExecute runs after the delay, updates the ui,
		// then starts the next timer.
		nextScrollTimer = new ScrollTimer(); 

		// on honeycomb and later, run the timer on the thread pool executor
		if(!Utilities.isVersionBelowHoneyComb()) 
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		else
			nextScrollTimer.execute(0);
		
		// if the user was not already logged in when the app was started, log in now
		if (!User.userIsLoggedIn)
		{		
			Utilities.persistentLogIn(this);
		}
			
        // set the screen title
		TextView screenTitle = (TextView) findViewById(R.id.screenTitle);
		screenTitle.setText("people i follow");
		screenTitle.setTypeface(quickSand);
		
		// find the backarrow so we can listen for it being pressed
		ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
		backArrow.setOnClickListener(internalBackButton);
		
        // find the myjournal button so we can listen for it being pressed
		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);

        // listen for the home page button being pressed
        ImageView listView = (ImageView) findViewById(R.id.menuListView);
        listView.setOnClickListener(homeButton);

		// find the "you're not following anybody yet" textview and make sure it doesn't show up
		// before we've checked to see if the user is following anybody
		TextView getActiveInFaithJournal = (TextView) findViewById(R.id.getActiveInFaithJournal);
		// The message stays hidden until the first timer tick decides whether there is anything to
		// show.
		getActiveInFaithJournal.setVisibility(View.GONE);
		
        ImageView myNotifications = (ImageView) findViewById(R.id.menuNotifications);
        myNotifications.setOnClickListener(notificationsButton);
		
		// show the my community menu button in its active state
		ImageView menuMyCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		menuMyCommunity.setImageResource(R.drawable.menu_my_community_active);
		
		// find the menu my community layout container
    	RelativeLayout menuMyCommunityLayout = (RelativeLayout) findViewById(R.id.menuMyCommunityLayout);
		
		// as we add this red line under the "my community" button
    	ImageView redLine = new ImageView(this);
		redLine.setImageResource(R.drawable.menu_red_line);
		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		menuMyCommunityLayout.addView(redLine, redLineParams);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.people_ifollow, menu);
		return true;
	}

	
	// This listens for the internal journal arrow back button being pressed
	View.OnClickListener internalBackButton = new View.OnClickListener() {
	    public void onClick(View v) {

    		Intent myCommunity = new Intent(PeopleIFollow.this, MyCommunity.class);	    		
    		startActivity(myCommunity);	
    		finish();
	    }
	};

	// This listens for the my journal arrow button being pressed
	View.OnClickListener myJournalButton = new View.OnClickListener() {
	    public void onClick(View v) {

    		Intent myJournal = new Intent(PeopleIFollow.this, MyJournal.class).putExtra("parent", "PeopleIFollow");	    		
    		startActivity(myJournal);	
    		finish();
	    }
	};

	// This listens for the notifications button being pressed
	View.OnClickListener notificationsButton = new View.OnClickListener() {
	    public void onClick(View v) {

    		Intent notifications = new Intent(PeopleIFollow.this, Notifications.class).putExtra("parent", "PeopleIFollow");	    		
    		startActivity(notifications);	
    		finish();
	    }
	};
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	}

	// This listens for the home button being pressed
	View.OnClickListener homeButton = new View.OnClickListener() {
	    public void onClick(View v) {

    		Intent mainActivity = new Intent(PeopleIFollow.this, MainActivity.class).putExtra("parent", "PeopleIFollow");	    		
    		startActivity(mainActivity);	
    		finish();
	    }
	};
	
	// This listens for a user button being pressed so that the app can direct them to someone elses profile
	View.OnClickListener genericUserButton = new View.OnClickListener() {
	    // selectedUser is read from the clicked view's content description, so every clickable row
	    // must set one. A view without it throws here.
	    public void onClick(View v) {

	    	// this tells the generic user which user id the viewer is wishing to view
        	GenericUser.selectedUser = v.getContentDescription().toString();
        
    		Intent genericUserJournal = new Intent(PeopleIFollow.this, GenericUser.class).putExtra("parent", "PeopleIFollow");
    		startActivity(genericUserJournal);
    		finish();
	    }
	};

	// This listens for the offline dialog message button being pressed
	View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() {
	    public void onClick(View v) {
	    	
    		Intent addNewEntryOffline = new Intent(PeopleIFollow.this, AddNewJournalEntry.class).putExtra("parent", "PeopleIFollow");
    		startActivity(addNewEntryOffline);
    		finish();
	    }
	};
	
	
    // This listens for the back button being pressed and sends it to the my community screen
	@Override
	public void onBackPressed() {
	
        // Back always goes to MyCommunity, whatever screen opened this one.
        Intent myCommunity = new Intent(this, MyCommunity.class);
        startActivity(myCommunity);
        finish();
		
	}
	
	/**
	 * Goes to the activity named by intendedDestination. Any unmatched value goes to MainActivity.
	 */
	private void decideDestinationAndExecute() 
	{

		if (intendedDestination.equals("MainActivity"))
		{
    		Intent mainActivity = new Intent(this, MainActivity.class);
    		startActivity(mainActivity);
    		finish();
		}		
		else if (intendedDestination.equals("MyCommunity"))
		{
    		Intent mainActivity = new Intent(this, MyCommunity.class);
    		startActivity(mainActivity);
    		finish();
		}	
		else if (intendedDestination.equals("MyJournal"))
		{
    		Intent mainActivity = new Intent(this, MyJournal.class);
    		startActivity(mainActivity);
    		finish();
		}				
		else if (intendedDestination.equals("Notifications"))
		{
    		Intent mainActivity = new Intent(this, Notifications.class);
    		startActivity(mainActivity);
    		finish();
		}		
		else if (intendedDestination.equals("MyFollowers"))
		{
    		Intent mainActivity = new Intent(this, MyFollowers.class);
    		startActivity(mainActivity);
    		finish();
		}	
		else if (intendedDestination.equals("PeopleIFollow"))
		{
    		Intent mainActivity = new Intent(this, PeopleIFollow.class);
    		startActivity(mainActivity);
    		finish();
		}			
		else if (intendedDestination.equals("GenericUser"))
		{
    		Intent mainActivity = new Intent(this, GenericUser.class);
    		startActivity(mainActivity);
    		finish();
		}		
		else if (intendedDestination.equals("PeopleIFollow"))
		{
    		Intent mainActivity = new Intent(this, PeopleIFollow.class);
    		startActivity(mainActivity);
    		finish();
		}			
		else if (intendedDestination.equals("SearchByTag"))
		{
    		Intent mainActivity = new Intent(this, SearchByTag.class);
    		startActivity(mainActivity);
    		finish();
		}				
		else
		{
    		Intent mainActivity = new Intent(this, MainActivity.class);
    		startActivity(mainActivity);
    		finish();
		}
		
	}
	
    /**
     * Loads the followed users from the "User" table in batches, or shows the empty message when
     * none remain after filtering.
     */
    private void retrieveMultipleItemsBatchGet() 
    {
    	// Any exception ends the load silently and keeps the rows added so far. If no response
    	// arrived, the progress bar stays visible.
    	try
    	{
	        // Specify your table name
	        String table1Name = "User";
	
	        // Build global batch get request.
	        Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
	        
	        // The primary keys of the items we want to return
	        List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String, AttributeValue>>();
	        
        	// Remove duplicates and "none" placeholders from the following list.
        	Set<String> followingHashSet = new LinkedHashSet<String>();
		    // The LinkedHashSet drops duplicate entries and keeps their first-seen order, so each
		    // user is requested once. BatchGetItem rejects duplicate keys in one request.
		    for (String followed : User.currentFollowing) 
		    {
		    	if (!followed.equals("none"))
		    		followingHashSet.add(followed);
		    }

		    // check again to see if it's empty
	        if (followingHashSet.isEmpty())
	        {
	    		// find the "you're not following anybody yet" textview and make it appear
	    		TextView getActiveInFaithJournal = (TextView) findViewById(R.id.getActiveInFaithJournal);
	    		// On this path the progress bar is left as it is.
	    		getActiveInFaithJournal.setVisibility(View.VISIBLE);
	        }

	        else	        	        
	        {
		        // iterate through the list to batchget information for the listview
		        for (String userEmail : followingHashSet) 
		        {
		            // Create a HashMap of AttributeValues as the table Primary Key for each item to get.            
		            tableKeys.add(new HashMap<String, AttributeValue>());
		            // Each key map holds only the "username" attribute, so that attribute must be
		            // the table's full primary key.
		            tableKeys.get(tableKeys.size() - 1).put("username", new AttributeValue().withS(userEmail));
		        }         	            
		        
		        // Create a KeysAndAttributes to allow us to place our Primary key list in requestItems.
		        requestItems.put(table1Name, new KeysAndAttributes()
		            .withKeys(tableKeys));	
		
		        // Create the batch request.
		        BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
		
		        // Iterate through the batch request until there are no more items to get.
		        BatchGetItemResult result;
		
		        // Each pass sends the keys still outstanding. requestItems starts as every key and
		        // is then replaced by the unprocessed keys, so the loop ends once a response
		        // returns none.
		        do {
		            System.out.println("Making the request.");
		
		
		            batchGetItemRequest.withRequestItems(requestItems);
		            // get() waits for the request to finish on the calling thread, which here is
		            // the main thread.
		            Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
		            result = futureResult.get();
		
		            // Get the items we've gotten back for our table.
		            List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
		
		
		            if (table1Results != null) {
		            	
		            	Log.w("Ignition/ImageLoader", "" + table1Results.size());           

		                for (Map<String, AttributeValue> item1 : table1Results) 
		                {
		                	Log.w("Ignition/ImageLoader", "" + table1Results.size());
		        	        
		        	    	// Items are appended in response order, which need not match the order
		        	    	// of User.currentFollowing.
		        	    	queryDataLoadedForListView.add(item1);
		        	        
		        	    }
		        	    // The progress bar is hidden as soon as any response for the table
		        	    // arrives, even one with no items.
		        	    ProgressBar loadProgressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
		        	    loadProgressBar.setVisibility(View.GONE);		
		           
		                // The first response builds the adapter. Later passes append to the same
		                // list and refresh it while keeping the scroll position.
		                if (adapter == null)
		        	    	instantiateAdapter();
		                else
		        	    {	
		            	    // Get the position of the first visible element
		            	    int firstVisPos = listview.getFirstVisiblePosition();
		
		            	    // Get the view of the 'firstVisPos'
		            	    View firstVisView = listview.getChildAt(0); // THIS MUST BE 0
		
		            	    // "Calculate" the top position to scroll for smoothly scrolling
		            	    int topOffset;
		
		            	    // If the previous view doesn't exist then set offset to 0.
		            	    if (firstVisView == null)
		            	    {
		            	    	topOffset = 0;
		            	    }
		            	    else
		            	    {
		            	    	// getChildAt(0) is the first visible row, because child indexes
		            	    	// count from the top of the screen, not from the adapter. Its top
		            	    	// offset, negative when the row is partly scrolled off, is
		            	    	// restored below so the list does not jump.
		            	    	topOffset = firstVisView.getTop();
		            	    }
		
		            	    // Stop layouts
		            	    listview.setBlockLayoutChildren(true);
		
		            	    // Notify the views
		            	    adapter.notifyDataSetChanged();
		
		            	    // Scroll to the previous element position
		            	    listview.setSelectionFromTop(firstVisPos, topOffset);
		
		            	    // Resume the layout
		            	    listview.setBlockLayoutChildren(false);
		
		        	    } 
		            }

		            // Check for unprocessed keys which could happen if you exceed provisioned throughput or reach the limit of response data.
		            Map<String, KeysAndAttributes> unprocessedKeys = result.getUnprocessedKeys();
		
		            // Unprocessed keys are only logged here. They are retried by the next pass of
		            // the loop.
		            for (Map.Entry<String, KeysAndAttributes> pair : unprocessedKeys.entrySet()) 
		            {
		                // Print out the key for each table so we can check it later
		                System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
		            }
		
		            // We want to reassign the unprocessed keys we got. In this case that will break out of our do-while loop once
		            // we've iterated through all our requested items.
		            requestItems = result.getUnprocessedKeys();
		
		        } while (result.getUnprocessedKeys().size() > 0);
    		}
        
    	}
    	catch (Exception e)
    	{ 
    		// the next timer tick loads the list again
    		itemsRetrieved = false;
    	}

    }

    

	// This function loads the author image into a layout passed to it
	public RelativeLayout loadAuthorImage(String username, RelativeLayout layoutForImage)
	{
	    // serve the image as a bmp
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
        override.setContentType("image/bmp");
	
        // Request a pre-signedURL from s3 for the image
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");  
		// The URL stops working an hour after it is generated.
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // Add 1 hour.
		urlRequest.setResponseHeaders(override);

		// Get the credentials object needed to create a new AmazonS3Client
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);          	  
		AmazonS3Client s3Client = new AmazonS3Client(credentials);

		URL url = s3Client.generatePresignedUrl(urlRequest);	
		
		RelativeLayout authorImageLayout = new RelativeLayout(this);
		// Converts dp to px with rounding. At density 2.0, 60 * 2 + 0.5 = 120.5 gives 120 px for
		// the frame, and 56 dp gives 112 px for the image.
		RelativeLayout.LayoutParams authorImageLayoutParams = new RelativeLayout.LayoutParams((int) (60 * metrics.density + 0.5f), (int) (60 * metrics.density + 0.5f));
		
		RelativeLayout.LayoutParams authorImageParams = new RelativeLayout.LayoutParams((int) (56 * metrics.density + 0.5f), (int) (56 * metrics.density + 0.5f));
		authorImageLayout.setLayoutParams(authorImageLayoutParams);
		authorImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The 56f matches the 56 dp image size set above.
		RemoteImageView authorImageView = new RemoteImageView(this, url.toString(), true, true, 56f);		
		authorImageLayout.setBackgroundResource(R.drawable.encouragement_photo_outline);
		
		// Centres the 56 dp image inside the 60 dp frame, shifted up and left by about half a dp.
		// At density 2.0, (120 - 112) / 2 - 1 = 3 px.
		authorImageParams.leftMargin = ((int) (60 * metrics.density + 0.5f) - (int) (56 * metrics.density + 0.5f)) / 2 - (int) (.5f * metrics.density + 0.5f);
		authorImageParams.topMargin = ((int) (60 * metrics.density + 0.5f) - (int) (56 * metrics.density + 0.5f)) / 2 - (int) (.5f * metrics.density + 0.5f);
		authorImageView.setLayoutParams(authorImageParams);
		
        //Set the noImageDrawable
        authorImageView.setNoImageDrawable(R.drawable.anonymous); 
			
		// never stretch the image
		authorImageView.setScaleType(ImageView.ScaleType.CENTER);

        //Get the image from S3
		authorImageView.loadImage();
		
		authorImageLayout.addView(authorImageView, authorImageParams);
		
		// The new layout is already attached to layoutForImage here. Adding the returned view to
		// another parent throws, since a view can have only one parent.
		layoutForImage.addView(authorImageLayout);		
		
		// return this so that the function that called this can finish adding the image layout to the stack.
		return authorImageLayout;
		
	}

	// This instantiates the listview and custom adapter so that the user can scroll through the list of people they follow
	private void instantiateAdapter() 
	{	
		// Add a blank header view so content can shrink up underneath the header buttons
		View header = getLayoutInflater().inflate(R.layout.blank_header_space, null);
		
		// find the listview control
		listview = (BlockingListView) findViewById(R.id.listViewList);
		
		// add the blank header view as a header to the listView
		listview.addHeaderView(header);
				
       	// instantiate a new adapter based on the items in the queryDataLoadedForListView array
		adapter = new FollowersFollowingListViewArrayAdapter(this, queryDataLoadedForListView);
		
		// set the adapter
        listview.setAdapter(adapter);		

    	// send the adapter a pointer to the listview for synchronizing once an async task has finished loading images
    	adapter.setParentListView(listview);
    	

	}	
	
	// Records this screen in the back stack and stops the timer before finishing.
	@Override
	public void finish() 
	{

		// Every finish, including each navigation away, records MyCommunity as this screen's
		// parent.
		HierarchyControl.addToBackStack("PeopleIFollow", "MyCommunity");
		
		if (nextScrollTimer != null)
		{
			// Setting this flag matters when finish() is called from this timer's own
			// onPostExecute. At that moment nextScrollTimer is the running task, so the flag stops
			// it from showing the dialog or starting another timer after navigating away.
			nextScrollTimer.activityEnding = true;
			// cancel(true) interrupts a timer that is still sleeping, and that interrupt is
			// ignored there. A cancelled task does not get onPostExecute.
			nextScrollTimer.cancel(true);
		}

	    super.finish();
	}
	
	@Override
	public void onPause()
	{
		// Update the shared preferences
		Utilities.updatePreferences(this);
	   	
        super.onPause();
	}

	// Stops the timer also when the screen is destroyed without finish(), e.g. on rotation.
	@Override
	public void onDestroy()
	{
		if (nextScrollTimer != null)
		{
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}

	public boolean isOnline() 
	{
        ConnectivityManager cm =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) 
        {
            return true;
        }
        return false;
    }	
    
	// this timer waits briefly, then checks the connection and loads the list if needed, and repeats.
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer>
	{
		public boolean activityEnding;

		protected Integer doInBackground(Integer... params) 
		{
			// pause briefly to allow the user to actually be looking at this activity
			try {
			    // Each timer sleeps 500 ms and its onPostExecute starts the next one, so the
			    // checks repeat about twice a second until the activity finishes.
			    Thread.sleep(500);
			} catch(InterruptedException ex) {
			}
			
			return params[0];
			
		}
		
		/**
		 * onPostExecute runs on the main thread, so it can show dialogs, change views and start
		 * activities.
		 */
		protected void onPostExecute(Integer result) 
		{
			// show the no internet dialog if we are offline
			if (!isOnline() && !offlineDecisionMade && !activityEnding)
			{
				try
				{
					CustomDialogNoInternetClass cdd=new CustomDialogNoInternetClass(PeopleIFollow.this);
					
					if (!activityEnding)
					{
		            	cdd.show();
		            	offlineDecisionMade = true;
					}
					
				}
				catch (Exception e) { }
			}		
			
			// if the arrays need resetting, reset the flags and go to the generic user page
			if (needToResetArrays)
			{
				// Both this flag and the one in MyFollowers are cleared before leaving, so neither
				// screen's timer redirects to GenericUser again.
				needToResetArrays = false;
				
				MyFollowers.needToResetArrays = false;
				
				Intent genericUser = new Intent(PeopleIFollow.this, GenericUser.class).putExtra("parent", "PeopleIFollow");
				startActivity(genericUser);
				// finish() marks this running timer as ending, so the block below does not run and
				// no further timer is started.
				finish();		
			}			
		
			// load the list once, otherwise show the "you are not following anybody yet" message
			if (!activityEnding)
			{
				// itemsRetrieved is set before the call, so the list loads once per activity
				// instance (again only after a failed load) though the timer keeps firing. Loading starts only when
				// User.currentFollowing has more than one entry. Otherwise each tick shows the
				// empty message again until that changes.
				if (User.currentFollowing.size() > 1 && !itemsRetrieved)
				{
					itemsRetrieved = true;
					// This runs on the main thread because onPostExecute does, which lets
					// retrieveMultipleItemsBatchGet touch views directly.
					retrieveMultipleItemsBatchGet();
				}
				else if (!itemsRetrieved)
				{
					// find the "you're not following anybody yet" textview and make it appear
					TextView getActiveInFaithJournal = (TextView) findViewById(R.id.getActiveInFaithJournal);
					getActiveInFaithJournal.setVisibility(View.VISIBLE);
				}
		
				// start the next timer task
				nextScrollTimer = new ScrollTimer(); 
	
				// on honeycomb and later, run the timer on the thread pool executor
				if(!Utilities.isVersionBelowHoneyComb()) 
					nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
				else
					nextScrollTimer.execute(0);
			}
		}
	}

}
