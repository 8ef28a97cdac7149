/*
 * Shows one journal entry, picked by the static timestamptime, as a list header above a paged list
 * of encouragements, and handles praying for, following and unfollowing the entry's author.
 * onCreate starts two AsyncTask chains. QueryAndLoad fetches one page of encouragements in the
 * background. On its first completion it also builds the header, loading the entry and author
 * records with waiting DynamoDB calls. ScrollTimer wakes every 500 ms to check connectivity,
 * request the next page near the list's end, act on navigation flags, and reschedule itself.
 * Paging state is shared between them through lastEvaluatedKey, mayBeTriggered, noMoreQueries and
 * the list that backs the adapter, while navigation goes through HierarchyControl's back stack and
 * the other screens' static reset methods.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class DetailView extends Activity
{      
    //Member variables
	public static int indexForJournalTimeStampTime = 0;
	/**
	 * Identifies the entry to show, and is read when onCreate's first load runs, so a caller must
	 * set it before starting this activity. It is the sort key of the JournalEntries item, and
	 * divided by a day in milliseconds it gives the hash key. It is also the hash key for the
	 * Encouragements query and the S3 object name of the journal picture.
	 */
	public static long timestamptime = 0;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Checked once per header load in retrieveEntry: while false, JournalEntries.timestamptime is
     * cleared; when true, it is consumed by resetting it to false, and the list is kept.
     */
    public static boolean returning = false;
    public static boolean shouldRecreate = false;
    /**
     * Static hand-off from linkToGenericUserButton to the next ScrollTimer tick, which clears it
     * and moves to GenericUser; clearing it first stops a later tick or instance from acting on it
     * again.
     */
    public static boolean needsToResetArrays = false;
    /**
     * Holds the entry's "prayers" string set. The pray button appends the current user and writes
     * the whole list back, and the shown count is its size minus one.
     */
    private ArrayList<String> journalPrayers = new ArrayList<String>();
    private String journalAuthor = "";
    private String journalStageOfLife = "";
    /**
     * Push endpoints read from the author's User record. The follow and pray handlers publish to
     * each of them, and addEncouragementButton copies them into AddEncouragement.
     */
    private ArrayList<String> journalAuthorSnsArnEndpoint = new ArrayList<String>();
    /**
     * Followers read from the author's User record. Follow and unfollow change this list locally
     * and then write it back whole as the author's "followers" set.
     */
    private ArrayList<String> journalAuthorFollowers = new ArrayList<String>();
    private ArrayList<String> tagIDs = new ArrayList<String>();
    /**
     * Built digit by digit from the entry's numberOfEncouragements attribute in retrieveEntry,
     * then handed to AddEncouragement.
     */
    private long numberOfEncouragements = 0;
    /**
     * Set only by the catch in retrieveEntry. The next ScrollTimer tick then shows the
     * retrieval-failed dialog and does not reschedule, so polling ends.
     */
    private boolean failedToLoad = false;
    private String parent = "";
    /**
     * Name of the screen being returned to. resetOtherActivityStatics spares that screen's
     * statics, and addEncouragementButton passes it on as the "parent" extra.
     */
    private String intendedDestination = "";
    private String selectedDestination = "";
    /**
     * Becomes true once a query page comes back without a LastEvaluatedKey. After that,
     * ScrollTimer stops paging and removes the loading footer.
     */
    private boolean noMoreQueries = false;
    private BlockingListView listview = null;
    private EncouragementListViewArrayAdapter adapter = null;
    /**
     * Backing list shared with the adapter. queryEncouragements appends to it from the background
     * thread, and QueryAndLoad.onPostExecute then tells the adapter on the UI thread.
     */
    private ArrayList<Map<String, AttributeValue >> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue >>();
    private boolean offlineDecisionMade = false;
    /**
     * Exclusive start key for the next Encouragements query; null on the first page, so the query
     * starts from the newest item.
     */
    Map<String, AttributeValue > lastEvaluatedKey = null;
    /**
     * True only while another page exists and no load is pending. Both ScrollTimer and
     * onScrollChanged clear it before starting a load, so two ticks in a row cannot start two
     * overlapping queries.
     */
    private boolean mayBeTriggered = false;
    String journalAuthorName = "";
    String journalAuthorProfilePic = "";
    /**
     * Header text showing the follower count, kept so follow and unfollow can update it without
     * finding the view again.
     */
    TextView journalAuthorFollowersForWallpaper = null;
    TextView numberOfPrayersToDisplay = null;
    /**
     * When true, finish() skips recording this screen on the HierarchyControl back stack, because
     * the user is going back rather than forward.
     */
    private boolean pressedABackButton = false;
    /**
     * Progress-bar footer added after the first load. It stays null until instantiateAdapter has
     * assigned listview, so a non-null footer implies a list to remove it from.
     */
    View footer = null;
    Typeface karla;
    Typeface quickSand;
    Typeface quickSandBold;
    DisplayMetrics metrics;
    Context context;
    GoogleCloudMessaging gcm;
    /**
     * Current link in the polling chain. Each tick replaces it with a new instance, and finish and
     * onDestroy flag and cancel whichever instance is current.
     */
    ScrollTimer nextScrollTimer;
    
    
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	AtomicInteger msgId = new AtomicInteger();
	String regid;
	TextView mDisplay;
	
    @Override
    public void onPause()
    {
    	Utilities.updatePreferences(DetailView.this);
    	
    	super.onPause();
    }
    
    @Override
	public void onStart()
	{
 	    super.onStart();
 	    // Get tracker.
 	    Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
 	    t.setScreenName("Detail View");
 	    t.send(new HitBuilders.AppViewBuilder().build());

	}
	
	@Override
	public void onStop()
	{
 	  super.onStop();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        System.gc();
        
        //Read the parent passed by the caller
        Bundle extras = getIntent().getExtras();
        
        // Launching without extras leaves parent as its empty default.
        if (extras != null)
        {
        	parent = extras.getString("parent");
        }

        //Initialize view
        setContentView(R.layout.detail_view);
        
        context = getApplicationContext();
     	metrics = getResources().getDisplayMetrics();
     	// Typefaces are created once here and applied later to the header texts in retrieveEntry
     	// and instantiateAdapter.
     	karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
     	quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
     	quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
     	nextScrollTimer = new ScrollTimer();
     	
     	// On HoneyComb and later, plain execute() runs AsyncTasks one at a time, so the
     	// thread-pool executor keeps this 500 ms sleeping timer from delaying the query task, or
     	// being delayed by it.
     	if (!Utilities.isVersionBelowHoneyComb())
    	{
    		nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    	}
    	else
    	{
    		nextScrollTimer.execute(0);
    	}
     	
     	// Tries to restore a saved login before any button checks User.currentUserEmail.
     	if (!User.userIsLoggedIn)
     	{
     		Utilities.persistentLogIn(this);
     	}
        
        // The follow/unfollow icon stays hidden until instantiateAdapter knows the author and
        // whether the current user already follows them.
        ImageView followOrUnfollowIconImageView = (ImageView) findViewById(R.id.followUnfollowUser);
 	 	followOrUnfollowIconImageView.setVisibility(View.GONE);
        
 	 	//Override the back button
  	  	ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
  	  	backArrow.setOnClickListener(internalBackButton);
  	  	
  	    //Get AdView layout and load ad request
  	  	PublisherAdView mAdView = (PublisherAdView) findViewById(R.id.adView);
  	    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
        mAdView.loadAd(adRequest);

      	// First page load: because adapter is still null, its onPostExecute also builds and fills
      	// the entry header.
      	QueryAndLoad query = new QueryAndLoad();
    	
    	if (!Utilities.isVersionBelowHoneyComb())
    	{
    		query.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    	}
    	else
    	{
    		query.execute(0);
    	}
    	
    }
    
    /**
     * One tick of a polling loop. doInBackground only sleeps 500 ms, then onPostExecute does the
     * checks on the UI thread and starts a fresh instance, because an AsyncTask can run only once.
     * The chain ends when activityEnding is set or the entry fails to load.
     */
    class ScrollTimer extends AsyncTask<Integer, Integer, Integer>
    {
    	/**
    	 * Set by finish and onDestroy so a tick that is already posted neither shows dialogs nor
    	 * starts another tick after the activity is going away.
    	 */
    	public boolean activityEnding;
    	
    	@Override
        protected Integer doInBackground(Integer... arg0)
        {
    		try
    		{
    			// cancel(true) interrupts this sleep, so an ending activity does not wait out the
    			// full 500 ms; the interrupt itself is ignored.
    			Thread.sleep(500);
    		}
    		catch (InterruptedException e)
    		{
    	    }
    	    
    		return arg0[0];
    	}
    	
    	@Override
		protected void onPostExecute(Integer result)
        {
    		
    		// The no-internet dialog is shown at most once per activity, because
    		// offlineDecisionMade stays true afterwards.
    		if (!isOnline() && !offlineDecisionMade && !activityEnding)
        	{
        		try
        		{
        			CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(DetailView.this);
        			// activityEnding is checked again after the dialog is built, since the
        			// activity may start finishing in between.
        			if (!activityEnding)
        			{
        				cdd.show();
        				offlineDecisionMade = true;
        			}
        		} catch(Exception e) { }
        	}
        	
        	// Asks for the next page once the view is within 10 rows of the end; getCount includes
        	// the header and footer. Example: count 25, first visible 16 gives 26 > 25, last
        	// visible 20 gives 30 > 25, so a load starts. With first visible 5 the outer test
        	// fails. An empty list passes the outer test at once.
        	if (!noMoreQueries && mayBeTriggered && listview != null && adapter != null)
        	{
        		if ((listview.getCount() == 0) || (listview.getFirstVisiblePosition()+10 > listview.getCount()))
        		{
        			if(listview.getLastVisiblePosition()+10 > listview.getCount())
        			{
        				// Cleared before the load starts so the next tick, 500 ms later, cannot
        				// start a second query for the same page.
        				mayBeTriggered = false;
        				
        			    onScrollChanged();
        			}
        		}
        	}
        	
        	// The footer exists only after instantiateAdapter, so listview is set whenever this
        	// runs.
        	if (!activityEnding && noMoreQueries && footer != null)
        	{
        		listview.removeFooterView(footer);
        	}
        	
        	// Navigation asked for by tapping the author image happens here on the next tick, up
        	// to about 500 ms later, instead of in the click handler.
        	if (needsToResetArrays)
        	{
        		needsToResetArrays = false;
        		
        		Intent genericUser = new Intent(DetailView.this, GenericUser.class);
        		
       	      	selectedDestination = "GenericUser";
        		
       		 	// intendedDestination still holds whatever it held before, so GenericUser's
       		 	// statics are kept only if it is already "GenericUser".
       		 	resetOtherActivityStatics();
                
                startActivity(genericUser);
                finish();
        	}
        	
        	// On a failed entry load the dialog is shown and no new tick is scheduled, so it
        	// appears once and polling stops.
        	if (failedToLoad)
        	{
        		CustomDialogFailedToRetrieveJournalEntry cdd = new CustomDialogFailedToRetrieveJournalEntry(DetailView.this);
       	      	cdd.show();
       	      	cdd.setMessageText("Oops! Couldn't retrieve journal entry. Please try again.");
        	}
        	else if (!activityEnding)
        	{
        		// A finished AsyncTask cannot be run again, so each tick schedules a new instance
        		// to keep the chain going.
        		nextScrollTimer = new ScrollTimer();
        		
        		if (!Utilities.isVersionBelowHoneyComb())
        		{
        			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        		}
        		else
        		{
        			nextScrollTimer.execute(0);
        		}
        	}
    	} 
    }
    
    /**
     * Unless the user is leaving by going back, records this screen and its entry timestamp on the
     * HierarchyControl back stack, once only, so navigation can later return to it. Then it stops
     * the polling chain before the activity finishes.
     */
    @Override
	public void finish()
	{
		//Store the reference to this activity in the back stack
	    if (!pressedABackButton && !HierarchyControl.checkBackStack("DetailView"))
	    {
	    	HierarchyControl.addToBackStack("DetailView", "unknown");
	    	HierarchyControl.addDetailViewTimeStamp(timestamptime);
        }
	    
	    if (nextScrollTimer != null)
	    {
	    	nextScrollTimer.activityEnding = true;
	    	// cancel(true) interrupts the pending sleep, and activityEnding covers an
	    	// onPostExecute that has already been posted.
	    	nextScrollTimer.cancel(true);
	    }
	      
        super.finish();
        
        System.gc();
	}
    
    @Override
    public void onDestroy()
    {
	    // Also stops the chain when the activity is destroyed without going through finish().
	    if (nextScrollTimer != null)
	    {
	    	nextScrollTimer.activityEnding = true;
	    	nextScrollTimer.cancel(true);
	    }
	    
	    super.onDestroy();
    }

    /**
     * Loads one page of encouragements. doInBackground runs queryEncouragements off the UI thread,
     * and onPostExecute either builds the header and adapter on the first run or refreshes the
     * list on later runs.
     */
    class QueryAndLoad extends AsyncTask<Integer, Integer, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... arg0)
        {
	    	queryEncouragements(timestamptime);
        	return arg0[0];
        }

        @Override
        protected void onPostExecute(Integer result)
        {
        	if (adapter == null)
      	  	{
        		// On the first run this also calls retrieveEntry, whose DynamoDB calls wait for
        		// their results on this UI thread.
        		instantiateAdapter();
		        
        		if (footer == null)
        	  	{
		        	// The loading footer shows that more pages may come; ScrollTimer removes it
		        	// once noMoreQueries is set.
		        	footer = getLayoutInflater().inflate(R.layout.progress_bar, null);
		        	listview.addFooterView(footer);
        	  	}
      	  	}
      	  	else
      	  	{
      	  		//save index and top position
      	  		int firstVisPos = listview.getFirstVisiblePosition();
      	  		View firstVisView = listview.getChildAt(0);
      	  		int top = (firstVisView != null) ? firstVisView.getTop() : 0;
      	  						
      	  		listview.setBlockLayoutChildren(true);
      	  		adapter.notifyDataSetChanged();
      	  		listview.setSelectionFromTop(firstVisPos, top);
      	  		listview.setBlockLayoutChildren(false);
      	  	}
      	  	//Stop load animation
      	  	ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
      	  	// Hides the full-screen loading indicator after every page; after the first page it is
      	  	// already hidden.
      	  	progressBar.setVisibility(View.GONE);
        }
    }
    
    /**
     * The system back key is handled like the on-screen back arrow: it marks the exit as a back
     * press, then navigates by the back stack.
     */
    public void onBackPressed()
    {
    	System.gc();
        pressedABackButton = true;
        decideDestinationAndExecute();
    }
    
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.detail_view, menu);
    	return true;
    }
    
    /**
     * Resets the static state of MainActivity, GenericUser, MyCommunity and MyJournal, except the
     * one named by intendedDestination, so only the screen being returned to keeps its cached
     * state. Example: "MyJournal" resets the other three; an empty value resets all four.
     */
    private void resetOtherActivityStatics()
    {
    	if (!intendedDestination.equals("MainActivity"))
    	{
    		MainActivity.resetStatics();
    	}
    	if (!intendedDestination.equals("GenericUser"))
    	{
    		GenericUser.resetStatics();
    	}
    	if (!intendedDestination.equals("MyCommunity"))
    	{
    		MyCommunity.resetStatics();
    	}
		if (!intendedDestination.equals("MyJournal"))
		{
			MyJournal.resetStatics();
		}
    }
    
    @Override
    public void onResume()
    {
	    super.onResume();
	}
    
    //Execute method on back button: redirect user based on current position in stack
    OnClickListener internalBackButton = new OnClickListener()
    {
    	public void onClick(View v)
        {
    		pressedABackButton = true;
    		decideDestinationAndExecute();
        }
    };
    
    /**
     * Requires a login. If the back stack's parent is MyJournal, this counts as a return and its
     * statics are spared; otherwise intendedDestination keeps its earlier value. Because finish()
     * runs without the back flag, this screen is recorded on the back stack.
     */
    OnClickListener myJournalButton = new OnClickListener()
	{
    	public void onClick(View v)
        {
    		if (User.currentUserEmail != null)
      	    {
    			Intent myJournal = new Intent(DetailView.this, MyJournal.class)
	      			                               .putExtra("parent", "DetailView");
	
    			if (HierarchyControl.getParentFromBackStack().equals("MyJournal"))
    			{
    				intendedDestination = "MyJournal";
    			}
    			else
    			{
	    	      	selectedDestination = "MyJournal";
    			}
    			
    		 	resetOtherActivityStatics();
	
	            startActivity(myJournal);
	            finish();
      	    }
      	    else
      	    {
      	      CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "MyJournal");
      	      cdd.show();
      	      cdd.setMessageText("To start your own journal, please sign in or create a free Faith Journal account.");
      	    }
      	}
	};
	
	/**
	 * Same flow as myJournalButton, aimed at MyCommunity and keyed on its back-stack parent.
	 */
	OnClickListener myCommunityButton = new OnClickListener()
	{
    	public void onClick(View v)
        {
    		if (User.currentUserEmail != null)
      	    {
    			Intent myCommunity = new Intent(DetailView.this, MyCommunity.class)
	                               .putExtra("parent", "DetailView");
	
    			if (HierarchyControl.getParentFromBackStack().equals("MyCommunity"))
    			{
    				intendedDestination = "MyCommunity";
    			}
    			else
    			{
	    				selectedDestination = "MyCommunity";
    			}
	    		
    		 	resetOtherActivityStatics();
	
	            startActivity(myCommunity);
	            finish();
      	    }
      	    else
      	    {
      	      CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "MyCommunity");
      	      cdd.show();
      	      cdd.setMessageText("To visit your own community, please sign in or create a free Faith Journal account.");
      	    }
      	}
	};
	
	/**
	 * Requires a login. intendedDestination is left unchanged here, so Notifications has no static
	 * state spared by this handler.
	 */
	OnClickListener notificationsButton = new OnClickListener()
	{
    	public void onClick(View v)
        {
    		if (User.currentUserEmail != null)
    	    {
    			Intent notifications = new Intent(DetailView.this, Notifications.class)
	                                   .putExtra("parent", "DetailView");

	    		resetOtherActivityStatics();

	            startActivity(notifications);
	            finish();
    	    }
    	    else
    	    {
    	      CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "Notifications");
    	      cdd.show();
    	      cdd.setMessageText("To see your notifications, please sign in or create a free Faith Journal account.");
    	    }
    	}
	};
	
	/**
	 * The only navigation handler here that needs no login; MainActivity's statics are spared only
	 * when the back stack says it is the parent.
	 */
	OnClickListener homeButton = new OnClickListener()
	{
    	public void onClick(View v)
        {
    		Intent mainActivity = new Intent(DetailView.this, MainActivity.class)
                               .putExtra("parent", "DetailView");

    	    		
    		if (HierarchyControl.getParentFromBackStack().equals("MainActivity"))
    		{
    			intendedDestination = "MainActivity";
    		}
    		else
    		{
      	      	selectedDestination = "MainActivity";
    		}
      		
    		resetOtherActivityStatics();

            startActivity(mainActivity);
            finish();
      	}
	};
	
	/**
	 * The content description carries the author's email, set in retrieveEntry. This only stores
	 * the selected user and raises a flag; ScrollTimer does the actual switch to GenericUser.
	 */
	OnClickListener linkToGenericUserButton = new OnClickListener()
	{
	  public void onClick(View v)
	  {
	    GenericUser.selectedUser = v.getContentDescription().toString();
	    needsToResetArrays = true;
	  }
	    };
	    
	    /**
	     * Copies the entry's key, author, endpoint list and encouragement count into
	     * AddEncouragement's statics before the login checks. The endpoint list is cleared and
	     * refilled, so AddEncouragement gets its own copy rather than sharing this list. Only a
	     * logged-in user who is not the author is sent on.
	     */
	    OnClickListener addEncouragementButton = new OnClickListener()
	    {
	    	public void onClick(View v)
	        {
	    			AddEncouragement.journalTimeStampTime = timestamptime;
	    			AddEncouragement.journalAuthor = journalAuthor;
	    			AddEncouragement.numberOfEncouragements = numberOfEncouragements;
	    			
	    			AddEncouragement.journalAuthorSnsArnEndpoint.clear();
	    			
	    			for (String item : journalAuthorSnsArnEndpoint)
	    			{
	    				AddEncouragement.journalAuthorSnsArnEndpoint.add(item);
	    			}
	    			
	    		  	//Check to determine if user is logged in. If so, continue. If not, pop-up dialog with message
	    		  	if (User.currentUserEmail != null)
	    		  	{
	    		  		//Check to determine if user is the journal author. If so, display message
	    		  		if (!User.currentUserEmail.equals(journalAuthor))
	    		  		{
	    		  			//Redirect caller
	    					Intent addEncouragement = new Intent(DetailView.this, AddEncouragement.class)
	    				                              .putExtra("parent", intendedDestination);
	    					startActivity(addEncouragement);
	    					finish();
	    		  		}
	    		  		else
	    		  		{
	    		  			CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
	    			      	cdd.show();
	    					cdd.setMessageText("You may not add an encouragement for your own journal entry.");
	    		  		}
	    		  	}
	    		  	else
	    		  	{
	    		  		CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "AddEncouragement");
	    		  		cdd.show();
	    		  		cdd.setMessageText("To add your encouragement, please sign in or create a free Faith Journal account.");
	    		  	}
	      	}
	    };
	    
	    /**
	     * Adds the current user to the entry's prayers, writes the set, stores a notification for
	     * the author and pushes a message to each of the author's endpoints. The user must be
	     * logged in and must be neither the author nor already in the prayers list.
	     */
	    OnClickListener prayTooButton = new OnClickListener()
	    {
	    	public void onClick(View v)
	        {
    			//Check to make sure the user is logged in. If yes, continue. If no, pop-up a message
  		      	if (User.currentUserEmail != null)
  		      	{
	  		      //Check to determine if user is the journal author or already praying. If so, display message
		    		if (!User.currentUserEmail.equals(journalAuthor) && !journalPrayers.contains(User.currentUserEmail))
		    		{
  		      			try
  		    		  	{
  		    		  		// The hash key is the day number of the entry's timestamp. Example:
  		    		  		// 172800000 ms / 86400000 = 2.
  		    		  		long timestampdate = timestamptime / DateUtils.DAY_IN_MILLIS;
	  		      			
	  		      			// The local list changes first, and the whole list then replaces the
	  		      			// stored "prayers" set, so the local list must hold every existing
	  		      			// member.
	  		      			journalPrayers.add(User.currentUserEmail);
		  	            	
	  		      			Map<String, AttributeValueUpdate> newJournalUpdateMap = new HashMap<String, AttributeValueUpdate>();
	  		      			Map<String, AttributeValue> newJournalUpdateMapKey = new HashMap<String, AttributeValue>();
	  				      	
	  				      	newJournalUpdateMapKey.put("timestampdate", new AttributeValue().withN("" + timestampdate));
	  		                newJournalUpdateMapKey.put("timestamptime", new AttributeValue().withN("" + timestamptime));
	  		                
	  		                newJournalUpdateMap.put("prayers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(journalPrayers)));
	  				      	
	  		                //MODIFY THE DISPLAYED NUMBER TOO
	  		                numberOfPrayersToDisplay.setText("" + (journalPrayers.size() - 1));
	  		                
	  		                UpdateItemRequest newJournalUpdateRequest = new UpdateItemRequest()
	  										  .withTableName("JournalEntries")
	  									      .withKey(newJournalUpdateMapKey)
	  									      .withAttributeUpdates(newJournalUpdateMap);
	  				 
	  				        // Sent without waiting for the result; the displayed count has already
	  				        // changed.
	  				        MainActivity.clientManager.ddb().updateItemAsync(newJournalUpdateRequest);
	  				      	
  				      	    //NOTIFICATION UPDATE
  		      			  	Date timeStampForPrayer = new Date();
  					      
  					        //Map the user's date to an epoch
  					        long prayertimestamp = timeStampForPrayer.getTime();

  						   	// The notification item is keyed by the author's username plus the
  						   	// current time in milliseconds.
  						   	Map<String, AttributeValue> newNotificationMap = new HashMap<String, AttributeValue>();
						      
  						   	newNotificationMap.put("username", new AttributeValue().withS(journalAuthor));
  						    newNotificationMap.put("timestamp", new AttributeValue().withN("" + prayertimestamp));
  						    newNotificationMap.put("author", new AttributeValue().withS(User.currentUserEmail));
  						    newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName + " is praying for you."));
  						    newNotificationMap.put("journaltimestamp", new AttributeValue().withN("" + timestamptime));
  			                
  			                 Map<String, AttributeValue> notificationKey = new HashMap<String, AttributeValue>();
  						      
  			                notificationKey.put("username", new AttributeValue().withS(journalAuthor));
  			                notificationKey.put("timestamp", new AttributeValue().withN("" + prayertimestamp));
  			                
  			                // Reads the notification at the new key, both to check that nothing
  			                // exists there yet and, later, to confirm the write.
  			                GetItemRequest getItemRequest = new GetItemRequest()
  									                        .withTableName("Notifications")
  									                        .withKey(notificationKey)
  									                        .withAttributesToGet(Arrays.asList(new String[]{"username", "timestamp", "entry"}));
  			                
  			            	// Pushes run in their own background task, one publish per endpoint,
  			            	// using only the first word of the user's name. Example: "Anna Lee"
  			            	// gives "Anna is praying for you!", and a name with no space is used
  			            	// whole.
  			            	if (journalAuthorSnsArnEndpoint != null)
				           	{
  			            		new AsyncTask<Void, Void, Void>()
				           		{
								    @Override
								    protected Void doInBackground(Void... params)
								    {
								    	try
									    {
								    		//Get credentials from shared preferences
				            				AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
							            	
				            				AmazonSNSClient snsClient = new AmazonSNSClient(credentials);
								            
							            	for (String item : journalAuthorSnsArnEndpoint)
							            	{
								            	//Create the push message
								    			PublishRequest publishRequest = new PublishRequest();
								    			
								    			int firstSpaceIndex;
								    			
								    			firstSpaceIndex = User.currentUserName.indexOf(" ");
									          	
									          	if (firstSpaceIndex < 0)
									          	{
									          		firstSpaceIndex = User.currentUserName.length();
									          	}
									          	
									    		String message = User.currentUserName.substring(0, firstSpaceIndex) + " is praying for you!";
								    			
								    			publishRequest.setMessage(message);
								    			
								    			publishRequest.setTargetArn(item);
								    			
								    			snsClient.publish(publishRequest);
							            	}
							            	
							        	}catch( Exception E ){}
								    	return null;
								    }
				           		}.execute();
				           	}
  			                
  					        PutItemRequest newNotificationsRequest;
							
							// These get() calls wait on the calling UI thread. The notification is
							// written only when the key is free, then read back, and the
							// confirmation dialog appears only if the read-back finds the item.
							if (MainActivity.clientManager.ddb().getItemAsync(getItemRequest).get().getItem() == null)
							{
	  					        newNotificationsRequest = new PutItemRequest()
												          .withTableName("Notifications")
												          .withItem(newNotificationMap);
												
								Future<PutItemResult> futureNotificationResult = MainActivity.clientManager.ddb().putItemAsync(newNotificationsRequest);
								
								futureNotificationResult.get();
						
								Future<GetItemResult> phresult = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
						    	
						        GetItemResult phrealtimeResult = phresult.get();
						        
						        if (phrealtimeResult.getItem() != null)
				        	    {
				        	    	CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
			  		      			cdd.show();
			  		      			cdd.setMessageText("You are now praying for " + journalAuthorName + ".");
				        		}
				
							}
							
	  		      		}catch(AmazonServiceException e){} catch (InterruptedException e) 
	  		      		{
	  						e.printStackTrace();
	  					} 
	  					catch (ExecutionException e) 
	  					{
	  					}
	  				}
		    		else
		    		{
		    			// Sorts out which condition stopped the prayer: being the author, or
		    			// already being in the prayers list.
		    			if (journalAuthor.equals(User.currentUserEmail))
						{
			      			CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
					      	cdd.show();
							cdd.setMessageText("You may not add a prayer for your own journal entry.");
						}
						else
						{
			      			CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
					      	cdd.show();
							cdd.setMessageText("You are already praying for " + journalAuthorName + " about this journal entry.");
						}
					}
	      	    }
	  		    else
	  		    {
	  		    	CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "DetailView");
	  		    	cdd.show();
	  		    	cdd.setMessageText("To add your prayer, please sign in or create a free Faith Journal account.");
	  		    }
	      	}
	    };
	    
		/**
		 * Requires a login and a different author. It adds the author to the user's following set
		 * and the user to the author's followers, writes both sets whole, stores a notification
		 * and pushes to the author's endpoints. It then turns the icon into an unfollow button.
		 */
		OnClickListener followButton = new OnClickListener()
		{
			public void onClick(View v)
		    {
				if (User.currentUserEmail != null)
		  	    {
					if (!User.currentUserEmail.equals(journalAuthor))
					{
						User.currentFollowing.add(journalAuthor);
						
						//Add to the author's followers array, update author
				    	Map<String, AttributeValueUpdate> newUserMapForGenericUser = new HashMap<String, AttributeValueUpdate>();
						Map<String, AttributeValue> newUserMapKeyForGenericUser = new HashMap<String, AttributeValue>();
						
				        //Add new assignments to Map
						newUserMapKeyForGenericUser.put("username", new AttributeValue().withS(journalAuthor));
				        
						journalAuthorFollowers.add(User.currentUserEmail);
				        
				        newUserMapForGenericUser.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(journalAuthorFollowers)));
				        
				        //Request for the author's database entry
				        UpdateItemRequest newUserRequestForGenericUser = new UpdateItemRequest()
				        									 .withTableName("User")
				        									 .withKey(newUserMapKeyForGenericUser)
				        									 .withAttributeUpdates(newUserMapForGenericUser);
				     
				        //Add the information to the database
				        MainActivity.clientManager.ddb().updateItemAsync(newUserRequestForGenericUser);
						
						// The displayed count is the set size minus one; the author's stored
						// followers are treated as holding one entry that is not counted.
						journalAuthorFollowersForWallpaper.setText((journalAuthorFollowers.size() - 1) + " FOLLOWERS");
						
						//Add to a user's own following array, update user
				    	Map<String, AttributeValueUpdate> newUserMap = new HashMap<String, AttributeValueUpdate>();
						Map<String, AttributeValue> newUserMapKey = new HashMap<String, AttributeValue>();
						
				        //Add new assignments to Map
						newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
				        
				        newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
				        
				        //Request for the user's database entry
				        UpdateItemRequest newUserRequest = new UpdateItemRequest()
				        									 .withTableName("User")
				        									 .withKey(newUserMapKey)
				        									 .withAttributeUpdates(newUserMap);
				     
				        //Add the information to the database
				        MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
				        
				        //NOTIFICATION UPDATE
		  			  	Date timeStampForPrayer = new Date();
				      
				        //Map the user's date to an epoch
				        long prayertimestamp = timeStampForPrayer.getTime();

					   	Map<String, AttributeValue> newNotificationMap = new HashMap<String, AttributeValue>();
					      
					   	newNotificationMap.put("username", new AttributeValue().withS(journalAuthor));
					    newNotificationMap.put("timestamp", new AttributeValue().withN("" + prayertimestamp));
					    newNotificationMap.put("author", new AttributeValue().withS(User.currentUserEmail));
					    newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName + " is following you."));
		                
		                 Map<String, AttributeValue> notificationKey = new HashMap<String, AttributeValue>();
					      
		                notificationKey.put("username", new AttributeValue().withS(journalAuthor));
		                notificationKey.put("timestamp", new AttributeValue().withN("" + prayertimestamp));
					   	
		                // Each endpoint is set to Enabled before publishing, because SNS does not
		                // deliver to a disabled endpoint. The message uses the first word of the
		                // user's name, as in the pray handler.
		                if (journalAuthorSnsArnEndpoint != null)
		                {
		                	try
		   					{
		   						new AsyncTask<Void, Void, Void>()
					           	{
								    @Override
								    protected Void doInBackground(Void... params)
								    {
								    	//Get credentials from shared preferences
								    	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
							            
							        	AmazonSNSClient snsClient = new AmazonSNSClient(credentials);
							        	
							        	for (String item : journalAuthorSnsArnEndpoint)
							        	{
						                    Map<String, String> attributeMap = new HashMap<String, String>();
						                    
						                    attributeMap.put("Enabled", "true");
					
						                    SetEndpointAttributesRequest request = new SetEndpointAttributesRequest()
						  		 														.withEndpointArn(item)
						  		 														.withAttributes(attributeMap);
		
		
						                    snsClient.setEndpointAttributes(request);
						                    
						                    //Create the push message
								    		PublishRequest publishRequest = new PublishRequest();
								    		
								    		int firstSpaceIndex;
								    		
								    		firstSpaceIndex = User.currentUserName.indexOf(" ");
									          	
									          	if (firstSpaceIndex < 0)
									          	{
									          		firstSpaceIndex = User.currentUserName.length();
									          	}
									          	
								    		String message = User.currentUserName.substring(0, firstSpaceIndex) + " is now following your journal!";
									    			
								    		publishRequest.setMessage(message);
									    			
									    	publishRequest.setTargetArn(item);
									    			
									    	snsClient.publish(publishRequest);
							        	}
							        	
								    	return null;
								    } 
					           	}.execute();
		   					}catch( Exception E ) {}
		                }
		                
					   	// Unlike the pray path, the notification is written without a lookup first
					   	// and without waiting for the result.
					   	PutItemRequest newNotificationsRequest = new PutItemRequest()
											          .withTableName("Notifications")
											          .withItem(newNotificationMap);
											
						MainActivity.clientManager.ddb().putItemAsync(newNotificationsRequest);
						
						// Swapping the listener together with the image makes the next tap run
						// unfollowButton.
						ImageView followOrUnfollowIconImageView = (ImageView) findViewById(R.id.followUnfollowUser);
			  		  	followOrUnfollowIconImageView.setImageResource(R.drawable.unfollow);
			  		  	followOrUnfollowIconImageView.setOnClickListener(unfollowButton);
			  		  
					  	CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
					  	cdd.show();
					  	cdd.setMessageText("You are now following " + journalAuthorName + ".");
					}
					else
					{
						CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
				      	cdd.show();
						cdd.setMessageText("You may not follow yourself.");
					}
		  	    }
		  	    else
		  	    {
		  	    	CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(DetailView.this, "DetailView");
		  	    	cdd.show();
		  	    	cdd.setMessageText("To follow " + journalAuthorName + ", please sign in or create a free Faith Journal account.");
		  	    }
		      }
		};
		
		
		
		/**
		 * Reverses followButton: removes each side from the other's set, writes both sets whole,
		 * and swaps the icon back to follow. No notification or push is sent.
		 */
		OnClickListener unfollowButton = new OnClickListener()
		{
			public void onClick(View v)
		    {
				User.currentFollowing.remove(journalAuthor);
				
				//Remove from the author's followers array, update author
		    	Map<String, AttributeValueUpdate> newUserMapForGenericUser = new HashMap<String, AttributeValueUpdate>();
				Map<String, AttributeValue> newUserMapKeyForGenericUser = new HashMap<String, AttributeValue>();
				
		        //Add new assignments to Map
				newUserMapKeyForGenericUser.put("username", new AttributeValue().withS(journalAuthor));
		        
				journalAuthorFollowers.remove(User.currentUserEmail);
				
				// Same minus-one display rule as in followButton.
				journalAuthorFollowersForWallpaper.setText((journalAuthorFollowers.size() - 1) + " FOLLOWERS");
				
		        newUserMapForGenericUser.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(journalAuthorFollowers)));
		        
		        //Request for the author's database entry
		        UpdateItemRequest newUserRequestForGenericUser = new UpdateItemRequest()
		        									 .withTableName("User")
		        									 .withKey(newUserMapKeyForGenericUser)
		        									 .withAttributeUpdates(newUserMapForGenericUser);
		     
		        //Add the information to the database
		        MainActivity.clientManager.ddb().updateItemAsync(newUserRequestForGenericUser);
				
				//Remove from a user's own following array, update user
		    	Map<String, AttributeValueUpdate> newUserMap = new HashMap<String, AttributeValueUpdate>();
				Map<String, AttributeValue> newUserMapKey = new HashMap<String, AttributeValue>();
				
		        //Add new assignments to Map
				newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
		        
		        newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
		        
		        //Request for the user's database entry
		        UpdateItemRequest newUserRequest = new UpdateItemRequest()
		        									 .withTableName("User")
		        									 .withKey(newUserMapKey)
		        									 .withAttributeUpdates(newUserMap);
		     
		        //Add the information to the database
		        MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
		        
		        ImageView followOrUnfollowIconImageView = (ImageView) findViewById(R.id.followUnfollowUser);
		  		followOrUnfollowIconImageView.setImageResource(R.drawable.follow);
		  		followOrUnfollowIconImageView.setOnClickListener(followButton);
			  		  
				CustomDialogClass cdd = new CustomDialogClass(DetailView.this);
				cdd.show();
				cdd.setMessageText("You are no longer following " + journalAuthorName + ".");
		      }
		};
		
		/**
		 * Fills in author details for one page of encouragements. It fetches every distinct
		 * author's User record in batches, then copies "additional" and, when present,
		 * "profilepic" into each encouragement whose "author" matches. The list passed in is
		 * changed in place and returned; on a caught error, whatever has been merged so far is
		 * returned.
		 */
		private ArrayList<Map<String, AttributeValue >> retrieveMultipleItemsBatchGet(ArrayList<String> authorArray, ArrayList<Map<String, AttributeValue >> realTimeResultGetItems)
		{
			try
		    {
		    	String table1Name = "User";
		        	
		    	 Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
		         
		         //Create list of user keys to be added to map
				 List<Map<String, AttributeValue >> tableKeys = new ArrayList<Map<String, AttributeValue >>();
		    	 
				 //Build second set to ensure no duplicates
				 Set<String> authorHashSet = new LinkedHashSet<String>();
				 
				 // LinkedHashSet drops repeated authors but keeps their order. Example: [a, b, a]
				 // gives keys a, b, and a's record is later copied into both items 0 and 2.
				 for (String item : authorArray)
				 {
					 authorHashSet.add(item);
				 }
				 
				 for (String userEmail : authorHashSet)
				 {
					 tableKeys.add(new HashMap<String, AttributeValue>());
					 tableKeys.get(tableKeys.size() - 1).put("username", new AttributeValue().withS(userEmail));
				 }
		    	 
		    	 requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));
		
		         BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
		         BatchGetItemResult result;
		        
		         do
		         {
		        	 System.out.println("Making the request.");
		
			         batchGetItemRequest.withRequestItems(requestItems);
			         
			         Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
			         
			         result = futureResult.get();
			        
			         List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
		            
			         if (table1Results != null)
			         {
			        	 for (Map<String, AttributeValue> item : table1Results)
			        	 {
			        		 // Every returned user is compared with every encouragement, so one
			        		 // author's record reaches all of their encouragements on this page.
			        		 for (int i = 0; i < realTimeResultGetItems.size(); i++)
			        		 {
			        			 if (realTimeResultGetItems.get(i).get("author").getS().equals(item.get("username").getS()))
			        			 {
			        				 realTimeResultGetItems.get(i).put("additional", item.get("additional"));
			        				 
			        				 // profilepic is copied only when the user has one, so an
			        				 // encouragement without it keeps whatever value it had.
			        				 if (item.get("profilepic") != null)
			        				 {
			        					 realTimeResultGetItems.get(i).put("profilepic", item.get("profilepic"));
			        				 }
			        			 }
			        		 }
			        	 }
			         }
		        	
		         	// Check for unprocessed keys which could happen if you exceed read throughput or an internal processing failure occurs.
			         for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet())
			         {
			        	 System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
			         }
		         
		        	 // The next pass asks only for the keys DynamoDB left unprocessed, and the
		        	 // loop ends when none remain.
		        	 requestItems = result.getUnprocessedKeys();
		         } while (result.getUnprocessedKeys().size() > 0);
		         
		    } catch (AmazonServiceException e)
		    {
		        System.err.println("Failed to retrieve items.");
		    } 
			catch (InterruptedException e) 
    		{
    			e.printStackTrace();
    		} 
    		catch (ExecutionException e) 
    		{
    			e.printStackTrace();
    		}
			
			return realTimeResultGetItems;
		}
	
    
    /**
     * Fills the header with the entry, read from JournalEntries by its day/time key, and with its
     * author's User record. These are two waiting reads on the calling thread, the entry first
     * because its "author" names the user to read. It also sets journalAuthor, the prayers,
     * followers, endpoints and tags that the buttons rely on. Any exception sets failedToLoad.
     */
    private void retrieveEntry(View header)
	{
    	 try
	     {
    		Map<String, AttributeValue > key = new HashMap<String, AttributeValue >();
     		
     		if (!returning)
		 	{
     			JournalEntries.timestamptime.clear();
		 	}
     		else
     		{
     			returning = false;
     		}
     		
     		long timestampdate = timestamptime / DateUtils.DAY_IN_MILLIS;
     		
     		// Composite key: the hash key is the day number and the range key is the exact
     		// millisecond timestamp.
     		key.put("timestampdate", new AttributeValue().withN("" + timestampdate));
     		key.put("timestamptime", new AttributeValue().withN("" + timestamptime));
     		
     		GetItemRequest getItemRequest = new GetItemRequest()
				                                    .withTableName("JournalEntries")
				                                    .withKey(key)
				                                    .withAttributesToGet(Arrays.asList(new String[]{"timestampdate", "timestamptime", "author", "tagIDs", 
				                                    		                                        "entry", "private", "ebenezerStone", "filePath", "prayers", "encouragements",
				                                    		                                        "numberOfPrayers", "numberOfEncouragements", "stageOfLife"}));
     		
     		Future<GetItemResult> result = null;
 	        
	    	 try
	    	 {
	 	    	result = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
	    	 } catch(Exception E){}
  	      
    	 	 GetItemResult realtimeResult = result.get();
    	 	 
    	 	 TextView datePosted = (TextView) header.findViewById(R.id.datePosted);
    	 	 
    	 	if (realtimeResult.getItem() != null)
    	 	{
    	 		Map<String, AttributeValue > keyForAuthor = new HashMap<String, AttributeValue >();
        		
    	 		keyForAuthor.put("username", new AttributeValue().withS(realtimeResult.getItem().get("author").getS()));
	        		 
    	 		GetItemRequest getItemForAuthorRequest = new GetItemRequest()
    	 				.withTableName("User")
    	 				.withKey(keyForAuthor)
    	 				.withAttributesToGet(Arrays.asList(new String[]{"username", "additional", "followers", "stageOfLife", "profilepic", "snsArnEndpoint"}));
	             
    	 		Future<GetItemResult> authorResult = MainActivity.clientManager.ddb().getItemAsync(getItemForAuthorRequest);
	    	 	 
    	 		GetItemResult realtimeAuthorResult = authorResult.get();
    			// An author with no "followers" attribute adds nothing, and the header then shows
    			// "0 FOLLOWERS".
    			if (realtimeAuthorResult.getItem().get("followers") != null)
    			{
    				for (String item : realtimeAuthorResult.getItem().get("followers").getSS())
    				{
    					journalAuthorFollowers.add(item);
    				}
    			}
    	 		
    	 		// Tag "none" is skipped both here and in the local tagList built just below, which
    	 		// picks the fallback wallpaper.
    	 		for (String item : realtimeResult.getItem().get("tagIDs").getSS())
    	 		{
    	 			if (!item.equals("none"))
    	 			{
    	 				tagIDs.add(item);
    	 			}
    	 		}
    	 		
    	 		if (realtimeAuthorResult.getItem().get("additional") != null)
    	 		{
    	 			journalAuthorName = realtimeAuthorResult.getItem().get("additional").getS(); 
    	 		}
    	 		
    	 		if (realtimeAuthorResult.getItem().get("snsArnEndpoint") != null)
    	 		{
    	 			for (String item : realtimeAuthorResult.getItem().get("snsArnEndpoint").getSS())
    	 			{
    	 				journalAuthorSnsArnEndpoint.add(item);
    	 			}
    	 		}
    	 		
    	 		if (realtimeAuthorResult.getItem().get("profilepic") != null)
    	 		{
    	 			journalAuthorProfilePic = realtimeAuthorResult.getItem().get("profilepic").getS();
    	 		}
    	 		
    	 		ArrayList<String> tagList = new ArrayList<String>();
    	 		for (String item : realtimeResult.getItem().get("tagIDs").getSS())
    	 		{
    	 			if (!item.equals("none"))
    	 			{
    	 				tagList.add(item);
    	 			}
    	 		}
    	 		
    	 		journalStageOfLife = realtimeResult.getItem().get("stageOfLife").getS();
    	 		
    	 		for (String item : realtimeResult.getItem().get("prayers").getSS())
    	 		{
    	 			journalPrayers.add(item);
    	 		}
    	 		
    	    	TextView headerText = (TextView) header.findViewById(R.id.headerText);
    	 		TextView entry = (TextView) header.findViewById(R.id.journalEntry);
    	 		
    	 		String headerString; 
    	        String remainingEntryText;
    	        
    	        int endIndex = 0;
    	        String completeEntryText = realtimeResult.getItem().get("entry").getS();
    	        
    	        // Finds the third space to split the entry into a bold three-word title and the
    	        // body. Example: "Lord help me today please" has spaces at 4, 9 and 12, so the
    	        // title is "Lord help me" and the body is "today please".
    	        for (int i = 0; i < 3; i++)
    	        {
    	        	if (completeEntryText.length() > endIndex + 1)
    	        	{
    	        		if (completeEntryText.indexOf(" ", endIndex+1) != -1)
    	        		{
    	        			endIndex = completeEntryText.indexOf(" ", endIndex+1);
    	        		}
    	        	}
    	        }
    	        
    	        if (completeEntryText.length() > endIndex + 1)
    	        {
    	        	headerString = completeEntryText.substring(0, endIndex);
    	        	remainingEntryText = completeEntryText.substring(endIndex + 1, completeEntryText.length());
    	        }
    	        else
    	        {
    	        	// When the text ends at or before the split point, the title is a single space
    	        	// and the whole text goes in the body.
    	        	headerString = " ";
    	        	remainingEntryText = completeEntryText;
    	        }
    	        
    	        headerText.setText(headerString);
    	        headerText.setTypeface(quickSandBold);
    	        
    	        entry.setText(remainingEntryText);
    	        entry.setTypeface(karla);
    	 		
    	 		journalAuthor = realtimeResult.getItem().get("author").getS();
        	 		
				RemoteImageView authorImage = (RemoteImageView) header.findViewById(R.id.authorImage);
				RelativeLayout authorImageLayout = (RelativeLayout) header.findViewById(R.id.authorImageLayout);
				authorImageLayout.setContentDescription(journalAuthor);
				authorImageLayout.setOnClickListener(linkToGenericUserButton);
				
				TextView authorName = (TextView) header.findViewById(R.id.authorName);
				journalAuthorFollowersForWallpaper = (TextView) header.findViewById(R.id.authorFollowers);
				RemoteImageView journalImage = (RemoteImageView) header.findViewById(R.id.journalImage);
				
				authorName.setTypeface(quickSandBold);
				journalAuthorFollowersForWallpaper.setTypeface(quickSandBold);
	        		
				//Generates a presigned URL to provide access over the Internet to the journal image
				journalImage.initialize(DetailView.this, generateJournalURL("" + timestamptime).toString(), null, null, false);

				if (realtimeResult.getItem().get("filePath") != null)
		 		{
	        		if (!realtimeResult.getItem().get("filePath").getS().equals("defaultToTag"))
	        		{
	        			journalImage.setBackgroundColor(Color.rgb(211, 211, 211));
	        			journalImage.loadImage();
	        			journalImage.setScaleType(ScaleType.CENTER_CROP);
	        		}
	        		else
	        		{
	        			int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
		        		
		        		if (possibleTagImageResourceID == -1)
		        		{
		        			journalImage.setImageResource(R.drawable.default_wallpaper_and_journal);
		        		}
		        		else
		        		{
		        			journalImage.setImageResource(possibleTagImageResourceID);
		        		}
	        		}
		 		}
				else
				{
					int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
	        		
	        		if (possibleTagImageResourceID == -1)
	        		{
	        			journalImage.setImageResource(R.drawable.default_wallpaper_and_journal);
	        		}
	        		else
	        		{
	        			journalImage.setImageResource(possibleTagImageResourceID);
	        		}
				}
				
				authorName.setText(realtimeAuthorResult.getItem().get("additional").getS().toUpperCase());
        		
        		if (realtimeAuthorResult.getItem().get("followers") != null)
        		{
        			// Same minus-one follower display rule as in followButton.
        			journalAuthorFollowersForWallpaper.setText(realtimeAuthorResult.getItem().get("followers").getSS().size() - 1 + " FOLLOWERS");
        		}
        		else
        		{
					journalAuthorFollowersForWallpaper.setText("0 FOLLOWERS");
				}

				RelativeLayout authorLayout = (RelativeLayout) header.findViewById(R.id.authorLayout);
				
        		//Loads the author image from Amazon S3 through a presigned URL
				authorImage.initialize(DetailView.this, generateAuthorURL(journalAuthor).toString(), null, null, false, authorImage.getAttributeSet(), true, 56.0f);
        		// The anonymous placeholder is shown first, and the remote profile image is loaded
        		// only when profilepic contains "@".
        		authorImage.setImageResource(R.drawable.anonymous);
        		
        		if (journalAuthorProfilePic != null && journalAuthorProfilePic.indexOf("@") != -1)
       			{
               		//Load image
       				authorImage.loadImage();
               	}
        		
        		authorLayout.setContentDescription(journalAuthor);
        		
        		Date translateDate = new Date(timestamptime);
        		Calendar dateTranslator = Calendar.getInstance(); 
        		dateTranslator.setTime(translateDate);
        		 
        		// Builds a display date such as "MARCH 23RD, 2014" from the entry timestamp, using
        		// US month names.
        		String dateToDisplay =  dateTranslator.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US)  + " ";
        		
        		int dayOfMonth = dateTranslator.get(Calendar.DAY_OF_MONTH);
        		
        		// Ordinal suffix: 11 to 13 and any day ending in 0 or 4 to 9 take "th"; otherwise
        		// a final 1 gives "st" (21st), 2 gives "nd" (22nd) and 3 gives "rd" (23rd).
        		if (dayOfMonth % 10 > 3 || dayOfMonth % 10 == 0 || (dayOfMonth >= 11 && dayOfMonth <= 13))
        				{
    	        			dateToDisplay +=  dayOfMonth + "th, ";
    	        		}
    	        		else if (dayOfMonth % 10 == 1)
    	        		{
    	        			dateToDisplay += dayOfMonth + "st, ";
    	        		}
    	        		else if (dayOfMonth % 10 == 2)
    	        		{
    	        			dateToDisplay += dayOfMonth + "nd, ";
    	        		}
    	        		else
    	        		{
    	        			dateToDisplay += dayOfMonth + "rd, ";
    	        		}
        		
        		dateToDisplay += dateTranslator.get(Calendar.YEAR);
        		
        		datePosted.setText(dateToDisplay.toUpperCase());
 	        	datePosted.setTypeface(quickSandBold);
 	        	
 	        	numberOfPrayersToDisplay = (TextView) header.findViewById(R.id.numberOfPrayers);
 	        	TextView prayerText = (TextView) header.findViewById(R.id.prayTooText);
 	        	
 	        	// Same minus-one display rule as the followers count.
 	        	numberOfPrayersToDisplay.setText("" + (journalPrayers.size() - 1));
				
				numberOfPrayersToDisplay.setTypeface(quickSandBold);
				
				int indexOfFirstSpace;
				
				// Uses the author's first word for "PRAY FOR ...", or the whole name when it has
				// no space.
				indexOfFirstSpace = realtimeAuthorResult.getItem().get("additional").getS().indexOf(" ");
	          	
	          	if (indexOfFirstSpace < 0)
	          	{
	          		indexOfFirstSpace = realtimeAuthorResult.getItem().get("additional").getS().length();
	          	}
	          	
        		prayerText.setText("PRAY FOR " + realtimeAuthorResult.getItem().get("additional").getS().substring(0, indexOfFirstSpace).toUpperCase());
        		
        		prayerText.setTypeface(quickSandBold);
        		
        		TextView encouragementsText = (TextView) header.findViewById(R.id.encouragementsText);
        		
        		String numberOfEncouragementsInStringFormat = (realtimeResult.getItem().get("numberOfEncouragements").getN());
				
        		// Parses the decimal digits by hand. Example: "42" gives 4*10^1 + 2*10^0 = 42,
        		// added to the field, which is still 0 on the first load.
        		for (int i = 0; i < numberOfEncouragementsInStringFormat.length(); i++)
        		{
        			numberOfEncouragements += (long) (numberOfEncouragementsInStringFormat.charAt(i) - '0') * (long) Math.pow(10, numberOfEncouragementsInStringFormat.length() - 1 - i);
        		}
        		
        		encouragementsText.setText(numberOfEncouragementsInStringFormat + " ENCOURAGEMENTS:");
        		encouragementsText.setTypeface(quickSandBold);
			}
	        else
	        {
	        	TextView entry = (TextView) header.findViewById(R.id.journalEntry);
        		// A missing entry item puts a plain message in the entry text, and failedToLoad
        		// stays false.
        		entry.setText("Result is null");
	        }
		 }
		 catch(Exception E)
		 {
			 failedToLoad = true;
		 }
    }
    
    /**
     * Creates an outlined 60 dp frame holding a 56 dp remote profile image loaded from a presigned
     * S3 URL, adds the frame to the given layout and returns it. Example: at density 2.0 the frame
     * is (int)(60*2+0.5) = 120 px and the image 112 px.
     */
    public RelativeLayout loadAuthorImage(String username, RelativeLayout layoutForImage)
    {
    	//Loads the image from Amazon S3
		//Generates a presigned URL to provide access over the Internet to the item
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		// Object key is the username plus ".bmp" in the profile photos location.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);
		
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		java.net.URL url = s3Client.generatePresignedUrl(urlRequest);
		
		RelativeLayout authorImageLayout = new RelativeLayout(DetailView.this);
      	RelativeLayout.LayoutParams authorImageLayoutParams = new RelativeLayout.LayoutParams((int) (60 * metrics.density + 0.5f), (int) (60 * metrics.density + 0.5f));
  		RelativeLayout.LayoutParams authorImageParams = new RelativeLayout.LayoutParams((int) (56 * metrics.density + 0.5f), (int) (56 * metrics.density + 0.5f));
  		
  		//Set layout parameters
  		authorImageLayout.setLayoutParams(authorImageLayoutParams);
  		authorImageLayout.setGravity(Gravity.CENTER);
	    authorImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
  		
		//Initialize RemoteImageView and set specs
		RemoteImageView authorImageView = new RemoteImageView(DetailView.this, url.toString(), true, true, 56.0f);
		authorImageLayout.setBackgroundResource(R.drawable.encouragement_photo_outline);
		authorImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		authorImageView.setLayoutParams(authorImageParams);
		authorImageView.setScaleType(ScaleType.CENTER_CROP);
	    authorImageView.loadImage();
	    
		//Add to the layout
  		authorImageLayout.addView(authorImageView, authorImageParams);

  		layoutForImage.addView(authorImageLayout);
  		
  		return authorImageLayout;
    }
    
    /**
     * Adds a full-size journal picture to the given layout and returns it. The picture is loaded
     * remotely unless filePath is exactly 12 characters long, in which case the first known tag's
     * drawable is used, or the default wallpaper on a grey background.
     */
    public ImageView loadJournalImage(String journalImage, RelativeLayout layoutForImage, String filePath, ArrayList<String> tagList)
    {
    	//Loads the image from Amazon S3
		//Generates a presigned URL to provide access over the Internet to the item
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", journalImage + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
		urlRequest.setResponseHeaders(override);
		
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		java.net.URL url = s3Client.generatePresignedUrl(urlRequest);
		
		//Initialize RemoteImageView and set specs
		RemoteImageView journalImageView = new RemoteImageView(DetailView.this, url.toString(), false);
		
		if (filePath.length() != 12)
		{
			journalImageView.setBackgroundColor(Color.rgb(211, 211, 211));
			journalImageView.loadImage();
		}
		else
		{
			int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
    		
    		if (possibleTagImageResourceID == -1)
    		{
    			journalImageView.setImageResource(R.drawable.default_wallpaper_and_journal);
    			journalImageView.setBackgroundColor(Color.rgb(211, 211, 211));
    		}
    		else
    		{
    			journalImageView.setImageResource(possibleTagImageResourceID);
    		}
		}
		
		RelativeLayout.LayoutParams journalImageViewParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
		
	    journalImageView.setScaleType(ScaleType.CENTER_CROP);
  		layoutForImage.addView(journalImageView, journalImageViewParams);
    	
    	return journalImageView;
    }
    
    /**
     * Fetches the next page of up to 10 evaluated encouragements for one entry, newest first,
     * starting after lastEvaluatedKey. It runs in QueryAndLoad's background step. It adds author
     * details through retrieveMultipleItemsBatchGet, appends the result to the adapter's list, and
     * then either allows another page or marks paging as finished.
     */
    private void queryEncouragements(long journaltimestamp)
    {
    	//Load the encouragements from DynamoDB
    	 int limit = 10;
    	 
    	 Condition hashKeyCondition = new Condition()
		          .withComparisonOperator(ComparisonOperator.EQ.toString())
		          .withAttributeValueList(new AttributeValue().withN("" + journaltimestamp));
		 
		 Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		 keyConditions.put("journaltimestamp", hashKeyCondition);
    	 
    	 //Create default request for query
		 QueryRequest queryRequest = new QueryRequest()
			        .withTableName("Encouragements")
			        .withKeyConditions(keyConditions)
			        .withAttributesToGet(Arrays.asList(new String[]{"journaltimestamp", "encouragementtimestamp", "author", "entry"}))
			        .withLimit(limit)
			        .withExclusiveStartKey(lastEvaluatedKey)
			        .withScanIndexForward(false);
		 
		 Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
			
		 try
	     {
			QueryResult realTimeResult = result.get();
		 
		 	ArrayList<Map<String, AttributeValue >> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue >>();
		 
		 	ArrayList<String> authorArray = new ArrayList<String>();
			 
			//Store attributes needed for this view
		 	for (Map<String, AttributeValue> item : realTimeResult.getItems())
		 	{
		 		realTimeResultGetItems.add(item);
		 		// Author emails are collected in query order, one per encouragement, so they can
		 		// be matched with the User records.
		 		authorArray.add(item.get("author").getS());
		 	}
		 
		 	//Use second query to retrieve user objects based on the email addresses
		 	for (Map<String, AttributeValue> item : retrieveMultipleItemsBatchGet(authorArray, realTimeResultGetItems))
		 	{
		 		queryDataLoadedForListView.add(item);
		 	}
			 
		 	//Store the last evaluated key for a repeat call to query
		 	lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
		 
		 	if (lastEvaluatedKey != null)
		 	{
		 		mayBeTriggered = true;
		 	}
		 	else
		 	{
		 		noMoreQueries = true;
		 	}
		 
		 } 
		 catch (InterruptedException e) 
		 {
			 e.printStackTrace();
		 } 
		 catch (ExecutionException e) 
		 {
			 e.printStackTrace();
		 }
    }

    /**
     * Starts the next page load. The adapter already exists, so QueryAndLoad only refreshes the
     * list and keeps its scroll position.
     */
    public void onScrollChanged()
    {
		mayBeTriggered = false;
		
		QueryAndLoad query = new QueryAndLoad();
      	
      	if (!Utilities.isVersionBelowHoneyComb())
      	{
      		query.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
      	}
      	else
      	{
      		query.execute(0);
      	}
    }
    
    /**
     * Leaves the screen as if the user had gone back: the screen is not recorded on the back
     * stack, and the previous screen is opened.
     */
    public void handleLoadFailure()
    {
    	pressedABackButton = true;
    	decideDestinationAndExecute();
    }
    
    /**
     * Asks HierarchyControl which screen came before this one, keeps only that screen's statics,
     * and opens it with a fitting "parent" extra before finishing. Example: "MyFollowers" opens
     * MyFollowers with parent "MyCommunity". An unrecognised name only finishes.
     */
    private void decideDestinationAndExecute()
    {
    	//The back stack reveals the user's prior view
    	intendedDestination = HierarchyControl.getDestinationFromBackStack("DetailView");
    	resetOtherActivityStatics();
    	
    	if (intendedDestination.equals("MainActivity"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, MainActivity.class);
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("MyCommunity"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, MyCommunity.class)
    		                                     .putExtra("parent", "MainActivity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("MyJournal"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, MyJournal.class)
                              				 .putExtra("parent", "MainActivity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("Notifications"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, Notifications.class)
    		                                     .putExtra("parent", "MainActivity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("MyFollowers"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, MyFollowers.class)
    		                                     .putExtra("parent", "MyCommunity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("PeopleIFollow"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, PeopleIFollow.class)
    		                                     .putExtra("parent", "MyCommunity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("GenericUser"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, GenericUser.class)
    		                                     .putExtra("parent", "MainActivity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("DetailView"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, DetailView.class)
    		                                     .putExtra("parent", "MainActivity");
            
            startActivity(mainActivity);
            finish();
    	}
    	else if (intendedDestination.equals("SearchByTag"))
    	{
    		Intent mainActivity = new Intent(DetailView.this, SearchByTag.class);
                                                                         
            startActivity(mainActivity);
            finish();
    	}
    	else
    	{
    		finish();
    	}
    }
    
    public boolean isOnline()
    {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    // getActiveNetworkInfo returns null when no network is active, which counts as offline.
	    if (netInfo != null && netInfo.isConnected())
    	{
	      return true;
	    }
    	return false;
	} 
    
    /**
     * Opens AddNewJournalEntry with parent "MainActivity" and closes this screen.
     */
    OnClickListener offlineDialogMessageButton = new OnClickListener()
    {
    	public void onClick(View v)
        {
      		Intent addNewEntryOffline = new Intent(DetailView.this, AddNewJournalEntry.class)
      		                                 .putExtra("parent", "MainActivity");
            												 
            startActivity(addNewEntryOffline);
            finish();
      	}
    };
    
    /**
     * Builds the list header and wires the list, on the UI thread, during the first QueryAndLoad
     * completion. retrieveEntry must run first, because the follow state depends on the
     * journalAuthor it sets. The header is added before setAdapter, which older ListView versions
     * require. The adapter shares queryDataLoadedForListView, so later pages only need
     * notifyDataSetChanged.
     */
    private void instantiateAdapter()
    {
    	//Inflating header to allow adding of the profile image and wallpaper into the list header
  	  	View header = getLayoutInflater().inflate(R.layout.detail_view_header, null);
		
  	  	//Populating the view header with a query to the database
  	  	retrieveEntry(header);
  	  	
  	  	// The icon and its listener reflect whether the current user already follows the author,
  	  	// and the icon is shown only now.
  	  	if (User.currentFollowing.contains(journalAuthor))
		{
  	  		ImageView followOrUnfollowIconImageView = (ImageView) findViewById(R.id.followUnfollowUser);
  	  		followOrUnfollowIconImageView.setImageResource(R.drawable.unfollow);
  	  		followOrUnfollowIconImageView.setVisibility(View.VISIBLE);
  	  		followOrUnfollowIconImageView.setOnClickListener(unfollowButton);
		}
		else 
		{
			ImageView followOrUnfollowIconImageView = (ImageView) findViewById(R.id.followUnfollowUser);
  	  		followOrUnfollowIconImageView.setImageResource(R.drawable.follow);
  	  		followOrUnfollowIconImageView.setVisibility(View.VISIBLE);
  	  		followOrUnfollowIconImageView.setOnClickListener(followButton);
		}
  	  	
  	  	//Creates a button in the header
  	  	LinearLayout addEncouragementToo = (LinearLayout) header.findViewById(R.id.addEncouragementLayout);
  	  	addEncouragementToo.setOnClickListener(addEncouragementButton);
  	  	
  	  	TextView addEncouragementText = (TextView) header.findViewById(R.id.addEncouragementText);
  	  	addEncouragementText.setTypeface(quickSandBold);
  	  	
  	  	//Creates the pray button in the header
  	  	LinearLayout prayToo = (LinearLayout) header.findViewById(R.id.prayersLayout);
  	  	prayToo.setOnClickListener(prayTooButton);
  	  	
  	  	listview = (BlockingListView) findViewById(R.id.listViewList);
		listview.addHeaderView(header);
  	    adapter = new EncouragementListViewArrayAdapter(this, queryDataLoadedForListView);
  	    listview.setAdapter(adapter);
  	    
  	    adapter.setParentListView(listview);
    }
    
    /**
     * Returns the drawable for the first tag, in list order, that matches a known name, or -1 when
     * the list is empty or nothing matches. Example: ["hope", "grief", "love"] gives the grief
     * drawable, because "hope" is not a known name.
     */
    private int setImageResourceBasedOnTagList(ArrayList<String> tagList)
    {
    	int resourceID = -1;
    	int counter = 0;
    	
    	//Based on the first matching tag, set the background image
  	  	while (counter < tagList.size() && resourceID == -1)
		{
  	  		if (tagList.get(counter).equals("addiction"))
			{
				resourceID = R.drawable.addiction;
			}
			else if (tagList.get(counter).equals("boundaries"))
			{
				resourceID = R.drawable.boundaries;
			}
			else if (tagList.get(counter).equals("depression"))
			{
				resourceID = R.drawable.depression;
			}
			else if (tagList.get(counter).equals("divorce"))
			{
				resourceID = R.drawable.divorce;
			}
			else if (tagList.get(counter).equals("family"))
			{
				resourceID = R.drawable.family;
			}
			else if (tagList.get(counter).equals("forgive"))
			{
				resourceID = R.drawable.forgive;
			}
			else if (tagList.get(counter).equals("friends"))
			{
				resourceID = R.drawable.friends;
			}
			else if (tagList.get(counter).equals("grace"))
			{
				resourceID = R.drawable.grace;
			}
			else if (tagList.get(counter).equals("grateful"))
			{
				resourceID = R.drawable.grateful;
			}
			else if (tagList.get(counter).equals("grief"))
			{
				resourceID = R.drawable.grief;
			}
			else if (tagList.get(counter).equals("health"))
			{
				resourceID = R.drawable.health;
			}
			else if (tagList.get(counter).equals("infidelity"))
			{
				resourceID = R.drawable.infidelity;
			}
			else if (tagList.get(counter).equals("intimacy"))
			{
				resourceID = R.drawable.intimacy;
			}
			else if (tagList.get(counter).equals("loneliness"))
			{
				resourceID = R.drawable.loneliness;
			}
			else if (tagList.get(counter).equals("love"))
			{
				resourceID = R.drawable.love;
			}
			else if (tagList.get(counter).equals("money"))
			{
				resourceID = R.drawable.money;
			}
			else if (tagList.get(counter).equals("parenting"))
			{
				resourceID = R.drawable.parenting;
			}
			else if (tagList.get(counter).equals("pregnancy"))
			{
				resourceID = R.drawable.pregnancy;
			}
			else if (tagList.get(counter).equals("relationships"))
			{
				resourceID = R.drawable.relationships;
			}
			else if (tagList.get(counter).equals("school"))
			{
				resourceID = R.drawable.school;
			}
			
			counter++;
   	    }
  	    
  	    return resourceID;
    }
    
    /**
     * Builds a GET URL for the journal picture named by the timestamp plus ".bmp", with the
     * response Content-Type set to image/bmp and expiry one hour from now. A new S3 client is made
     * each call with the credentials from shared preferences, and the SDK signs the URL locally.
     * The parameter hides the static field of the same name.
     */
    private URL generateJournalURL(String timestamptime)
    {
    	//Generates a presigned URL to provide access over the Internet to the item
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
  		override.setContentType("image/bmp");
  		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", timestamptime + ".bmp");
  		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
  		urlRequest.setResponseHeaders(override);
  			
  		//Initialize s3Client
  		//Accessing credentials stored in SharedPreferences
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
  		java.net.URL url = s3Client.generatePresignedUrl(urlRequest);
  			
  		return url;
    }
    
    /**
     * Same as generateJournalURL, but for the profile photo named by the username.
     */
    private URL generateAuthorURL(String username)
    {
    	//Generates a presigned URL to provide access over the Internet to the item
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
  		override.setContentType("image/bmp");
  		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
  		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));  // Added an hour's worth of milliseconds to the current time.
  		urlRequest.setResponseHeaders(override);
  			
  		//Initialize s3Client
  		//Accessing credentials stored in SharedPreferences
		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
  		java.net.URL url = s3Client.generatePresignedUrl(urlRequest);
  			
  		return url;
    }
}
