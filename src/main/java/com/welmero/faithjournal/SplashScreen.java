/*
 * Startup activity that checks for a network connection, then either shows a no-connection dialog
 * or loads the signed-in user before opening MainActivity. When online, it makes sure the shared
 * AWS client manager exists and, if a saved email is found in the default preferences, reads that
 * user's row from the DynamoDB "User" table and copies each attribute into static User fields.
 * Attributes missing from the row are filled from saved preference values and written back to the
 * table. It then starts MainActivity and finishes itself. The remaining methods register the
 * device with GCM and Amazon SNS and keep the registration id, tagged with an app version, in the
 * default preferences.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashScreen extends Activity
{
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Preference key under which storeRegistrationId saves the GCM registration id and
	 * getRegistrationId reads it back.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Saved beside the registration id so that a stored id is treated as stale once getAppVersion
	 * returns a different number.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	@Override
	 public void onTrimMemory( final int level){
	 // The splash screen is only a hand-off point, so once its UI is hidden or the process moves
	 // to the background the activity is closed rather than kept.
	 if (level == TRIM_MEMORY_UI_HIDDEN || 
	level == TRIM_MEMORY_BACKGROUND)
	 {
	  finish();
	 }
	 if (Utilities.isVersionBelowIceCreamSandwich() == false)
	 {
	 }
	}
	
	@Override public void onStart() 
	{
		super.onStart();
		// A screen-view hit is sent on every start, so coming back to this activity counts as
		// another view.
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		//call screen name on each activity - given the screeName name below
		t.setScreenName("Splash Screen");
		t.send(new HitBuilders.AppViewBuilder().build());
		
	}
	        
	        
	@Override public void onStop()
	{
		super.onStop();
	}

	// GCM SENDER ID
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	static final String TAG = "GCMDemo";
	GoogleCloudMessaging gcm;
	AtomicInteger msgId = new AtomicInteger();
	SharedPreferences prefs;
	Context context;
	String regid;
	TextView mDisplay;
	
	/**
	 * Checked together with isOnline in onCreate. While it is false, the no-connection dialog
	 * appears whenever the device is offline.
	 */
	private boolean offlineDecisionMade = false;
    /**
     * Opens AddNewJournalEntry with a "parent" extra so an entry can be written without a
     * connection. It then finishes the splash screen so Back does not return here.
     */
    View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			Intent addNewEntryOffline = new Intent(SplashScreen.this, AddNewJournalEntry.class).putExtra("parent", "MainActivity");
			startActivity(addNewEntryOffline);
			finish();
		}
    };
    /**
     * Closing the dialog without picking an action also ends the splash screen, so the app is
     * never left on a blank splash.
     */
    DialogInterface.OnDismissListener offlineDialogMessageDismissed = new DialogInterface.OnDismissListener() 
    {
		public void onDismiss(DialogInterface dialog) 
		{
			finish();
		}
    };
   
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// These java.net system properties turn off connection keep-alive and pooling. They are
		// set before any AWS request so that every later HTTP call in the process picks them up.
		System.setProperty("http.keepAlive", "false");
		System.setProperty("https.keepAlive", "false");
		System.setProperty("http.maxConnections", "0");
		// Crash reporting is started before the layout and network work, so failures later in
		// onCreate are captured.
		Crashlytics.start(this);
		setContentView(R.layout.activity_splash_screen);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A saved email marks a returning user. When it is null the lookup below is skipped, and
		// MainActivity starts with whatever the static User fields already hold.
		String existingUserEmail = preferences.getString("fjuserEmail", null);

		// Offline path: only the dialog is shown, MainActivity is not started, and the activity
		// stays open until one of the two listeners above finishes it.
		if(isOnline()==false && offlineDecisionMade==false)
    	{
    		try
    		{
					// Any exception from building or showing the dialog is swallowed, which leaves
					// the splash layout on screen.
					CustomDialogNoInternetClass cdd=new CustomDialogNoInternetClass(SplashScreen.this);
					cdd.show();
    		}
    		catch(Exception e)
    		{
    			;
    		}
    	}
		else
		{
		
			// clientManager is a static field shared with MainActivity. It is created once from a
			// private preferences file and reused if a previous launch in the same process already
			// set it.
			if(MainActivity.clientManager==null)
			{
				MainActivity.clientManager=new AmazonClientManager(getSharedPreferences("com.welmero.faithjournal.AWSDemo",Context.MODE_PRIVATE));
				
			}
			
			//see if this is a returning user or a first time user
			if(existingUserEmail!=null)
			{
				MainActivity.lMessage = existingUserEmail;
				
				try
				{
					
	            	// The table is keyed by "username", which holds the user's email as a string
	            	// attribute.
	            	Map<String, AttributeValue> key=new HashMap<String, AttributeValue>();
	            	key.put("username", new AttributeValue().withS(existingUserEmail));
	            	
	            	GetItemRequest getItemRequest=new GetItemRequest()
	            	.withTableName("User")
	            	.withKey(key)
	            	.withAttributesToGet(Arrays.asList("username", "dateCreated", "additional", "stageOfLife", "followers", "following", "prayingForWhom", "biography", "wallpaper", "profilepic"));
	            												
					// The call is started asynchronously but get() waits for it at once, so
					// onCreate does not go on until DynamoDB answers or throws. Any exception here
					// or while reading the item lands in the empty catch below, and startup still
					// goes on to MainActivity.
					Future<GetItemResult> result=MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
					
					GetItemResult realtimeResult=result.get();
		        	
	            	// A non-null username attribute means the user's row exists; otherwise none of
	            	// the User fields are touched.
	            	if(realtimeResult.getItem().get("username")!=null)
	        		{
	            		// Each flag marks an attribute that was missing from the row and was
	            		// filled locally instead. Any flag that is true triggers the write-back
	            		// further down.
	            		boolean nameFailed=false, dateFailed=false, stageOfLifeFailed=false, followingFailed=false, followersFailed=false, prayingForWhomFieldFailed=false, wallpaperFailed=false, biographyFailed=false;
	            		Utilities.initializeAndRegisterForSNS(this);   

						// These static flags are set only after the row was found, so a failed
						// lookup leaves them as they were.
						User.currentUserAlreadyExists=true;
						User.userIsLoggedIn=true;
						
						User.currentUserEmail=realtimeResult.getItem().get("username").getS();
						
						// The "additional" attribute supplies User.currentUserName, with the saved
						// "fjuserName" value as the fallback.
						if(realtimeResult.getItem().get("additional")!=null)
							User.currentUserName=realtimeResult.getItem().get("additional").getS();
						else
						{
							nameFailed=true;
							User.currentUserName=preferences.getString("fjuserName", null);
						}
						if(realtimeResult.getItem().get("dateCreated")!=null)
							User.currentUserDateCreated=realtimeResult.getItem().get("dateCreated").getS();
						else
						{
							dateFailed=true;
							User.currentUserDateCreated=preferences.getString("fjdateCreated", null);
						}
						// profilepic has neither a fallback nor a flag, so a missing value keeps
						// the previous static value and is never written back.
						if(realtimeResult.getItem().get("profilepic")!=null)
							User.currentUserProfilePic=realtimeResult.getItem().get("profilepic").getS();
						if(realtimeResult.getItem().get("stageOfLife")!=null)
							User.currentStageOfLife=realtimeResult.getItem().get("stageOfLife").getS();
						else
						{
							stageOfLifeFailed=true;
							User.currentStageOfLife=preferences.getString("fjstageOfLife", null);
						}
						if(realtimeResult.getItem().get("following")!=null)
							User.currentFollowing=(ArrayList<String>) realtimeResult.getItem().get("following").getSS();
						else
						{
							followingFailed=true;
							// getStringSet only exists from API 11, so older devices keep the list
							// as one space-separated string that is split here by hand.
							if(Utilities.isVersionBelowHoneyComb())
							{
								String following=preferences.getString("fjfollowing", null);
								// Split trace for "ann bob": the space is at 1, so "ann" is added;
								// 2<7, so the rest becomes "bob", indexOf gives -1, "bob" is added
								// and the loop ends. For "ann" alone, indexOf is -1, the counter
								// becomes 3, "ann" is added, and 4<3 fails, so the loop stops.
								int followingCounter=following.indexOf(" ");
								if (followingCounter<1)
									followingCounter=following.length();
								
								do
						    	{
						        	
						        	if(following.substring(0, followingCounter).length()>0)
						        		User.currentFollowing.add(following.substring(0, followingCounter));
						        	if (followingCounter+1<following.length())
						        	{
						        		following=following.substring(followingCounter+1);
						        		followingCounter=following.indexOf(" ");
						        		if(followingCounter==-1 && following.length()>0)
						        			User.currentFollowing.add(following);
						        	}
						        	else
						        		followingCounter=-1;
						    	} while (followingCounter!=-1);
							}
							else
							{
								// On newer devices the set is read directly; a missing key yields
								// an empty set and adds nothing. Names are appended to the
								// existing list rather than replacing it.
								for(String user:preferences.getStringSet("fjfollowing", new HashSet<String>()))
									User.currentFollowing.add(user);
							}
						}
						if(realtimeResult.getItem().get("followers")!=null)
						{
							User.currentFollowers=(ArrayList<String>) realtimeResult.getItem().get("followers").getSS();
						}
						else
						{
							followersFailed=true;
							if(Utilities.isVersionBelowHoneyComb())
							{
								// Same space-separated split as for following, using the
								// "fjfollowers" value.
								String following=preferences.getString("fjfollowers", null);
								int followingCounter=following.indexOf(" ");
								if (followingCounter<1)
									followingCounter=following.length();
								
								do
								{
						        	
						        	if(following.substring(0, followingCounter).length()>0)
						        		User.currentFollowers.add(following.substring(0, followingCounter));
						        	if (followingCounter+1<following.length())
						        	{
						        		following=following.substring(followingCounter+1);
						        		followingCounter=following.indexOf(" ");
						        		if(followingCounter==-1 && following.length()>0)
						        			User.currentFollowers.add(following);
						        	}
						        	else
						        		followingCounter=-1;
								} while (followingCounter!=-1);
							}
							else
							{
								for(String user:preferences.getStringSet("fjfollowers", new HashSet<String>()))
									User.currentFollowers.add(user);
							}
						}
						if(realtimeResult.getItem().get("prayingForWhom")!=null)
							User.currentPrayingForWhom=(ArrayList<String>) realtimeResult.getItem().get("prayingForWhom").getSS();
						else
						{
							prayingForWhomFieldFailed=true;
							if(Utilities.isVersionBelowHoneyComb())
							{
								// Same split again, here for the "fjprayingForWhom" value.
								String following=preferences.getString("fjprayingForWhom", null);
								int followingCounter=following.indexOf(" ");
								if (followingCounter<1)
									followingCounter=following.length();
								
								do
								{
						        	
						        	if(following.substring(0, followingCounter).length()>0)
						        		User.currentPrayingForWhom.add(following.substring(0, followingCounter));
						        	if (followingCounter+1<following.length())
						        	{
						        		following=following.substring(followingCounter+1);
						        		followingCounter=following.indexOf(" ");
						        		if(followingCounter==-1 && following.length()>0)
						        			User.currentPrayingForWhom.add(following);
						        	}
						        	else
						        		followingCounter=-1;
								} while (followingCounter!=-1);
							}
							else
							{
								for(String user:preferences.getStringSet("fjprayingForWhom", new HashSet<String>()))
									User.currentPrayingForWhom.add(user);
							}
						}
						// wallpaper is flagged when missing but has no preference fallback, so the
						// write-back sends whatever currentWallpaper already holds.
						if(realtimeResult.getItem().get("wallpaper")!=null)
							User.currentWallpaper=realtimeResult.getItem().get("wallpaper").getS();
						else
						{
							wallpaperFailed=true;
						}
						if(realtimeResult.getItem().get("biography")!=null)
							User.currentBiography=realtimeResult.getItem().get("biography").getS();
						else
						{
							biographyFailed=true;
							User.currentBiography=preferences.getString("fjbiography", null);
						}
						
						// The update is built only for the flagged attributes, so values present
						// in the row are never overwritten.
						if(nameFailed==true || dateFailed==true || stageOfLifeFailed==true || followersFailed==true || followingFailed==true || prayingForWhomFieldFailed==true || biographyFailed==true || wallpaperFailed==true)
						{
							Map<String, AttributeValueUpdate> newUserMap=new HashMap<String, AttributeValueUpdate>();
                        	Map<String, AttributeValue> newUserMapKey=new HashMap<String, AttributeValue>();
                        	newUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
                        	if(nameFailed==true)
                        		newUserMap.put("additional", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserName)));
                        	if(dateFailed==true)
                        		newUserMap.put("dateCreated", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentUserDateCreated)));
                        	if(stageOfLifeFailed==true)
                        		newUserMap.put("stageOfLife", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentStageOfLife)));
                    		// DynamoDB does not accept an empty string set, so an empty list gets
                    		// the single entry "none" before it is written.
                    		if(followersFailed==true)
                    		{
                    			if(User.currentFollowers.isEmpty())
                    				User.currentFollowers.add("none");
                    			newUserMap.put("followers", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowers)));
                    		}
                    		if(followingFailed==true)
                    		{
                    			if(User.currentFollowing.isEmpty())
                    				User.currentFollowing.add("none");
                    			newUserMap.put("following", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentFollowing)));
                    		}
                    		if(prayingForWhomFieldFailed==true)
                    		{
                    			if(User.currentPrayingForWhom.isEmpty())
                    				User.currentPrayingForWhom.add("none");
                    			newUserMap.put("prayingForWhom", new AttributeValueUpdate().withValue(new AttributeValue().withSS(User.currentPrayingForWhom)));
                    		}
                    		if(biographyFailed==true)
                        		newUserMap.put("biography", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentBiography)));
                        	if(wallpaperFailed==true)
                        		newUserMap.put("wallpaper", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentWallpaper)));
                    		UpdateItemRequest newUserRequest=new UpdateItemRequest()
                    		.withTableName("User")
                    		.withKey(newUserMapKey)
                    		.withAttributeUpdates(newUserMap);
                        	// The returned Future is not kept, so onCreate does not wait for the
                        	// write, and its outcome is never checked.
                        	MainActivity.clientManager.ddb().updateItemAsync(newUserRequest);												
						}						
	        		}								
				}
				catch(Exception e)
				{
					;
				}
			}
			
		
			MainActivity.lMessage=User.currentUserEmail+" "+User.currentUserName+" "+User.currentBiography+User.currentFollowers.size()+" "+User.currentFollowing.size();		
			Intent mainActivity = new Intent(SplashScreen.this, MainActivity.class);
			startActivity(mainActivity);
			// Finishing here means Back from MainActivity does not return to the splash screen.
			finish();
		}
	}

	@Override
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash_screen, menu);
		return true;
	}
	
	public boolean isOnline() 
	{
        // Returns true only when an active network exists and reports itself connected; with no
        // active network, getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) 
        {
            return true;
        }
        return false;
    }
	
		/**
		 * Returns the saved GCM id, or null when none is stored or when it was saved under a
		 * different app version, which forces a new registration.
		 */
		private String getRegistrationId(Context context) 
		{
			String registrationId=null;
			final SharedPreferences prefs = getGCMPreferences(context);
			registrationId = prefs.getString(PROPERTY_REG_ID, null);
			if (registrationId == null) 
			{
				return null;
			}
			// With Integer.MIN_VALUE as the default, an id saved without a version never matches
			// the current version and is treated as stale.
			int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int currentVersion = getAppVersion(context);
			if (registeredVersion != currentVersion) 
			{
				return null;
			}
			return registrationId;
		}
		private SharedPreferences getGCMPreferences(Context context) 
		{
			// Uses this activity's default shared preferences, the same store onCreate reads the
			// fj* user values from.
			return PreferenceManager.getDefaultSharedPreferences(this);
		}
		
		private static int getAppVersion(Context context) 
		{
			// Constant version number that storeRegistrationId saves and getRegistrationId
			// compares against.
			return 9;
		}

		
		/**
		 * Runs registration on a worker thread: it obtains a GCM id, polls every 100 ms until the
		 * id is non-empty and the AWS credentials are ready, then creates the SNS endpoint and
		 * saves the id.
		 */
		private void registerInBackground() 
		{
			new AsyncTask<Void, String, String>()
			{
				@Override
				protected String doInBackground(Void... params) 
				{
                    String msg = "";
                    try 
                    {
                        if (gcm == null) 
                            gcm = GoogleCloudMessaging.getInstance(context);
                        
                        regid = gcm.register(SENDER_ID);
                        // wait until a registration id exists and the AWS credentials are ready
                        while(regid==null || regid.length()<1 || AmazonSharedPreferences.getCredentialsReady()==false)
                        {                
                        	try
    						{
    							Thread.sleep(100);
    						}
    						catch(Exception e)
    						{
    							;
    						}
                        }
                        
                        // The id is saved only after sendRegistrationIdToBackend returns. That
                        // method swallows its own exceptions, so a failed endpoint call still
                        // leads to the id being stored.
                        sendRegistrationIdToBackend(regid);
                        storeRegistrationId(context, regid);
                        
                    } 
                    catch (IOException ex) 
                    {	
                        // Only IOException is caught here. The message becomes the task's result,
                        // and an empty string means registration completed.
                        msg = "Error :" + ex.getMessage();
                        // If there is an error, don't just keep trying to register.
                    }
                    return msg;
                }
			}.execute(null, null, null);
		}

        /**
         * Register Device to the server.
         * */
        private void sendRegistrationIdToBackend(String paraRegID) 
        {
        	// Called only for its side effect; the return value is discarded before the
        	// credentials are read from AmazonClientManager's shared preferences.
        	MainActivity.clientManager.ddb();
        	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
        	AmazonSNSClient snsClient = new AmazonSNSClient(credentials);
        	String gcmPlatformARN="arn:aws:sns:us-east-1:YOUR_AWS_ACCOUNT_ID:app/GCM/FaithJournalAndroid";
        	
        	// The token comes from the regid field rather than the parameter; the two hold the
        	// same value when called from registerInBackground. The endpoint ARN in the response
        	// is not kept.
        	CreatePlatformEndpointRequest platformEndpointRequest = new CreatePlatformEndpointRequest()
        	.withPlatformApplicationArn(gcmPlatformARN)
        	.withToken(regid);
        	try
        	{
        		snsClient.createPlatformEndpoint(platformEndpointRequest);
        	}
        	catch(Exception e)
        	{
        		;
        	}
        	
        }
        
        /**
         * Saves the id together with the current version so that getRegistrationId can later tell
         * whether it is still valid. commit() writes synchronously.
         */
        private void storeRegistrationId(Context context, String regId) 
		{
			final SharedPreferences prefs = getGCMPreferences(context);
			int appVersion = getAppVersion(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PROPERTY_REG_ID, regId);
			editor.putInt(PROPERTY_APP_VERSION, appVersion);
			editor.commit();
		}
        
        /**
         * Saves an SNS endpoint ARN under the "FJEndpointARN" key in the same default preferences
         * as the GCM values.
         */
        private void storeEndpointARN(Context context, String endpointARN) 
		{
			final SharedPreferences prefs = getGCMPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("FJEndpointARN", endpointARN);
			editor.commit();
		}
       
}
