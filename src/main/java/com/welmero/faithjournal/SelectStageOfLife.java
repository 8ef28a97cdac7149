/*
 * Lets the user choose one of five life stages and then saves or returns that choice, depending on
 * who opened the screen. Each stage button writes a fixed string into User.currentStageOfLife and
 * highlights itself. The next button then takes one of three paths. For a new user it creates a
 * DynamoDB "User" item with a blocking put. For an existing user who is not logged in it sends an
 * unawaited update. When calledBy is "Settings" it hands the choice back to MyJournal. After
 * saving, the user is marked logged in, preferences are written and decideDestinationAndExecute
 * routes on intendedDestination. Meanwhile a self-rescheduling ScrollTimer chain checks
 * connectivity every half second until finish or onDestroy stops it.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SelectStageOfLife extends Activity {

	/**
	 * Holds the activity as a Context so the anonymous click listeners can reach the default
	 * SharedPreferences.
	 */
	Context thisInstance;
	/**
	 * Starts empty and takes the "parent" extra in onCreate. decideBackDestinationAndExecute
	 * overwrites it from the back stack, and the Settings path forwards it to MyJournal.
	 */
	private String parent = "";
	
	Typeface karla, quickSand, quickSandBold;
	/**
	 * Always points at the newest task in the timer chain, because each onPostExecute replaces it;
	 * finish and onDestroy cancel whatever it holds at that moment.
	 */
	ScrollTimer nextScrollTimer;
	/**
	 * Set once the no-internet dialog has been shown, so the dialog appears at most once per
	 * activity instance.
	 */
	private boolean offlineDecisionMade = false;
	
	/**
	 * These views are static and reassigned in every onCreate; the listeners reach them through
	 * these fields rather than through their View argument.
	 */
	static RelativeLayout teenButton, singleButton, marriedButton, marriedWithKidsButton, emptyNesterButton;
	static LinearLayout nextButton;

	/**
	 * Snapshot of the global stage, taken when the instance is constructed and before any button
	 * click changes it; the Settings path restores the global from this copy.
	 */
	String currentStageOfLife = User.currentStageOfLife;
	
	/**
	 * When equal to "Settings", the next button returns the choice to MyJournal instead of saving
	 * it. It is compared as "Settings".equals(calledBy), so a null value does not throw.
	 */
	static String calledBy = "";
	/**
	 * Read only by decideDestinationAndExecute; any value it does not recognise sends the user to
	 * MainActivity.
	 */
	public static String intendedDestination = "MainActivity";
	
	@Override
	public void onStart() {
		// Runs each time the screen becomes visible, so returning to it from another screen
		// reports a fresh screen view.
		super.onStart();
		// Analytics
	    // Get tracker.
	    Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	    t.setScreenName("Select Stage of Life");
	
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
		
		// With no extras, parent keeps its empty default; with extras lacking the key,
		// Bundle.getString yields null.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	parent = extras.getString("parent");
        }
        
		setContentView(R.layout.select_stage_of_life);
		
		thisInstance = this;
		
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		
		// Starts the connectivity polling chain. From Honeycomb on, the thread-pool executor keeps
		// it from queuing behind other AsyncTasks on the serial executor. The 0 argument is only
		// echoed back as the task's result.
		nextScrollTimer = new ScrollTimer();
		if (!Utilities.isVersionBelowHoneyComb())
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    	else
    		nextScrollTimer.execute(0);

		// Persistent login is attempted only when no user is logged in and MyJournal is found on
		// the back stack.
		if (User.userIsLoggedIn == false && HierarchyControl.checkBackStack("MyJournal") == true) {
			Utilities.persistentLogIn(this);
		}
		
		//UI
		teenButton = (RelativeLayout) findViewById(R.id.stageOfLifeTeen);
		singleButton = (RelativeLayout) findViewById(R.id.stageOfLifeSingle);
		marriedButton = (RelativeLayout) findViewById(R.id.stageOfLifeMarried);
		marriedWithKidsButton = (RelativeLayout) findViewById(R.id.stageOfLifeMarriedWithKids);
		emptyNesterButton = (RelativeLayout) findViewById(R.id.stageOfLifeEmptyNester);
		nextButton = (LinearLayout) findViewById(R.id.stageOfLifeDoneButton);
		ImageView backToCommunity = (ImageView) findViewById(R.id.backArrow);

		// The listener fields are initialised when the instance is constructed, so they already
		// exist when onCreate attaches them here.
		teenButton.setOnClickListener(teenButtonListener);
		singleButton.setOnClickListener(singleButtonListener);
		marriedButton.setOnClickListener(marriedButtonListener);
		marriedWithKidsButton.setOnClickListener(marriedWithKidsButtonListener);
		emptyNesterButton.setOnClickListener(emptyNesterButtonListener);
		nextButton.setOnClickListener(nextButtonListener);
		backToCommunity.setOnClickListener(backToCommunityButton);

		TextView teenText = (TextView) findViewById(R.id.stageOfLifeTeenText);
		TextView singleText = (TextView) findViewById(R.id.stageOfLifeSingleText);
		TextView marriedText = (TextView) findViewById(R.id.stageOfLifeMarriedText);
		TextView marriedWithKidsText = (TextView) findViewById(R.id.stageOfLifeMarriedWithKidsText);
		TextView emptyNesterText = (TextView) findViewById(R.id.stageOfLifeEmptyNesterText);

		teenText.setTypeface(quickSandBold);
		singleText.setTypeface(quickSandBold);
		marriedText.setTypeface(quickSandBold);
		marriedWithKidsText.setTypeface(quickSandBold);
		emptyNesterText.setTypeface(quickSandBold);

		TextView backToCommunityText = (TextView) findViewById(R.id.screenTitle);		
		backToCommunityText.setTypeface(quickSand);

		TextView justOneMoreThing = (TextView) findViewById(R.id.justOneMoreThing);
		justOneMoreThing.setTypeface(quickSandBold);
		
		TextView submitText = (TextView) findViewById(R.id.submitText);
		submitText.setTypeface(quickSandBold);
		
		TextView whyShouldIGiveThis = (TextView) findViewById(R.id.whyShouldIGiveThis);
		whyShouldIGiveThis.setTypeface(quickSand);

		TextView whyIShouldGiveThisExplanation = (TextView) findViewById(R.id.whyIShouldGiveThisExplanation);
		whyIShouldGiveThisExplanation.setTypeface(karla);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.select_stage_of_life, menu);
		return true;
	}
	
	@Override
	public void onBackPressed() {			
		decideBackDestinationAndExecute();
	}

	/**
	 * parent is replaced by the back-stack lookup, and each known name starts that screen and
	 * finishes this one. Most targets get parent "MainActivity", but MyFollowers and PeopleIFollow
	 * get "MyCommunity", and MainActivity and SearchByTag get no extra. For example, a lookup
	 * result of "PeopleIFollow" opens PeopleIFollow with parent "MyCommunity". An unknown name
	 * only finishes, which reveals whatever activity sits beneath this one.
	 */
	private void decideBackDestinationAndExecute() {
		parent = HierarchyControl.getDestinationFromBackStack("SelectStageOfLife");

		if (parent.equals("MainActivity")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("MyCommunity")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MyCommunity.class).putExtra("parent", "MainActivity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("MyJournal")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MyJournal.class).putExtra("parent", "MainActivity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("Notifications")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, Notifications.class).putExtra("parent", "MainActivity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("MyFollowers")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MyFollowers.class).putExtra("parent", "MyCommunity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("PeopleIFollow")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, PeopleIFollow.class).putExtra("parent", "MyCommunity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("GenericUser")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, GenericUser.class).putExtra("parent", "MainActivity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("DetailView")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, DetailView.class).putExtra("parent", "MainActivity");
			startActivity(mainActivity);
			finish();
		}
		else if (parent.equals("SearchByTag")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, SearchByTag.class);
			startActivity(mainActivity);
			finish();
		}
		else {
			finish();
		}
	}

	@Override
	public void onPause() {
		// Preferences are written before super.onPause, so they are saved whenever the user
		// leaves, whether or not anything was submitted.
		Utilities.updatePreferences(this);
		super.onPause();
	}
	
	/**
	 * Maps intendedDestination to a screen with no extras and finishes this one. Names that match
	 * no branch fall to the last branch, so "Settings" or an empty string both lead to
	 * MainActivity.
	 */
	private void decideDestinationAndExecute() {
		if (intendedDestination.equals("MainActivity")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("MyCommunity")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MyCommunity.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("MyJournal")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MyJournal.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("Notifications")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, Notifications.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("AddEncouragement")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, AddEncouragement.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("DetailView")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, DetailView.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("GenericUser")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, GenericUser.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("DetailView")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, DetailView.class);
			startActivity(mainActivity);
			finish();
		}
		else if (intendedDestination.equals("AddNewJournalEntry")) {
			Intent mainActivity = new Intent(SelectStageOfLife.this, AddNewJournalEntry.class);
			startActivity(mainActivity);
			finish();
		}
		else {
			Intent mainActivity = new Intent(SelectStageOfLife.this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}

	}

	/**
	 * Each stage listener gives its own button the corners drawable and paints the other four with
	 * the flat colour #D4E6ED. It then writes a fixed upper-case string, which is stored as the
	 * stageOfLife attribute and preference exactly as written.
	 */
	View.OnClickListener teenButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			teenButton.setBackgroundResource(R.drawable.corners);
			singleButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedWithKidsButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			emptyNesterButton.setBackgroundColor(Color.parseColor("#D4E6ED"));

			User.currentStageOfLife = "TEEN";
		}
	};

	View.OnClickListener singleButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {  
			teenButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			singleButton.setBackgroundResource(R.drawable.corners);
			marriedButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedWithKidsButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			emptyNesterButton.setBackgroundColor(Color.parseColor("#D4E6ED"));

			User.currentStageOfLife = "SINGLE";
		}
	};

	View.OnClickListener marriedButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			teenButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			singleButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedButton.setBackgroundResource(R.drawable.corners);
			marriedWithKidsButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			emptyNesterButton.setBackgroundColor(Color.parseColor("#D4E6ED"));

			User.currentStageOfLife = "MARRIED";
		}
	};

	View.OnClickListener marriedWithKidsButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			teenButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			singleButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedWithKidsButton.setBackgroundResource(R.drawable.corners);
			emptyNesterButton.setBackgroundColor(Color.parseColor("#D4E6ED"));

			// The stored value contains spaces, as "EMPTY NESTER" does below; code that compares
			// stages must use these exact strings.
			User.currentStageOfLife = "MARRIED WITH KIDS";
		}
	};

	View.OnClickListener emptyNesterButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			teenButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			singleButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			marriedWithKidsButton.setBackgroundColor(Color.parseColor("#D4E6ED"));
			emptyNesterButton.setBackgroundResource(R.drawable.corners);

			User.currentStageOfLife = "EMPTY NESTER";
		}
	};

	/**
	 * The on-screen back arrow follows the same back-stack routing as the system back key.
	 */
	View.OnClickListener backToCommunityButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			decideBackDestinationAndExecute();
		}
	};

	/**
	 * The branches are tested in order, so a user who is not logged in, has email, name and
	 * password set and is not yet an existing user is created even when calledBy is "Settings".
	 * The Settings branch is reached only by users who fail the new-user test. A user who fails
	 * all three tests, such as one already logged in and not opened from Settings, gets no
	 * response from this button.
	 */
	View.OnClickListener nextButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// With no stage chosen, only the dialog appears; nothing is saved and the screen stays
			// open.
			if (User.currentStageOfLife == null) {
				CustomDialogClass cdd = new CustomDialogClass(SelectStageOfLife.this);
				cdd.show();
				cdd.setMessageText("Please select a stage of life.");
			}
			else if (User.currentStageOfLife != null && User.currentUserEmail != null && User.currentUserName != null && User.currentUserPassword != null && User.userIsLoggedIn == false && User.currentUserAlreadyExists == false) {
				//user is new, available username. Create user in DB
				//(a retry after a failed put finds the placeholders already added)
				if (User.currentFollowers.isEmpty())
					User.currentFollowers.add("none");
				// Like followers, the following and praying-for sets get a "none" entry when
				// empty, because DynamoDB does not accept an empty string set.
				if (User.currentFollowing.isEmpty())
					User.currentFollowing.add("none");
				if (User.currentPrayingForWhom.isEmpty())
					User.currentPrayingForWhom.add("none");
				try {
			        Map<String, AttributeValue> newUserMap = new HashMap<String, AttributeValue>();
			        // The email is the item key under "username", the same key the existing-user
			        // update below addresses.
			        newUserMap.put("username", new AttributeValue().withS(User.currentUserEmail));
			        newUserMap.put("bcryptPassword", new AttributeValue().withS(User.currentUserPassword));
			        newUserMap.put("additional", new AttributeValue().withS(User.currentUserName)); //this is the user's name
			        newUserMap.put("dateCreated", new AttributeValue().withS(User.currentUserDateCreated));
			        newUserMap.put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));
		    		newUserMap.put("followers", new AttributeValue().withSS(User.currentFollowers));
		            newUserMap.put("following", new AttributeValue().withSS(User.currentFollowing));
		            newUserMap.put("prayingForWhom", new AttributeValue().withSS(User.currentPrayingForWhom));
		            newUserMap.put("biography", new AttributeValue().withS(User.currentBiography));
		            newUserMap.put("wallpaper", new AttributeValue().withS(User.currentWallpaper));
		            newUserMap.put("notificationsWanted", new AttributeValue().withS(User.currentNotificationsOn));
			        newUserMap.put("profilepic", new AttributeValue().withS(User.currentUserProfilePic));

			
			        // PutItem replaces any item with the same "username" key in full, writing
			        // every attribute built above.
			        PutItemRequest newUserRequest = new PutItemRequest().withTableName("User").withItem(newUserMap);

			        //create the user
			        Future<PutItemResult> createUserFuture = MainActivity.clientManager.ddb().putItemAsync(newUserRequest);
			        // get() blocks the calling thread until the put finishes. A failed put
			        // surfaces here as an ExecutionException or a service exception, so the login
			        // flag, the preference write and the navigation are all skipped.
			        PutItemResult result = createUserFuture.get();
			        newUserMap.clear();
			        
			        //Logging user in on the local device.
			        User.userIsLoggedIn = true;
			        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisInstance);
			        SharedPreferences.Editor preferenceEditor = preferences.edit();
			        preferenceEditor.putString("fjuserEmail", User.currentUserEmail);
			        preferenceEditor.commit();
			        
			        decideDestinationAndExecute();
	        	} catch (AmazonServiceException ase) {
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	} catch (ExecutionException e) {
	        		e.printStackTrace();
	        	}
			}
	    	else if ("Settings".equals(calledBy)) {
	    		// The new stage is passed through MyJournal.newStageOfLife, and the global is
	    		// reset to the snapshot taken at construction, so the global changes only if
	    		// MyJournal applies the value.
	    		MyJournal.newStageOfLife = User.currentStageOfLife;
	    		User.currentStageOfLife = currentStageOfLife;
	    		
	    		Intent resultIntent = new Intent(SelectStageOfLife.this, MyJournal.class).putExtra("parent", parent);
	    		MyJournal.settingsActive = true;
				// The result is set before finish so it is delivered to the caller. MyJournal is
				// then also started directly with the parent extra and settingsActive set.
				SelectStageOfLife.this.setResult(Activity.RESULT_OK,resultIntent);
				SelectStageOfLife.this.finish();
	    		startActivity(resultIntent);
	    	}
			else if (User.currentStageOfLife != null && User.currentUserEmail != null && User.currentUserName != null && User.currentUserPassword != null && User.userIsLoggedIn == false && User.currentUserAlreadyExists == true) {
	            if (User.currentFollowers.isEmpty())
	            	User.currentFollowers.add("none");
	            if (User.currentFollowing.isEmpty())
	            	User.currentFollowing.add("none");
	            if (User.currentPrayingForWhom.isEmpty())
	            	User.currentPrayingForWhom.add("none");

				try {												
		            Map<String, AttributeValueUpdate> newUserMap = new HashMap<String, AttributeValueUpdate>();
			        
		            Map<String, AttributeValue> newUserMapKey = new HashMap<String, AttributeValue>();
			        newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
			        if (User.currentUserPassword != null && User.currentUserPassword.length() > 0)
			        	newUserMap.put("bcryptPassword", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserPassword)));
			        if (User.currentUserName != null && User.currentUserName.length() > 0)
			        	newUserMap.put("additional", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserName)));
			        if (User.currentUserDateCreated != null && User.currentUserDateCreated.length() > 0)
			        	newUserMap.put("dateCreated", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserDateCreated)));
			        if (User.currentStageOfLife != null && User.currentStageOfLife.length() > 0)
			        	newUserMap.put("stageOfLife", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentStageOfLife)));
			        newUserMap.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowers)));
			        newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
			        newUserMap.put("prayingForWhom", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentPrayingForWhom)));
			        if (User.currentBiography != null && User.currentBiography.length() > 0)
			        	newUserMap.put("biography", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentBiography)));
			        if (User.currentWallpaper != null && User.currentWallpaper.length() > 0)
			        	newUserMap.put("wallpaper", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentWallpaper)));
			        if (User.currentNotificationsOn != null && User.currentNotificationsOn.length() > 0)
			        	newUserMap.put("notificationsWanted", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentNotificationsOn)));
			        if (User.currentUserProfilePic != null && User.currentUserProfilePic.length() > 0)
			        	newUserMap.put("profilepic", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserProfilePic)));
			        
					UpdateItemRequest newUserRequest = new UpdateItemRequest().withTableName("User").withKey(newUserMapKey).withAttributeUpdates(newUserMap);
		
		 			// The returned Future is not awaited, so login and the preference writes go
		 			// ahead without knowing whether the update succeeded.
		 			MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
		 	        
		 	        //Logging user in on the local device.
		 	        User.userIsLoggedIn = true;

			        // Edits accumulate here and are committed once, at the end of whichever
			        // API-level branch runs below.
			        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisInstance);
			        SharedPreferences.Editor preferenceEditor = preferences.edit();
			        preferenceEditor.putString("fjuserEmail", User.currentUserEmail);
			        preferenceEditor.putString("fjuserName", User.currentUserName);
			        preferenceEditor.putString("fjdateCreated", User.currentUserDateCreated);
			        preferenceEditor.putString("fjstageOfLife", User.currentStageOfLife);
			        Utilities.initializeAndRegisterForSNS(thisInstance);
			        // putStringSet is not available below API 11, so each set is flattened into
			        // one string with a space before every element. For example, followers ["a",
			        // "b"] become " a b", and the placeholder alone becomes " none".
			        if (Utilities.isVersionBelowHoneyComb()) {
			        	String followers = "";
		            	for(String s:User.currentFollowers){
		            		followers = followers + " " + s;
		            	}
		            	String following = "";
		            	for(String s:User.currentFollowing){
		            		following = following + " " + s;
		            	}
		            	String prayingForWhom = "";
		            	for(String s:User.currentPrayingForWhom){
		            		prayingForWhom = prayingForWhom + " " + s;
		            	}
		            	preferenceEditor.putString("fjfollowers", followers);
			        	preferenceEditor.putString("fjfollowing", following);
			        	preferenceEditor.putString("fjprayingForWhom", prayingForWhom);
			        	preferenceEditor.putString("fjbiography", User.currentBiography);
			        	preferenceEditor.putString("fjwallpaper", User.currentWallpaper);
				        preferenceEditor.putString("fjprofilepic", User.currentUserProfilePic);
				        preferenceEditor.commit();
			        }
			        else {
			        	// Copying into HashSets collapses any duplicate names and drops the list
			        	// order before the sets are stored.
			        	HashSet<String> followersSet = new HashSet<String>();
		            	for(String s:User.currentFollowers){
		            		followersSet.add(s);
		            	}
		            	HashSet<String> followingSet = new HashSet<String>();
		            	for(String s:User.currentFollowing){
		            		followingSet.add(s);
		            	}
		            	HashSet<String> prayingForWhomSet = new HashSet<String>();
		            	for(String s:User.currentPrayingForWhom){
		            		prayingForWhomSet.add(s);
		            	}
		    			preferenceEditor.putStringSet("fjfollowers", followersSet);
			    		preferenceEditor.putStringSet("fjfollowing", followingSet);
			    		preferenceEditor.putStringSet("fjprayingForWhom", prayingForWhomSet);
			        	preferenceEditor.putString("fjbiography", User.currentBiography);
			        	preferenceEditor.putString("fjwallpaper", User.currentWallpaper);
				        preferenceEditor.putString("fjprofilepic", User.currentUserProfilePic);
				        preferenceEditor.commit();
			        }
		 			// Navigation happens only if every step above ran without throwing; any
		 			// exception leaves the user on this screen.
		 			decideDestinationAndExecute();
		        }
	    		catch (Exception e) {  
	    		}
			}
		}
	};        

	@Override
	public void finish() {
		// activityEnding is set before cancel, so an onPostExecute already queued on the main
		// thread neither shows the dialog nor schedules a successor.
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// Repeated here because the activity can be destroyed without finish being called, and the
		// chain would otherwise keep rescheduling itself.
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * True only when an active network exists and reports itself connected; with no active
	 * network, getActiveNetworkInfo gives null and the result is false.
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
	 * One link in the polling chain: it sleeps for half a second in the background, then on the
	 * main thread checks connectivity and starts its own successor.
	 */
	class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {
		public boolean activityEnding = false;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			 try {
				 // cancel(true) interrupts this sleep; the exception is swallowed, and a cancelled
				 // task gets onCancelled instead of onPostExecute, so the chain ends.
				 Thread.sleep(500);
			 } catch(Exception e) {}
			return arg0[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog needs all three conditions: the device is offline, the dialog has not yet
			// been shown and the activity is still running.
			if (isOnline() == false && offlineDecisionMade == false && activityEnding == false) {
				try {
					CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(SelectStageOfLife.this);
					if (activityEnding == false) {
						cdd.show();
						offlineDecisionMade = true;
					}
		    	}
		    	catch (Exception e) {}
			}
			// Each successor is a new instance whose activityEnding starts false, which is why
			// finish and onDestroy set the flag on whatever nextScrollTimer holds at that moment.
			if (activityEnding == false) {
				nextScrollTimer = new ScrollTimer();
				if (!Utilities.isVersionBelowHoneyComb())
					nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		    	else
		    		nextScrollTimer.execute(0);
			}
		}
	}
}
