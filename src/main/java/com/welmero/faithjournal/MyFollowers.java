/*
 * Shows the list of users who follow the signed-in user, with a bottom menu that links to the
 * app's other screens. onCreate reads the "parent" extra, loads fonts and starts a ScrollTimer
 * chain: every half second a task checks connectivity, handles the static reset flag and, on the
 * first suitable tick, batch-loads the followers' User records from DynamoDB. Loaded records are
 * appended to queryDataLoadedForListView, which backs a FollowersFollowingListViewArrayAdapter
 * created after the first results arrive. finish and onDestroy stop the chain by flagging and
 * cancelling the latest timer. Each navigation listener starts another activity and then finishes
 * this one.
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
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

public class MyFollowers extends Activity {
	
	public static boolean shouldRecreate = false;
	/**
	 * Static, so another screen can set it before this one runs; the timer checks it on every tick
	 * and, when it is true, clears it and PeopleIFollow's flag and redirects to GenericUser.
	 */
	public static boolean needToResetArrays = false;
	
	/**
	 * Set from the "parent" extra and matched in decideDestinationAndExecute; the empty default
	 * falls through to the MainActivity branch.
	 */
	private String intendedDestination = "";
	
	//Display helper for image scale based on device type
	DisplayMetrics metrics;
	
	//Font library's (karla, quick sand reg, quick sand bold)
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	
	//Timer to alert a user if they are not connected to the internet
	ScrollTimer nextScrollTimer;
	
	/**
	 * Stays null until instantiateAdapter runs after the first batch that returns results.
	 */
	private BlockingListView listview = null;
	/**
	 * Null until the first results arrive; retrieveMultipleItemsBatchGet uses the null check to
	 * choose between creating the adapter and refreshing it.
	 */
	private FollowersFollowingListViewArrayAdapter adapter = null;

	/**
	 * The adapter is built on this same list, so batch results appended here show up once
	 * notifyDataSetChanged runs.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue>>();
	
	/**
	 * Set only after the no-internet dialog is shown, so it appears at most once per activity
	 * instance; a dialog that failed to show is tried again on the next tick.
	 */
	private boolean offlineDecisionMade = false;
	/**
	 * Guards the load so each tick doesn't send a new batch request; the catch in
	 * retrieveMultipleItemsBatchGet clears it so a failed load is retried.
	 */
	private boolean itemsRetrieved = false;
	
	//Google Analytics
    @Override
    public void onStart() {
        // Runs each time the screen becomes visible, so returning to it sends another screen view.
        super.onStart();
        
        // Get tracker.
        Tracker t = ((App) getApplication()).getTracker(
            App.TrackerName.APP_TRACKER);
        
        // Set screen name.
        t.setScreenName("My Followers");

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        System.gc();
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The "parent" extra names the screen that opened this one.
            this.intendedDestination = extras.getString("parent");
        }
        
        setContentView(R.layout.my_followers);
        
        metrics = getResources().getDisplayMetrics();
        
        karla = Typeface.createFromAsset(getAssets(), 
        		"fonts/karla_regular.ttf");
        
        quickSand = Typeface.createFromAsset(getAssets(), 
        		"fonts/quicksand_regular.ttf");
        
        quickSandBold = Typeface.createFromAsset(getAssets(), 
		"fonts/quicksand_bold.ttf");
        
        //start the timer that checks the connection and loads the followers list
        nextScrollTimer = new ScrollTimer();
        
        // From Honeycomb on, plain execute runs AsyncTasks one at a time on a single thread, so
        // the thread pool keeps this timer from waiting behind other tasks; older versions only
        // have execute.
        if (!Utilities.isVersionBelowHoneyComb()) {
        	
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
					0);
			
		} else {
			
			nextScrollTimer.execute(0);
			
        }
        
        if (!User.userIsLoggedIn){
			
			Utilities.persistentLogIn(this);
			
		}
        
        final TextView titleBar = (TextView)findViewById(R.id.screenTitle);
		
	    titleBar.setText("my followers");
		
		titleBar.setTypeface(quickSand);
		
		ImageView backArrow = (ImageView)findViewById(R.id.backArrow);
		
		backArrow.setOnClickListener(internalBackButton);
		
		TextView getActiveInFaithJournal 
			= (TextView)findViewById(R.id.getActiveInFaithJournal);
		
		// Hidden until the timer finds too few followers or only "none" entries.
		getActiveInFaithJournal.setVisibility(View.GONE);
		
		//*************************************
		//MENU FUNCTIONS
		//*************************************
		
		ImageView myJournal = (ImageView)findViewById(R.id.menuMyJournal);
		
		myJournal.setOnClickListener(myJournalButton);
		
		ImageView listView = (ImageView)findViewById(R.id.menuListView);
		
		listView.setOnClickListener(homeButton);
		
		ImageView myNotifications 
			= (ImageView)findViewById(R.id.menuNotifications);
		
		myNotifications.setOnClickListener(notificationsButton);
		
		ImageView myCommunity 
			= (ImageView)findViewById(R.id.menuMyCommunity);
		
		// Marks the community tab as the active one and draws the red underline along the bottom
		// of its layout.
		myCommunity.setImageResource(R.drawable.menu_my_community_active);
		
		RelativeLayout menuMyCommunityLayout 
			= (RelativeLayout)findViewById(R.id.menuMyCommunityLayout);
		
		ImageView redLine = new ImageView(this);
		
		redLine.setImageResource(R.drawable.menu_red_line);
		
		RelativeLayout.LayoutParams redLineParams
			= new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, 
			RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		menuMyCommunityLayout.addView(redLine, redLineParams);
		
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_followers, menu);
		return true;
	}
	
	@Override
    public void onResume() {
		
        super.onResume();
        
    }
	
	@Override
    public void onBackPressed() {
		
        // Back always returns to MyCommunity, whatever screen is named in the "parent" extra.
        Intent myCommunity = new Intent(MyFollowers.this, 
        		MyCommunity.class);
		
        this.startActivity(myCommunity);
        
        this.finish();
        
		
		return;
        
    }
	
 	@Override
    public void finish() {
 		
	     //Save the name of this destination to the backstack
	     HierarchyControl.addToBackStack("MyFollowers", "MyCommunity");
	     
	     // activityEnding is set before cancel so a tick that already reached onPostExecute shows
	     // no dialog and starts no new timer; only the latest timer needs cancelling because each
	     // tick replaces nextScrollTimer.
	     if (nextScrollTimer != null){
	    	 
		    nextScrollTimer.activityEnding = true;
	        
	        nextScrollTimer.cancel(true);
	        
	     }
	     
	     super.finish();
	     
	     return;
	        
    }
	 
	@Override
    public void onPause() {
		
		// Saves preferences each time the screen leaves the foreground.
		Utilities.updatePreferences(this);
		
		super.onPause();
        
    }
	
	// Stops the timer also when the screen is destroyed without finish(), e.g. on rotation.
	@Override
    public void onDestroy() {
		
	     if (nextScrollTimer != null){
		    nextScrollTimer.activityEnding = true;
	        nextScrollTimer.cancel(true);
	     }
		super.onDestroy();
    }
	
	//Go to the intended destination, cancelling the timer before the transition
	private void decideDestinationAndExecute(){
		
		// Cancels the timer without setting activityEnding; finish, called in every branch below,
		// sets the flag and cancels it again.
		if (nextScrollTimer != null){
		
			nextScrollTimer.cancel(true);
			
		}
		
		// Each known screen name starts that activity and finishes this one; any other value,
		// including the empty default, goes to MainActivity.
		if (intendedDestination.equals("MainActivity")){
			
		Intent mainActivity = new Intent(this, 
				MainActivity.class);
		
		this.startActivity(mainActivity);
		
		//deactivate activity
		this.finish();
		
		} else if (intendedDestination.equals("MyCommunity")){
			
			Intent mainActivity = new Intent(this, 
					MyCommunity.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("MyJournal")){
			
			Intent mainActivity = new Intent(this, 
					MyJournal.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("Notifications")){
			
			Intent mainActivity = new Intent(this, 
					Notifications.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("MyFollowers")){
			
			Intent mainActivity = new Intent(this, 
					MyFollowers.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("PeopleIFollow")){
			
			Intent mainActivity = new Intent(this, 
					PeopleIFollow.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("GenericUser")){
			
			Intent mainActivity = new Intent(this, 
					GenericUser.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("MyFollowers")){
			
			Intent mainActivity = new Intent(this, 
					MyFollowers.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else if (intendedDestination.equals("SearchByTag")){
			
			Intent mainActivity = new Intent(this, 
					SearchByTag.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
		
		} else {
			
			Intent mainActivity = new Intent(this, 
					MainActivity.class);
			
			this.startActivity(mainActivity);
			
			//deactivate activity
			this.finish();
			
		}
		
	}

	//back button
	View.OnClickListener internalBackButton = new View.OnClickListener() {
		   // Goes to MyCommunity the same way as the system back button, but through finish only,
		   // without onBackPressed.
		   @Override
		   public void onClick(View v) {
			  
			   Intent myCommunity = new Intent(MyFollowers.this, 
		        		MyCommunity.class);
				
		        MyFollowers.this.startActivity(myCommunity);
		        
		        MyFollowers.this.finish();
		   }
	};//end back button
	
	//Top menu transitions
	View.OnClickListener myJournalButton = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			    
			    // Passes "MyFollowers" as the parent so the target screen knows where it was
			    // opened from.
			    Intent myJournal = new Intent(MyFollowers.this, 
		        		MyJournal.class).putExtra("parent", "MyFollowers");
				
		        MyFollowers.this.startActivity(myJournal);
		        
		        MyFollowers.this.finish();
			    
		   }
	};//end myJournalButton
	
	View.OnClickListener notificationsButton = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			    
			    Intent notifications = new Intent(MyFollowers.this, 
		        		Notifications.class).putExtra("parent", "MyFollowers");
				
		        MyFollowers.this.startActivity(notifications);
		        
		        MyFollowers.this.finish();
			    	
		   }
	};//end notificationsButton
	
	View.OnClickListener homeButton = new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			    
			    Intent mainActivity = new Intent(MyFollowers.this, 
		        		MainActivity.class).putExtra("parent", "MyFollowers");
				
		        MyFollowers.this.startActivity(mainActivity);
		        
		        MyFollowers.this.finish();
			    
		   }
	};//end homeButton
	
	//Listener to launch the generic user screen
 	View.OnClickListener genericUserButton = new View.OnClickListener() {
 		 @Override
 		    public void onClick(View v) {
 			  
 			    //use view's "content description" to determine the user that needs to be created on the generic user page
 			    GenericUser.selectedUser = v.getContentDescription().toString();
 			    
 			    // GenericUser reads the static selectedUser set just above, so it must be assigned
 			    // before the activity starts.
 			    Intent genericUserJournal = new Intent(MyFollowers.this, 
 		        		GenericUser.class).putExtra("parent", "MyFollowers");
 				
 		        MyFollowers.this.startActivity(genericUserJournal);
 		        
 		        MyFollowers.this.finish();
 			  
 		 }
 			
	};//end genericUserButton
	
	//Listener on the offlineDisclaimer message to send the user to the add new journal entry page
 	View.OnClickListener offlineDialogMessageButton  = new View.OnClickListener() {
 		 @Override
 		    public void onClick(View v) {
 			  
 			    // Opens the add-entry screen, which is offered from the offline message.
 			    Intent addNewEntryOffline = new Intent(MyFollowers.this, 
 		        		AddNewJournalEntry.class).putExtra("parent", "MyFollowers");
 				
 		        MyFollowers.this.startActivity(addNewEntryOffline);
 		        
 		        MyFollowers.this.finish();
 			  
 		 }
 			
	};//end offlineDialogMessageButton
	
	//timer that is used to test the online status of the user when the screen loads
    //this determines whether or not to alert the user that they are offline
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {

	    /**
	     * Set by finish and onDestroy; once true, a tick neither shows the dialog nor schedules
	     * another timer, which ends the polling chain.
	     */
	    public boolean activityEnding;

	    /**
	     * The background part only waits half a second and returns its argument; all real work
	     * runs in onPostExecute on the UI thread.
	     */
	    protected Integer doInBackground(Integer... arg0) {

	        //wait half a second
	    	try {
	    		
				Thread.sleep(500);
				
			} catch (InterruptedException e) {
				
				// do nothing
				
			}

	        return arg0[0];
	    
	    }
	    
	    protected void onPostExecute(Integer result) {

	    	// Connectivity is checked after the half-second wait.
	    	if (!isOnline() && !offlineDecisionMade && !activityEnding) {
	            
	       		 try {
	                 
	       			 // A failure to build or show the dialog is swallowed, leaving
	       			 // offlineDecisionMade false so the next tick tries again.
	       			 CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(MyFollowers.this);
	                 
	                 if (!activityEnding){
	                 
	                	 cdd.show();
	                	 offlineDecisionMade = true;
		                 
	                 }
	                 
	       		 } catch (Exception e) {
					
					//do nothing
		               	   
	       		 }
	            
	    	}
	    	
	    	if (needToResetArrays){
	    		
	    		needToResetArrays = false;
	    		
	    		PeopleIFollow.needToResetArrays = false;
	    		
	    		 // The redirect still falls through to the block below; finish has already set
	    		 // activityEnding, so no new timer starts.
	    		 Intent genericUser = new Intent(MyFollowers.this, 
	      		        GenericUser.class).putExtra("parent", "MyFollowers");
	      		   	
	         	 MyFollowers.this.startActivity(genericUser);
	         	        
	         	 MyFollowers.this.finish();
	    		
	    	}
	    	

	            if (!activityEnding){
	            	
	            	// A follower list of zero or one entry shows the "get active" message instead
	            	// of loading. itemsRetrieved is set before the load, so later ticks repeat
	            	// it only after a failed load.
	            	if (User.currentFollowers.size() > 1 && !itemsRetrieved){
	            		
	            		//load the followers' user records
	            		itemsRetrieved = true;
	            		
	            		retrieveMultipleItemsBatchGet();
	            		
	            	} else if (!itemsRetrieved){
	            		
	            		TextView getActiveInFaithJournal 
							= (TextView)findViewById(R.id.getActiveInFaithJournal);
						
						getActiveInFaithJournal.setVisibility(View.VISIBLE);
	            		
	            	}
	            	
	            	// An AsyncTask instance can run only once, so each tick creates a new one and
	            	// stores it in nextScrollTimer for finish and onDestroy to cancel.
	            	nextScrollTimer = new ScrollTimer();
	            	
	            	if (!Utilities.isVersionBelowHoneyComb()) {
	            		
	        			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 
	        					0);
	        			
	        		} else {
	        			
	        			nextScrollTimer.execute(0);
	        			
	                }
	            	
		            
	            }
	    	
	    	
	    }
	    	
	}//end timer

	//Batch-load the user records of the current followers and show them in the list
 	private void retrieveMultipleItemsBatchGet() {
 		
         try {
        	 
             // Table name; it is also the key used to read this table's rows back out of each
             // response.
             String table1Name = "User";
             
             Map<String, KeysAndAttributes> requestItems 
             	= new HashMap<String, KeysAndAttributes>();

             List<Map<String, AttributeValue>> tableKeys
                 	= new ArrayList<Map<String, AttributeValue>>();
             
             // The LinkedHashSet drops "none" placeholders and duplicates but keeps the original
             // order, since a batch get request may not repeat a key; for example, ["none", "a",
             // "b", "a"] gives keys a, b.
             Set<String> followerHashSet = new LinkedHashSet<String>();
             
             for (String follower : User.currentFollowers){
             	
            	 if (!follower.equals("none")){
            		
            		 followerHashSet.add(follower);
            		 
            	 }
            	 
             }
             
             // Reached when every entry was "none", so the "get active" message is shown instead
             // of a request.
             if (followerHashSet.isEmpty()){
            	 
            	 TextView getActiveInFaithJournal 
					= (TextView)findViewById(R.id.getActiveInFaithJournal);
				
            	 getActiveInFaithJournal.setVisibility(View.VISIBLE);
            	 
             } else {

            	 for (Iterator<String> iterator = followerHashSet.iterator(); iterator.hasNext();) {
            		 String userEmail = iterator.next();
            		 
            		 // Each key is a one-entry map from the "username" attribute to the follower's
            		 // string value.
            		 tableKeys.add(new HashMap<String, AttributeValue>());

	            	 tableKeys.get(tableKeys.size() - 1)
	                         .put("username", new AttributeValue().withS(userEmail));
	             
	             	};

             requestItems.put(table1Name, new 
                     KeysAndAttributes().withKeys(tableKeys));

             
             
             BatchGetItemRequest batchGetItemRequest 
             	= new BatchGetItemRequest();
             
             BatchGetItemResult result;
             
             // Each pass sends the keys still pending and appends whatever rows come back; the
             // loop ends once DynamoDB reports no unprocessed keys.
             do {
            
                 System.out.println("Making the request.");

                 batchGetItemRequest.withRequestItems(requestItems);
                                             
                  Future<BatchGetItemResult> futureResult
               	   = MainActivity.clientManager.ddb()
                          .batchGetItemAsync(batchGetItemRequest);
                  
                    // get() blocks until the async request finishes; a failure here throws into
                    // the catch below.
                    result = futureResult.get();
                    
                    List<Map<String, AttributeValue>> table1Results 
		                     = result.getResponses().get(table1Name);
                     
                       // Rows are handled only when this table appears in the response, so a pass
                       // that returns no rows leaves the list untouched.
                       if (table1Results != null) {
                    	   
                            for (Map<String, AttributeValue> item : table1Results) {
                          	   
                            	queryDataLoadedForListView.add(item);
                          	   
                          }
                         
                        // The spinner is hidden as soon as any pass returns rows.
                        ProgressBar loadProgressBar = (ProgressBar)findViewById(R.id.loadProgressBar);  
                 		   loadProgressBar.setVisibility(View.GONE);
                         
                         // The first pass with rows builds the adapter; later passes refresh it.
                         if (adapter == null){
                       	   
                         instantiateAdapter();
                         
                         } else {
                       	   
                       	   // Records the first visible row and its top offset so the list can be
                       	   // put back after the refresh; for example, position 3 with top -20 px
                       	   // is restored to the same spot even as rows are appended.
                       	   int firstVisPos = listview.getFirstVisiblePosition();

                           View firstVisView = listview.getChildAt(0);

                           int firstVisTop = (firstVisView == null) ? 0 : firstVisView.getTop();
                           
                           //Disable the layout so that the list's position won't get messed up 
                           //when returning to a previous position.
                           listview.setBlockLayoutChildren(true);  
                       	   
                       	   //refresh adapter to have arraylist read new data
                         adapter.notifyDataSetChanged();
                         
                         listview.setSelectionFromTop(firstVisPos, firstVisTop); 
                         
                         listview.setBlockLayoutChildren(false);
                       	  
                       	   
                         }           
                       
                        
                      }
                     

                    for (Map.Entry<String, KeysAndAttributes> pair 
                                   : result.getUnprocessedKeys().entrySet()) {
                        System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
                    }
                    
                    // The next pass asks only for the keys left over from this response.
                    requestItems = result.getUnprocessedKeys();
                    
                 } while (result.getUnprocessedKeys().size() > 0);
             
             }
            

         } catch (Exception e) {
        	 
        	 // the next timer tick loads the followers again
        	 itemsRetrieved = false;
             
         }
         
         
     }
 	
 	/**
 	 * Builds the adapter over queryDataLoadedForListView and attaches it to the list.
 	 */
 	private void instantiateAdapter(){
 		
		//blank header space
  		View header = getLayoutInflater().inflate(R.layout.blank_header_space, null);
		
	    listview = (BlockingListView)findViewById(R.id.listViewList);
	   
	    // The header is added before setAdapter, which older Android versions require.
	    listview.addHeaderView(header);
	   
	    adapter = new FollowersFollowingListViewArrayAdapter(this, queryDataLoadedForListView);
	    
	    listview.setAdapter(adapter);
	    
	    // Gives the adapter a reference to the list it is shown in.
	    adapter.setParentListView(listview);
		
	}
	 
	/**
	 * Builds a 60 dp framed wrapper holding a 56 dp remote image of the given user's profile
	 * photo, adds it to layoutForImage and returns the wrapper.
	 */
	public RelativeLayout loadAuthorImage(String username, RelativeLayout layoutForImage){
		 
		//set up url object
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		// Overrides the response content type, so the signed URL serves the object as image/bmp.
		override.setContentType("image/bmp");

		// Request a pre-signed URL to picture that has been uploaded.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
		"faithapps/profilephotos", 
		username + ".bmp");
		// The signed URL is valid for one hour from when it is created.
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // 1hour
		urlRequest.setResponseHeaders(override);

		// Use the pre-signed URL to download the picture
		AWSCredentials credentials = 
				  AmazonSharedPreferences
				  .getCredentialsFromSharedPreferences(
						  AmazonClientManager
						  .sharedPreferences);
					
		// A new S3 client is built on every call, using the credentials saved in shared
		// preferences.
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
				
		URL url = s3Client.generatePresignedUrl(urlRequest);
		
		//prepare a relative layout to hold the image (Draw image into this layout.)
    	RelativeLayout authorImageLayout = new RelativeLayout(this);
    	 
	 	//width and height of the layout
	 	RelativeLayout.LayoutParams authorImageLayoutParams = new RelativeLayout
	 			.LayoutParams(
	 					
	 					(int) (60 * metrics.density + 0.5f),
	 					(int) (60 * metrics.density + 0.5f));
	 	
	 	//dimensions of the image view to be placed in the layout
	 	RelativeLayout.LayoutParams authorImageParams = new RelativeLayout
	 			.LayoutParams(
	 					
	 					(int) (56 * metrics.density + 0.5f),
	 					(int) (56 * metrics.density + 0.5f));	
	 	
	 	// The rule added below still applies because the same params object is set here.
	 	authorImageLayout.setLayoutParams(authorImageLayoutParams);
 	
	 	authorImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	 	    	    	      	    	
	 	final RemoteImageView authorImageView = new RemoteImageView(this, 
 				url.toString(), 
 				true, 
 				true,
 				56);
	 	
	 	authorImageLayout.setBackgroundResource(R.drawable.encouragement_photo_outline);
		 
 		// Centres the 56 dp image in the 60 dp frame, then shifts it about half a dp up and left;
 		// at density 2 the frame is 120 px and the image 112 px, so (120 - 112) / 2 - 1 = 3 px,
 		// while at density 1 it is (60 - 56) / 2 - 1 = 1 px.
 		authorImageParams.leftMargin = ((int) (60 * metrics.density + 0.5f)
 				- (int) (56 * metrics.density + 0.5f))
 				/ 2 - (int)(0.5f * metrics.density + 0.5f);
 		
 		authorImageParams.topMargin = ((int) (60 * metrics.density + 0.5f)
 				- (int) (56 * metrics.density + 0.5f))
 				/ 2 - (int)(0.5f * metrics.density + 0.5f);
 	
 		authorImageView.setLayoutParams(authorImageParams);
 	
 		//set the no image url
 		authorImageView.setNoImageDrawable(R.drawable.anonymous);
 	
 		authorImageView.setScaleType(ImageView.ScaleType.CENTER);
		
 		authorImageView.loadImage();
  		
 		authorImageLayout.addView(authorImageView, authorImageParams);
		
 		// The wrapper is added to the caller's layout here and is also returned to the caller.
 		layoutForImage.addView(authorImageLayout);
 		
 		return authorImageLayout;
 		
 	 }
	
	//Used for internet connectivity checking
 	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // True only when an active network exists and is connected; a null result from
	    // getActiveNetworkInfo counts as offline.
	    return netInfo != null && netInfo.isConnected();
	 }

}
