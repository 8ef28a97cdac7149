/*
 * Runs the sign-in screen. It reads an email and password, fetches the matching User item from
 * DynamoDB with the email as key, checks the bcrypt hash, and copies the account data into static
 * User fields before moving on to a destination chosen by the static intendedDestination, or to
 * stage-of-life selection. A hidden forgot-password panel in the same layout sends a temporary
 * password by SES email and then writes its bcrypt hash to the User table. A chain of
 * self-restarting AsyncTasks polls connectivity every half second and shows a no-internet dialog
 * at most once. finish and onDestroy both flag and cancel the newest task so the chain stops when
 * the screen goes away.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.simpleemail.AmazonSimpleEmailServiceClient;
import com.amazonaws.services.simpleemail.model.Body;
import com.amazonaws.services.simpleemail.model.Content;
import com.amazonaws.services.simpleemail.model.Destination;
import com.amazonaws.services.simpleemail.model.Message;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.mindrot.jbcrypt.BCrypt;

public class SignIn extends Activity {
	
	/**
	 * Other screens set this static before launching sign-in. It is read only by
	 * decideDestinationAndExecute, which falls back to MainActivity for any value it does not
	 * match.
	 */
	public static String intendedDestination="MainActivity";//just to make sure it's not null.  this static variable is changed depending on where was clicked
	/**
	 * Starts from the "parent" extra and is forwarded to CreateFreeAccount and SelectStageOfLife.
	 * decideBackDestinationAndExecute overwrites it with the back-stack answer when leaving.
	 */
	private String parent="";
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	/**
	 * Always points at the newest task in the polling chain, because each onPostExecute replaces
	 * it with its successor, so finish and onDestroy cancel the one that is actually pending.
	 */
	ScrollTimer nextScrollTimer;
	/**
	 * Becomes true once the no-internet dialog has been shown, so it appears at most once per
	 * instance of this activity.
	 */
	private boolean offlineDecisionMade = false;
	/**
	 * Kept so that the click listener below can pass the activity, since inside the listener's
	 * onClick "this" is the listener.
	 */
	private Context thisInstance;
	
	/**
	 * Sends a "Sign in" screen view to the app tracker each time the activity becomes visible.
	 */
	public void onStart() {
		super.onStart();
		// Get tracker.
		Tracker t = ((App) getApplication()).getTracker(
				App.TrackerName.APP_TRACKER);
		
		// Set screen name.
		t.setScreenName("Sign in");

		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

    }
	
	public void onStop() {
	    Utilities.hideSoftKeyboard(this);
	    super.onStop();
    }

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		System.gc();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    parent= extras.getString("parent");
		    }

  	    setContentView(R.layout.sign_in);
  	    thisInstance=this;

  	    karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
	    quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
	    quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
	    
	    // On Honeycomb and later, AsyncTask.execute runs tasks one at a time. The thread-pool
	    // executor lets this half-second sleeper run without holding up other tasks such as
	    // SendEmail.
	    nextScrollTimer = new ScrollTimer();
	    if(!Utilities.isVersionBelowHoneyComb()){
	        nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
			}
			else{
				nextScrollTimer.execute(new Integer[]{0});
			}
	    
	    // Hands the activity to Utilities.persistentLogIn only when User.userIsLoggedIn is false.
	    if(!User.userIsLoggedIn){
	    	Utilities.persistentLogIn(this);
	    	}
	    
	    LinearLayout submitButton = (LinearLayout)findViewById(R.id.submitButton);
	    TextView dontHaveAnAccount = (TextView)findViewById(R.id.dontHaveAnAccount);
	    ImageView backToCommunity = (ImageView)findViewById(R.id.backArrow);
	    TextView screenTitle = (TextView)findViewById(R.id.screenTitle);
	    screenTitle.setTypeface(quickSand);
	    LinearLayout forgotPasswordIcon = (LinearLayout)findViewById(R.id.forgotPassword);
	   
	    EditText emailEditText = (EditText)findViewById(R.id.userEmail);
	    EditText passwordEditText = (EditText)findViewById(R.id.userPassword);
	    	    
	    emailEditText.setTypeface(karla);
	    passwordEditText.setTypeface(karla);
	    
	    submitButton.setOnClickListener(nextButton);
	    dontHaveAnAccount.setOnClickListener(dontHaveAnAccountButton);
	    dontHaveAnAccount.setTypeface(quickSandBold);
	    backToCommunity.setOnClickListener(backToCommunityButton);
	    forgotPasswordIcon.setOnClickListener(forgotPasswordButton);
	    
	    LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
	    // The forgot-password panel starts hidden. forgotPasswordButton shows it, and back, the X
	    // and submit hide it.
	    forgotPasswordLayout.setVisibility(View.GONE);
	    
	    TextView submitButtonText = (TextView)findViewById(R.id.submitText);
	    TextView signInText = (TextView)findViewById(R.id.signInText);
	    TextView forgotPasswordText = (TextView)findViewById(R.id.forgotPasswordText);
	    
	    submitButtonText.setTypeface(quickSandBold);
	    signInText.setTypeface(quickSand);
	    forgotPasswordText.setTypeface(quickSandBold);
	    
	    TextView forgotPasswordForgotPasswordText = (TextView)findViewById(R.id.forgotPasswordForgotPasswordText);
	    forgotPasswordForgotPasswordText.setTypeface(quickSand);
	    TextView forgotPasswordItSeemsYouTook = (TextView)findViewById(R.id.forgotPasswordItSeemsYouTookText);
	    forgotPasswordItSeemsYouTook.setTypeface(quickSand);
	    
	    Utilities.showSoftKeyboard(this);
	    
	    }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		 getMenuInflater().inflate(R.menu.sign_in, menu);
		 return true;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
		 // While the panel is open, back only closes it, and a second back leaves the screen.
		 if(forgotPasswordLayout.getVisibility()==View.VISIBLE)
		 		forgotPasswordLayout.setVisibility(View.GONE);
		 else{
             decideBackDestinationAndExecute();
		 }
	    }
	 
	 private void decideBackDestinationAndExecute(){
		 Utilities.hideSoftKeyboard(this);
		 // Replaces parent with HierarchyControl's answer for "SignIn". Each known name relaunches
		 // that screen: MyFollowers and PeopleIFollow get parent "MyCommunity", MainActivity and
		 // SearchByTag get no extra, and the rest get "MainActivity". An unknown name only
		 // finishes, which reveals whatever lies below in the task.
		 parent=HierarchyControl.getDestinationFromBackStack("SignIn");
		 if(parent.equals("MainActivity")){
			  Intent mainActivity = new Intent(this, MainActivity.class);
		      startActivity(mainActivity);
		      finish();
		      }
		 else if(parent.equals("MyCommunity")){
			 Intent mainActivity = new Intent(this, MyCommunity.class).putExtra("parent", "MainActivity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("MyJournal")){
			 Intent mainActivity = new Intent(this, MyJournal.class).putExtra("parent", "MainActivity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("Notifications")){
			 Intent mainActivity = new Intent(this, Notifications.class).putExtra("parent", "MainActivity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("MyFollowers")){
			 Intent mainActivity = new Intent(this, MyFollowers.class).putExtra("parent", "MyCommunity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("PeopleIFollow")){
			 Intent mainActivity = new Intent(this, PeopleIFollow.class).putExtra("parent", "MyCommunity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("GenericUser")){
			 Intent mainActivity = new Intent(this, GenericUser.class).putExtra("parent", "MainActivity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("DetailView")){
			 Intent mainActivity = new Intent(this, DetailView.class).putExtra("parent", "MainActivity");
		      startActivity(mainActivity);
		      finish();
		 }
		 else if(parent.equals("SearchByTag")){
			 Intent mainActivity = new Intent(this, SearchByTag.class);
		      startActivity(mainActivity);
		      finish();
		 }
		 else{
			 finish();
		 }
	 }
	 
	    /**
	     * The X and submit listeners are attached only when the panel is opened, and they are
	     * attached again on every later opening.
	     */
	    View.OnClickListener forgotPasswordButton = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
	    	    forgotPasswordLayout.setVisibility(View.VISIBLE);
	    	    ImageView forgotPasswordX = (ImageView)findViewById(R.id.forgotPasswordX);
	    	    forgotPasswordX.setOnClickListener(forgotPasswordXButton);
	    	    ImageView forgotPasswordSubmit = (ImageView)findViewById(R.id.forgotPasswordSubmit);
	    	    forgotPasswordSubmit.setOnClickListener(forgotPasswordSubmitButton);
	        	}
	        };
	        
	    View.OnClickListener forgotPasswordXButton = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
            	LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
            	forgotPasswordLayout.setVisibility(View.GONE);
            	}
            };
            
        /**
         * The panel is hidden and the dialog shown at once, without waiting for SendEmail's
         * result.
         */
        View.OnClickListener forgotPasswordSubmitButton = new View.OnClickListener() {
    	        @Override
    	        public void onClick(View v) {
    	            //generate a new password and send it to the email, and write it to the database
    	        	SendEmail generateEmail = new SendEmail();
                	// onPreExecute runs synchronously on the UI thread inside execute(), so the
                	// email text and the random number are captured before the panel is hidden
                	// below.
                	generateEmail.execute(new Integer[] { 0 });
    	        	LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
                	forgotPasswordLayout.setVisibility(View.GONE);
                	
    	    	    CustomDialogClass cdd = new CustomDialogClass(SignIn.this); 
    	            cdd.show();
    	            String messageText = "Please check your email for your new password.";
    	            cdd.setMessageText(messageText);
                	}
                };
	    
	    View.OnClickListener dontHaveAnAccountButton = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Forwards parent so the account-creation screen keeps the same origin.
	        	Intent createFreeAccount = new Intent(SignIn.this, CreateFreeAccount.class).putExtra("parent", parent);
	      	    startActivity(createFreeAccount);
	      	    finish();
	        	}
	        };
	        
	    View.OnClickListener backToCommunityButton = new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                decideBackDestinationAndExecute();
	        	}
	        };
	        
	    View.OnClickListener nextButton = new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
			    	//SIGN INTO THE DATABASE HERE...
			    	EditText emailEditText = (EditText)findViewById(R.id.userEmail);    	//email should be the key here
			    	EditText passwordEditText = (EditText)findViewById(R.id.userPassword);
			    	
			    	String email = emailEditText.getText().toString();
			    	String password = passwordEditText.getText().toString();
			    	
			    	// Waits for the DynamoDB reply before continuing. Codes: 0 means the password
			    	// matched and stageOfLife exists, 1 means the password matched but stageOfLife
			    	// is missing, 2 means the password is wrong or the stored value is
			    	// "nopassword", 3 means there is no item, and 5 means the item has no
			    	// bcryptPassword or the lookup failed. Code 5 matches none of the branches
			    	// below and leaves the screen unchanged.
			    	int state = doesUserAlreadyExist(email, password, "User");
			    	if(state==0){
			    		//user can sign in
                        User.userIsLoggedIn=true;
                        // userIsLoggedIn is set before SNS registration and navigation, so the
                        // code they run already sees a logged-in user.
                        Utilities.initializeAndRegisterForSNS(thisInstance);
                        
                        decideDestinationAndExecute();//user went to sign in by clicking an element with an action
			    		
			    	}
			    	else if(state==1){
			    		//go to the select state of life acitivty
			    		Intent selectStageOfLife = new Intent(SignIn.this, SelectStageOfLife.class).putExtra("parent", parent);
		        	    startActivity(selectStageOfLife);
		        	    finish();
			    	}
			    	else if(state==2){
			    		CustomDialogClass cdd = new CustomDialogClass(SignIn.this); 
	        	        cdd.show();
	        	        String messageText = "Incorrect password";
	        	        cdd.setMessageText(messageText);
			    	}
			    	else if(state==3){
			    		CustomDialogClass cdd = new CustomDialogClass(SignIn.this); //this will show our custom popup box for the exclamation point
	        	        cdd.show();
	        	        String messageText = "There is no account for that email address";
	        	        cdd.setMessageText(messageText);
			    	}
	        	}
	    	};
	    	
	    /**
	     * Builds a GetItemRequest on table "User" with key username equal to the email and a fixed
	     * list of attributes. Calling get() on the returned Future blocks the caller until the
	     * response arrives.
	     */
	    private int doesUserAlreadyExist(String email, String password, String tableName){
	    	// Stays at 3 when the lookup returns no item.
	    	int returnValue=3;
	    	try{
	    		Map<String,AttributeValue> key = new HashMap<String,AttributeValue>();
	    		key.put("username", new AttributeValue().withS(email));
	    		GetItemRequest getItemRequest = new GetItemRequest().withTableName("User").withKey(key).withAttributesToGet(Arrays.asList("username", "bcryptPassword", "dateCreated", "additional", "stageOfLife", "followers", "following", "prayingForWhom", "biography", "wallpaper", "profilepic"));
	    		Future<GetItemResult> result = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
	    		GetItemResult realtimeResult = result.get();
	    		
	    		if(realtimeResult.getItem()!=null){
	    			returnValue=5;	//default is 5 - this means there is an email address but no password
	    			if(realtimeResult.getItem().get("bcryptPassword")!=null){
	    				returnValue=2;  //bad password
	    				// The "nopassword" check comes first, so that literal never reaches
	    				// BCrypt.checkpw, which compares the typed password against the stored
	    				// hash.
	    				if(!realtimeResult.getItem().get("bcryptPassword").getS().equals("nopassword")&&BCrypt.checkpw(password, realtimeResult.getItem().get("bcryptPassword").getS())){
	    					// Preferences supply the fallback name and creation date when the item
	    					// lacks them, and they receive the email at the end.
	    					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    					//password check passed
	    					returnValue=1; //user can't sign in due to not having a stage of life
	    					// User fields are filled from here on even if the result ends up as 1,
	    					// so a user sent to SelectStageOfLife already carries email, name and
	    					// hash.
	    					User.currentUserAlreadyExists=true;
	    					User.currentUserEmail=realtimeResult.getItem().get("username").getS();
	    					if(realtimeResult.getItem().get("additional")!=null){
	        	        		User.currentUserName=realtimeResult.getItem().get("additional").getS();
	        	        	}
	    					else{
	    						String existingName = preferences.getString("fjuserName", null);
	  	                        if(existingName!=null){
	  	                            User.currentUserName=existingName;
	  	                        	}
	  	                        else{
	  	                            User.currentUserName="Faith Journal User";
	  	                        }
	  	                    
	    					}
	    					// Holds the stored bcrypt hash, not the typed password.
	    					User.currentUserPassword=realtimeResult.getItem().get("bcryptPassword").getS();
	    					if(realtimeResult.getItem().get("dateCreated")!=null){
	    					    User.currentUserDateCreated=realtimeResult.getItem().get("dateCreated").getS();
	    					}
	    					else{
	    						String existingDateCreated = preferences.getString("fjdateCreated", null);
	  	                        if(existingDateCreated!=null){
	  	                            User.currentUserDateCreated=existingDateCreated;
	  	                        	}
	  	                        else{
	  	                            Date date = new Date();
	  	                            // Produces the month abbreviation in the default locale
	  	                            // followed by a four-digit year. It is used only when neither
	  	                            // the item nor the preferences hold a creation date.
	  	                            DateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
	  	                			String dateString = dateFormat.format(date);
	  	                			User.currentUserDateCreated=dateString;
	  	                        }
	    					}
	    					if(realtimeResult.getItem().get("profilepic")!=null){
	    					    User.currentUserProfilePic=realtimeResult.getItem().get("profilepic").getS();
	    					}
	    					//save the bcrypt version
	    					if(realtimeResult.getItem().get("bcryptPassword").getS().equals("nopassword")){
	    		    	    	SecureRandom sRand = new SecureRandom();
	    				    	User.currentUserPassword=BCrypt.hashpw(password, BCrypt.gensalt(10, sRand));
	    	    	    	}
	    					// Every attribute found below resets the result to 0, and the check
	    					// after them sets it back to 1 when stageOfLife is missing. For
	    					// example, an item with following and biography but no stageOfLife
	    					// goes 0, 0, then 1.
	    					if(realtimeResult.getItem().get("stageOfLife")!=null){
	    						User.currentStageOfLife=realtimeResult.getItem().get("stageOfLife").getS();
	    						returnValue=0;
	    					}
	    					if(realtimeResult.getItem().get("following")!=null){
		        	        	User.currentFollowing=(ArrayList<String>)realtimeResult.getItem().get("following").getSS();
		        	        	returnValue=0;
		        	        }	//this attribute is already a string set
						    if(realtimeResult.getItem().get("followers")!=null){
		        	        	User.currentFollowers=(ArrayList<String>)realtimeResult.getItem().get("followers").getSS();
		        	        	returnValue=0;
		        	        }	//this attribute is already a string set
						    if(realtimeResult.getItem().get("prayingForWhom")!=null){
		        	        	User.currentPrayingForWhom=(ArrayList<String>)realtimeResult.getItem().get("prayingForWhom").getSS();
		        	        	returnValue=0;
		        	        }	//this attribute is already a string set
						    if(realtimeResult.getItem().get("wallpaper")!=null){
		        	        	User.currentWallpaper=realtimeResult.getItem().get("wallpaper").getS();
		        	        	returnValue=0;
		        	        }
						    if(realtimeResult.getItem().get("biography")!=null){
		        	        	User.currentBiography=realtimeResult.getItem().get("biography").getS();
		        	        	returnValue=0;
		        	        }
						    if(realtimeResult.getItem().get("stageOfLife")==null){
						    	returnValue=1;	//still no stage of life, whatever else the account holds
						    }
						    
	    					// Only the email is written to preferences here. commit() writes
	    					// synchronously before the method returns.
	    					SharedPreferences.Editor preferenceEditor = preferences.edit();
	    					preferenceEditor.putString("fjuserEmail", User.currentUserEmail);
	    		  	        preferenceEditor.commit();
	    					
	    				}
	    			}
	    		}
	    	}
	    	catch(ExecutionException e){
	    		returnValue=5;	//the lookup failed, so nothing is known of the account
	    	}
	    	catch(InterruptedException e){
		    		
	    	}
	    	
	    	
	    	return returnValue;	
	    }
	    
	    /**
	     * Every branch finishes SignIn after starting the target, so sign-in does not stay on the
	     * back stack. No target receives a parent extra, and any unmatched value opens
	     * MainActivity.
	     */
	    private void decideDestinationAndExecute(){
	    	Utilities.hideSoftKeyboard(this);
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
	    	else if(intendedDestination.equals("AddEncouragement")){
	    		Intent mainActivity = new Intent(this, AddEncouragement.class);
			      startActivity(mainActivity);
			      finish();
	    		}
	    	else if(intendedDestination.equals("DetailView")){
	    		Intent mainActivity = new Intent(this, DetailView.class);
	    		startActivity(mainActivity);
	    		finish();
	    		}
	    	else if(intendedDestination.equals("GenericUser")){
	    		Intent mainActivity = new Intent(this, GenericUser.class);
	    		startActivity(mainActivity);
	    		finish();
	    	}
	    	else if(intendedDestination.equals("DetailView")){
	    		Intent mainActivity = new Intent(this, DetailView.class);
	    		startActivity(mainActivity);
	    		finish();
	    	}
	    	else if(intendedDestination.equals("AddNewJournalEntry")){
	    		Intent mainActivity = new Intent(this, AddNewJournalEntry.class);
	    		startActivity(mainActivity);
	    		finish();
	    	}
	    	else{ //just in case
	    		Intent mainActivity = new Intent(this, MainActivity.class);
	  	      	startActivity(mainActivity);
	  	      	finish();
	    		}
	    	}

	    /**
	     * Returns true only when there is an active network and it reports being connected.
	     * getActiveNetworkInfo yields null when there is no default network, which counts as
	     * offline.
	     */
	    public boolean isOnline(){
	        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	            return true;
	        }
	        return false;
	      }
	      
	    @Override
	    public void onPause() { //when the activity becomes invisible; hibernate, get out of memory, etc.
	    		// Hands the activity to Utilities.updatePreferences on every pause, including the
	    		// pause that follows a successful sign-in just before the next screen appears.
	    		Utilities.updatePreferences(this);
			    super.onPause();
			    }
	    
	    @Override
	    public void finish() { //stop the timer when the activity is ending
	    	// cancel(true) interrupts the sleeping task, and a cancelled task skips onPostExecute.
	    	// activityEnding also stops a task whose onPostExecute is already queued from showing
	    	// the dialog or starting a successor.
	    	if(nextScrollTimer!=null){
	    		nextScrollTimer.activityEnding=true;
	    		nextScrollTimer.cancel(true);
	    	}
	    	super.finish();
	    	}
	    
	    @Override
	    protected void onDestroy() {
	    	// Repeats the shutdown for the case where the system destroys the activity without
	    	// finish() being called.
	    	if(nextScrollTimer!=null){
	    		nextScrollTimer.activityEnding=true;
	    		nextScrollTimer.cancel(true);
	    	}
	    	super.onDestroy();
	    	}
	    
	    /**
	     * Each instance sleeps once in the background and then, in onPostExecute on the UI thread,
	     * checks the network and starts a fresh instance. The polling is therefore a chain of
	     * one-shot tasks, not a loop.
	     */
	    class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {//checks for a network connection every half second while the activity is open
	    	public boolean activityEnding;
				
				@Override 
				protected Integer doInBackground(Integer... params) { 
					
					try{
						Thread.sleep(500);
					}
					catch(Exception e){
						
					}
					
					return params[0]; 
				} 
				
				@Override protected void onPostExecute(Integer result) {
					// The dialog is shown only when offline, not yet shown, and the activity is
					// not ending.
					if(!isOnline()&&!offlineDecisionMade&&!activityEnding){
	        	    	try{
	        	    		CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(SignIn.this); //this will show our custom popup box for the exclamation point
	        	    		// activityEnding is checked again right before show(), in case the
	        	    		// activity began ending after the first check.
	        	    		if(!activityEnding){
	        	    			cdd.show();
	        	    			offlineDecisionMade=true;
	        	    		}
	        	    	}
	        	    	catch(Exception e){}
	        	    }
					if(!activityEnding){
						// The field is updated so that finish and onDestroy cancel this newest
						// task.
						nextScrollTimer = new ScrollTimer();
						if(!Utilities.isVersionBelowHoneyComb()){
	                        nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0});
						}
						else{
							nextScrollTimer.execute(new Integer[]{0});
						}
						}
		        } 
			
		 }
	    
	    /**
	     * onPreExecute, on the UI thread, picks the number and reads the email. doInBackground
	     * sends the mail with credentials loaded through AmazonSharedPreferences. onPostExecute,
	     * back on the UI thread, writes the new hash only when the send returned 0.
	     */
	    class SendEmail extends AsyncTask<Integer, Map<String, AttributeValue>, Integer> {
	    	/**
	    	 * These fields carry the number and address from onPreExecute into the later phases.
	    	 */
	    	int passNumbers = 0;
	    	String email = "up@.com";
			@Override
	        protected void onPreExecute() {
	           //get random numbers for the password
				Random pseudoRandom = new SecureRandom();
				// nextInt covers the whole int range, and negatives are negated. For example,
				// -4821 becomes 4821. Integer.MIN_VALUE stays negative because its negation
				// overflows.
				passNumbers = pseudoRandom.nextInt();
				if(passNumbers<0)
					passNumbers=passNumbers*-1; //just make sure it's not negative
				
				EditText forgotPasswordEmail = (EditText)findViewById(R.id.forgotPasswordEmail);
				email = forgotPasswordEmail.getText().toString();
				
	        }
			@Override 
			protected Integer doInBackground(Integer... params) { 
				try{
                    AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
                    AmazonSimpleEmailServiceClient sesClient = new AmazonSimpleEmailServiceClient(credentials);
                    String subjectText = "Faith Journal Account Password Reset";
                    Content subjectContent = new Content(subjectText);
                    // The temporary password is "journal" followed by the digits, for example
                    // journal4821. The same string is hashed in onPostExecute, so the two must
                    // stay identical.
                    String bodyText = "Thank you for resetting your password.  Your temporary password is \"journal"+passNumbers+"\" (without the quotes).  Please use this password to access your account.  For security reasons, we recommend you change your password once you have logged in to your account.";
                    Body messageBody = new Body(new Content(bodyText));
                    Message feedbackMessage = new Message(subjectContent, messageBody);
                    Destination destination = new Destination().withToAddresses(email);
                    SendEmailRequest request = new SendEmailRequest("noreply@mail.example", destination, feedbackMessage);
                    sesClient.sendEmail(request);
                }
                catch(Exception e) {
               	// Any failure returns 1, which stops onPostExecute from changing the stored
               	// password.
               	Log.i("sesClient", e.getMessage());
               	return 1;
                }
				return 0; 
			} 
			
			@Override protected void onProgressUpdate(Map<String, AttributeValue>... values) { 

            } 

			@Override protected void onPostExecute(Integer result) {
				//now update the stored password for the email with the new one, if the mail was sent
				Map<String,AttributeValueUpdate> newUserMap = new HashMap<String,AttributeValueUpdate>();
	        	Map<String,AttributeValue> newUserMapKey = new HashMap<String,AttributeValue>();
	        	newUserMapKey.put("username", new AttributeValue().withS(email));
	        	// The hash uses a cost-10 salt from SecureRandom and replaces only bcryptPassword
	        	// on the item keyed by the email. The async update's Future is not awaited.
	        	newUserMap.put("bcryptPassword", new AttributeValueUpdate().withValue(new AttributeValue().withS(BCrypt.hashpw("journal"+passNumbers, BCrypt.gensalt(10, new SecureRandom())))));
	        	UpdateItemRequest newUserRequest = new UpdateItemRequest().withTableName("User").withKey(newUserMapKey).withAttributeUpdates(newUserMap);
	        	if(result==0)
	        		MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);
	        	// Hides the panel again, since the submit handler already hid it when the task
	        	// started.
	        	LinearLayout forgotPasswordLayout = (LinearLayout)findViewById(R.id.forgotPasswordLinearLayout);
            	forgotPasswordLayout.setVisibility(View.GONE);
	        	
            	
            } 
			
	     }
}
