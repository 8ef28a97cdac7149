/*
 * Shows a screen where the user picks or types a tag and is sent back to a list screen with that
 * tag as its filter. onCreate turns a fixed word list into a de-duplicated, alphabetically ordered
 * column of tappable "#tag" rows. It also wires the search box and navigation icons and starts a
 * self-rescheduling ScrollTimer that checks connectivity every half second. Tapping a row, the
 * search icon or the keyboard action all end in processSend, which writes the lowercased tag into
 * a static filter field of MainActivity or MyCommunity, chosen by whichViewCalled, and finishes.
 * finish and onDestroy stop the timer chain through activityEnding.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class SearchByTag extends Activity {
	/**
	 * Holds the most recently started timer, because each run replaces it before starting the
	 * next, so finish and onDestroy cancel the live one.
	 */
	ScrollTimer nextScrollTimer;
	/**
	 * Set once the offline dialog has been shown, so later timer runs do not show it again while
	 * this activity lives.
	 */
	private boolean offlineDecisionMade = false;
	private String intendedDestination = "";
	/**
	 * Static and not assigned in this class; compared with "MainActivity" and "MyCommunity" to
	 * decide which screen receives the tag, which menu icon is highlighted and where back goes.
	 */
	public static String whichViewCalled = "";
	DisplayMetrics metrics;
	/**
	 * Removes duplicates from the fixed tag words before whereToInsert copies them into tagList in
	 * alphabetical order.
	 */
	private HashSet<String> tagHashSet = new HashSet<String>();
	private ArrayList<String> tagList = new ArrayList<String>();
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	
	@Override
    public void onStart() {
		super.onStart();
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName("Search by Tag");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
	    super.onStop(); // Always call the superclass method first
	}
		
	@Override
	public void finish(){
		// The flag stops any run that still reaches onPostExecute from showing the dialog or
		// scheduling a successor; cancel(true) interrupts the sleep of the current run.
		if (nextScrollTimer != null) {				
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}

		super.finish();
	}
	
	@Override
	public void onDestroy(){
		// Repeats the stop done in finish, covering destruction that does not go through finish.
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause(){
		Utilities.updatePreferences(this);
		super.onPause();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		Bundle extras = getIntent().getExtras();
		if (extras != null) intendedDestination = extras.getString("parent");
		setContentView(R.layout.search_by_tag);
		
		nextScrollTimer = new ScrollTimer();
		// On Honeycomb and later, plain execute queues on AsyncTask's shared serial executor, so
		// the thread pool keeps the half-second wait from sitting behind other tasks.
		if (!Utilities.isVersionBelowHoneyComb()) nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		else nextScrollTimer.execute(0);			
		
		LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
		// The bottom menu is hidden, yet its icons still get listeners and a highlight below.
		menu.setVisibility(View.GONE);
		metrics = getResources().getDisplayMetrics();
		
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		
		if (!User.userIsLoggedIn) Utilities.persistentLogIn(this);
		
		TextView hashTagTextView = (TextView) findViewById(R.id.hashTagTextView);
		hashTagTextView.setTypeface(quickSand);	
		
	    String[] stringArray = new String[] {"addiction", "boundaries", "depression", "divorce", "family", "forgive", "friends", "grace", "grateful", "grief",
				  "health", "infidelity", "intimacy", "loneliness", "love", "money", "parenting", "pregnancy", "relationships", "school"};

	    for (String stringArrayElement : stringArray) {
	        tagHashSet.add(stringArrayElement);
	    }
	    
	    // Two passes: the HashSet's iteration order is unspecified, so whereToInsert first sorts
	    // the tags into tagList, and only then are rows created in that order.
	    Iterator<String> tagIterator = tagHashSet.iterator();
	    while (tagIterator.hasNext()) {
	    	String tag = tagIterator.next();
	    	whereToInsert(tag);
	    }
	    
		tagIterator = tagList.iterator();
	    while (tagIterator.hasNext()) {
	    	String tag = tagIterator.next();
			generateTagListEntry(tag);
	    }
	   		
	    final EditText tagAutoComplete = (EditText) findViewById(R.id.tagAutoComplete);
	    tagAutoComplete.setTypeface(quickSand);
	    tagAutoComplete.setOnEditorActionListener(enterKey);
	    
	    ImageView searchIcon = (ImageView) findViewById(R.id.tagIcon);
	    searchIcon.setOnClickListener(searchIconButton);
	    
	    ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
	    backArrow.setOnClickListener(titleBarBackButton);
		
	    ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
	    myCommunity.setOnClickListener(myCommunityButton);
	    
		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);
		
		ImageView notifications = (ImageView) findViewById(R.id.menuNotifications);
		notifications.setOnClickListener(notificationsButton);
		
		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);
		
		// When called from MainActivity, the list-view icon gets the active image and a red line
		// along the bottom of its cell; for any other value, including the empty default, the
		// community icon gets them.
		if (whichViewCalled == "MainActivity"){
			listView.setImageResource(R.drawable.menu_list_view_active);
			RelativeLayout menuListViewLayout = (RelativeLayout) findViewById(R.id.menuListViewLayout);
			ImageView redLine = new ImageView(this);
			redLine.setImageResource(R.drawable.menu_red_line);
			RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			menuListViewLayout.addView(redLine, redLineParams);
		} else {
			myCommunity.setImageResource(R.drawable.menu_my_community_active);
			RelativeLayout menuMyCommunityLayout = (RelativeLayout) findViewById(R.id.menuMyCommunityLayout);
			ImageView redLine = new ImageView(this);
			redLine.setImageResource(R.drawable.menu_red_line);
			RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			menuMyCommunityLayout.addView(redLine, redLineParams);
		}
	}
	
	/**
	 * Builds one row: an orange-red bold "#" followed by the tag, both 24sp, appended to
	 * journalListLinearLayout. The tag is stored as the row's content description, which tagButton
	 * reads back to fill the search box.
	 */
	private void generateTagListEntry(String tag){
		LinearLayout tagLayout = new LinearLayout(this);
		LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams
				(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Converts 12 dp to pixels, rounding to nearest: at density 2.0, 12*2.0+0.5 = 24.5, cast
		// to 24 px.
		tagLayoutParams.bottomMargin = (int) (12 * metrics.density + 0.5f);
		
		TextView hashTag = new TextView(this);
		TextView tagName = new TextView(this);
		hashTag.setText("#");
		hashTag.setTextColor(Color.rgb(217,83,52));
		hashTag.setTypeface(quickSandBold);
		hashTag.setTextSize(24);	
		tagName.setText(tag);
		tagName.setTypeface(quickSandBold);
		tagName.setTextSize(24);
		
		tagLayout.addView(hashTag);
		tagLayout.addView(tagName);
		tagLayout.setContentDescription(tag);
		tagLayout.setOnClickListener(tagButton);
		LinearLayout listViewLinearLayout = (LinearLayout) findViewById(R.id.journalListLinearLayout);
		listViewLinearLayout.addView(tagLayout, tagLayoutParams);
	}
	
	// Inserts the tag into tagList keeping it in alphabetical order.
	private void whereToInsert(String tag){
		// Walks tagList with two cursors, a list position and a letter position. Equal letters
		// advance the letter; a smaller letter inserts the tag before the current entry; a larger
		// one moves to the next entry and restarts at the first letter. Example: "friends" into
		// [family, forgive, grace]: f=f, r>a moves on; f=f, r>o moves on; f<g inserts at 2.
		boolean notYetInserted = true;
		int indexOfLetterBeingEvaluated = 0;
		int tagListIndexBeingEvaluated = 0;
			// An empty tag is never inserted.
			if (tag.length()>indexOfLetterBeingEvaluated){
				// The first tag simply starts the list.
				if (tagList.size()==0) {tagList.add(tag); return;}
				while (tag.length()>indexOfLetterBeingEvaluated && tagList.size()>tagListIndexBeingEvaluated && 
						tagList.get(tagListIndexBeingEvaluated).length()>indexOfLetterBeingEvaluated && 
						tagListIndexBeingEvaluated<tagList.size() && notYetInserted == true){
					if (tag.charAt(indexOfLetterBeingEvaluated)<tagList.get(tagListIndexBeingEvaluated).charAt(indexOfLetterBeingEvaluated)){
						tagList.add(tagListIndexBeingEvaluated, tag);
						notYetInserted = false;
					} else if (tag.charAt(indexOfLetterBeingEvaluated)==tagList.get(tagListIndexBeingEvaluated).charAt(indexOfLetterBeingEvaluated))
						indexOfLetterBeingEvaluated++;
					else {
						tagListIndexBeingEvaluated++;
						indexOfLetterBeingEvaluated = 0;
					}
				} 
				// Reached when the walk passed the entries without inserting, so the tag goes to
				// the end, as "school" does after "relationships" (s>r).
				if (notYetInserted == true) tagList.add(tagList.size(),tag);
			}
	}
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search_by_tag, menu);
        return true;
    }
    
    @Override
    public void onBackPressed() {
    	// Returns to MyCommunity only when it was the caller; any other value, including the empty
    	// default, goes to MainActivity. Each destination receives "parent" = "SearchByTag".
    	if (whichViewCalled == "MyCommunity"){
	    	Intent myCommunity = new Intent(this, MyCommunity.class)
			.putExtra("parent", "SearchByTag");
	    	startActivity(myCommunity);
	    	finish();
    	} else {
    		Intent mainActivity = new Intent(this, MainActivity.class)
			.putExtra("parent", "SearchByTag");
    		startActivity(mainActivity);
    		finish();
    	}
    }
    
    View.OnClickListener searchIconButton = new View.OnClickListener() {
		public void onClick(View v) {
			processSend();
		}
	};
	
    TextView.OnEditorActionListener enterKey =
            new TextView.OnEditorActionListener() { 
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	processSend();
        	// Returning false lets the system also apply its default handling; processSend runs
        	// for any editor action the field reports.
        	return false;
        }
    };
    
	/**
	 * Lowercases the typed text so typed and tapped tags produce the same filter. The tag travels
	 * through the target class's static tagForFiltering field, not the intent, and finish removes
	 * this screen from the back stack. Empty input shows a dialog and stays here.
	 */
	private void processSend(){
    	EditText textView = (EditText) findViewById(R.id.tagAutoComplete);
    	String selectedTag = textView.getText().toString().toLowerCase();
    	if (selectedTag.length() > 0) {
        	if (selectedTag.equals("none")) selectedTag = "none";
        	if (whichViewCalled == "MainActivity"){
        		MainActivity.tagForFiltering = selectedTag;
        		Intent mainActivity = new Intent(this, MainActivity.class)
				.putExtra("parent", "SearchByTag");
        	startActivity(mainActivity);
        	finish();
        	}
        	if (whichViewCalled == "MyCommunity"){
        		MyCommunity.tagForFiltering = selectedTag;
        		Intent myCommunity = new Intent(this, MyCommunity.class)
				.putExtra("parent", "SearchByTag");
        		startActivity(myCommunity);
        		finish();
        	}
    	} else {
    		CustomDialogClass cdd = new CustomDialogClass(this);
    		cdd.show();
    	    cdd.setMessageText("Please enter a tag to search by tag or press the back button to cancel the search.");
    	}
	}

	
	
	View.OnClickListener tagButton = new View.OnClickListener() {
		public void onClick(View v) {
			EditText textView = (EditText) findViewById(R.id.tagAutoComplete);
			// The content description set in generateTagListEntry carries the tag, so tapping a
			// row behaves like typing it and pressing search.
			textView.setText(v.getContentDescription());
			processSend();
		}
	};
	
	
	View.OnClickListener titleBarBackButton = new View.OnClickListener() {
		public void onClick(View v) {	
			// Only the two named callers are handled here; onBackPressed falls back to
			// MainActivity instead.
			if (whichViewCalled == "MainActivity"){
		    	Intent mainActivity = new Intent(SearchByTag.this, MainActivity.class)
				.putExtra("parent", "SearchByTag");
		    	startActivity(mainActivity);
		    	finish();
			}
			if (whichViewCalled == "MyCommunity"){
		    	Intent myCommunity = new Intent(SearchByTag.this, MyCommunity.class)
				.putExtra("parent", "SearchByTag");
		    	startActivity(myCommunity);
		    	finish();
			}
		}
	};
	
	
	
	View.OnClickListener myJournalButton = new View.OnClickListener() {
		public void onClick(View v) {	
			// Journal, community and notifications require a signed-in user, judged by
			// User.currentUserEmail being non-null; otherwise a create-account dialog is shown,
			// given the name of the intended screen.
			if (User.currentUserEmail != null){
				Intent myJournal = new Intent(SearchByTag.this, MyJournal.class)
				.putExtra("parent", "SearchByTag");
				startActivity(myJournal);
				finish();
			} else {
				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(SearchByTag.this, "MyJournal");
				cdd.show();
			    cdd.setMessageText("To start your own journal, please sign in or create a free Faith Journal account.");		    
			}
		}
	};
	
	
	
	View.OnClickListener myCommunityButton = new View.OnClickListener() {
		public void onClick(View v) {	
			if (User.currentUserEmail != null){
		    	Intent myCommunity = new Intent(SearchByTag.this, MyCommunity.class)
				.putExtra("parent", "SearchByTag");
		    	startActivity(myCommunity);
		    	finish();
			} else {
				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(SearchByTag.this, "MyCommunity");
				cdd.show();
			    cdd.setMessageText("To visit your own community, please sign in or create a free Faith Journal account.");			    
			}
		}
	};
	
	
	
	View.OnClickListener notificationsButton = new View.OnClickListener() {
		public void onClick(View v) {	
			if (User.currentUserEmail != null){
				Intent notifications = new Intent(SearchByTag.this, Notifications.class)
				.putExtra("parent", "SearchByTag");
				startActivity(notifications);
				finish();
			} else {
				CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(SearchByTag.this, "Notifications");
				cdd.show();
			    cdd.setMessageText("To see your notifications, please sign in or create a free Faith Journal account.");				    
			}
		}
	};
	
	
	
	View.OnClickListener homeButton = new View.OnClickListener() {
		public void onClick(View v) {			
			// Opens MainActivity regardless of sign-in or whichViewCalled.
			Intent mainActivity = new Intent(SearchByTag.this, MainActivity.class)
			.putExtra("parent", "SearchByTag");
			startActivity(mainActivity);
			finish();
		}
	};
	
	
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Null network info, meaning no active network, counts as offline, as does a network that
	    // is not connected.
	    return netInfo != null && netInfo.isConnected();
	}
	
	// Polls connectivity every half second and shows the offline dialog once.
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {		
		/**
		 * Set from finish and onDestroy on the main thread and read in onPostExecute, also on the
		 * main thread, so any later onPostExecute sees it.
		 */
		public boolean activityEnding;
		
		protected Integer doInBackground(Integer... params) {
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
		   // The value passed in comes back unchanged, and onPostExecute ignores it; an interrupt
		   // from cancel(true) ends the sleep early and is swallowed.
		   return params[0];
		}
		
		protected void onPostExecute(Integer result) {
			// Runs on the main thread, where showing a dialog is allowed.
			if (!isOnline() && !offlineDecisionMade && activityEnding == false){
				try {
				CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(SearchByTag.this);
				if (activityEnding == false) {
					cdd.show();
					offlineDecisionMade = true;
				}
				} catch (Exception e) {}
			}
            // An AsyncTask can run only once, so a fresh one is started each time to repeat the
            // half-second check.
            if (activityEnding == false){
                nextScrollTimer = new ScrollTimer();
                if (!Utilities.isVersionBelowHoneyComb()) nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                else nextScrollTimer.execute(0);
            }
		}
	}
}
