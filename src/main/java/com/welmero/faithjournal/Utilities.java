/*
 * Provides static helpers for the app's Android screens, its AWS calls and its push-notification
 * setup. persistentLogIn reads the saved email and loads the matching row from the DynamoDB "User"
 * table into User's static fields. It fills any missing attribute from default SharedPreferences
 * and writes those values back to the row. updatePreferences makes the reverse trip, saving User's
 * fields under the same preference keys, and both pick string or string-set storage by the same
 * isVersionBelowHoneyComb test so each reads what the other writes. Push setup runs
 * initializeAndRegisterForSNS, then a background GCM registration, SNS endpoint creation and local
 * storage of the id, ARN and app version.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.AbstractAWSSigner;
import com.amazonaws.auth.SigningAlgorithm;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.util.DateUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Utilities {
	
	/**
	 * Preference key under which storeRegistrationId saves the GCM id and getRegistrationId reads
	 * it back.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Key for the versionCode saved next to the id; a mismatch makes getRegistrationId treat the
	 * id as absent.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	/**
	 * Request code handed to getErrorDialog in checkPlayServices.
	 */
	private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Shared GCM client, set by initializeAndRegisterForSNS and created on demand in
	 * registerInBackground if still null.
	 */
	public static GoogleCloudMessaging gcm;
	private static SharedPreferences prefs;
	/**
	 * Current registration id, written by initializeAndRegisterForSNS and the background task and
	 * read by sendRegistrationIdToBackend as the SNS token.
	 */
	static String regid;
	/**
	 * Passed to gcm.register when requesting the registration id.
	 */
	static String SENDER_ID = "YOUR_GCM_SENDER_ID";  //GCM sender ID
	
	/**
	 * Returns the current time as text built by the AWS SDK's ISO 8601 formatter.
	 */
	public static String getTimestamp() {
		DateUtils dateUtils = new DateUtils();
		return dateUtils.formatISO8601Date(
				new java.util.Date());
	}
	
	/**
	 * Returns the text between the first double quote at or after the first occurrence of element
	 * and the next double quote, or null when element does not occur. For json token: "abc" and
	 * element "token", the element starts at 0, the opening quote is at 7 and the closing quote at
	 * 11, so the result is abc. No JSON parsing is done, so element must be such that the next
	 * quote after it opens the wanted value.
	 */
	public static String extractElement(String json,
			String element) {
		String elementString = null;
		boolean found =
				json.indexOf(element) != -1;	
		if (found) {
			int elementIndex =
					json.indexOf(element);
			int start =
					json.indexOf("\"",
							elementIndex);
			int end =
					json.indexOf("\"",
							start + 1);
			elementString =
					json.substring(start + 1,
							end);	
		}
		return elementString;
	}
	
	/**
	 * True only when SDK_INT equals one of the listed codes, BASE_1_1 through GINGERBREAD_MR1.
	 * Callers use it to pick space-joined strings, because SharedPreferences string sets exist
	 * only from API 11.
	 */
	public static boolean isVersionBelowHoneyComb() {
		boolean isOldVersion = false;
		if (
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.BASE_1_1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.CUPCAKE ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.DONUT ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_0_1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_MR1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				isOldVersion = true;
			}
		return isOldVersion;
	}
	
	/**
	 * Same equality test as isVersionBelowHoneyComb with the three Honeycomb codes added, so it is
	 * also true up to HONEYCOMB_MR2.
	 */
	public static boolean isVersionBelowIceCreamSandwich() {
		boolean isOldVersion = false;
		if (
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.BASE_1_1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.CUPCAKE ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.DONUT ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_0_1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.ECLAIR_MR1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.FROYO ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.GINGERBREAD_MR1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR1 ||
			android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				isOldVersion = true;
			}
		return isOldVersion;
	}
	
	/**
	 * Hides the keyboard for the window that holds the focused view. The activity must have a
	 * focused view, since the window token is taken from getCurrentFocus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager)  activity.getSystemService(
	        		Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(
	        activity.getCurrentFocus().getWindowToken(),
	        0);
	}
	
	/**
	 * toggleSoftInput flips the keyboard state, so SHOW_FORCED shows a hidden keyboard but hides
	 * one that is already open.
	 */
	public static void showSoftKeyboard(Activity activity) {
	    InputMethodManager inputMethodManager = 
	        (InputMethodManager)  activity.getSystemService(
	        		Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.toggleSoftInput(
	    		InputMethodManager.SHOW_FORCED, 0);
	}
	
	/**
	 * Produces a Base64 HMAC-SHA256 signature of toSign keyed with AWSSecretKey through the nested
	 * Signer, and returns null if signing fails.
	 */
	public static String getSignature(String toSign,
			String AWSSecretKey) {
		Signer s = new Signer();
		String result = s.getSignature(toSign,
				AWSSecretKey);
		return result;
	}
	/**
	 * Subclass of AbstractAWSSigner that reaches its protected signAndBase64Encode helper. The
	 * overrides the abstract class requires have empty bodies, so an instance signs no Request.
	 */
	static class Signer extends AbstractAWSSigner{
		public String getSignature(String canonical,
				String secretkey) {
			String result = null;
			try{
				// The string is encoded as UTF-8 before signing; any exception, from the encoding
				// or the key, is swallowed and leaves result null.
				result = super.signAndBase64Encode(
					canonical.getBytes("UTF-8"),
					secretkey, SigningAlgorithm.
						HmacSHA256);
			} catch ( Exception e ) {}
			return result;
		}	
		@Override
		public void sign(Request<?> request,
				AWSCredentials credentials)
				throws AmazonClientException {}
		@Override
		protected void addSessionCredentials(
				Request<?> request,
				AWSSessionCredentials credentials) {}
	}
	
	/**
	 * Reads the notification switch from the default preferences and returns true when it has
	 * never been set.
	 */
	public static boolean getNotificationsActive(
			Context context){
		SharedPreferences sharedPrefs =
			PreferenceManager.
				getDefaultSharedPreferences(
					context);
		boolean notify =
			sharedPrefs.getBoolean(
				"fjuserNotificationsStatus", true);
		return notify;
	};
	
	/**
	 * Stores the switch under the key getNotificationsActive reads; commit writes it synchronously
	 * before returning.
	 */
	public static void setNotificationsActive(
			Context context,
			boolean setNotifications)
	{
		SharedPreferences shared_prefs =
			PreferenceManager.
				getDefaultSharedPreferences(
					context);
		SharedPreferences.Editor editor =
			shared_prefs.edit();
		editor.putBoolean(
				"fjuserNotificationsStatus",
					setNotifications);
		editor.commit();
	};
	
	/**
	 * Restores the signed-in user at start-up. It does nothing when offline or when no email was
	 * saved. Otherwise it blocks on a DynamoDB GetItem for that email, copies each returned
	 * attribute into User, fills absent ones from the values updatePreferences saved, and pushes
	 * those back to the row. Any exception ends the method silently and leaves User's fields as
	 * set up to that point.
	 */
	public static void persistentLogIn(
			Context context)
	{
			// EXTRACT CURRENT USER'S INFO
			// CHECK INTERNET CONNECTIVITY
			// CHECK SHARED PREFERENCES
			
			SharedPreferences prefs =
				PreferenceManager.
					getDefaultSharedPreferences(
						context);	
			// CHECKING TO SEE IF A SAVED EMAIL EXISTS
			String email =
				prefs.getString(
						"fjuserEmail",
							null);
			
			if(
					// don't access s3/dynamodb if no
					// network access
					isOnline(context) == true &&
					// don't access s3/dynamodb if
					// no saved email
					email != null)
			{
				// The email reaches MainActivity before the lookup, so it is set even when the
				// request below fails.
				MainActivity.lMessage =
					email;

				try {
					if (
							MainActivity.
								clientManager == null) {
						// The client manager is created on first use, backed by its own private
						// preference file, and kept in MainActivity for later calls such as
						// sendRegistrationIdToBackend.
						MainActivity.clientManager =
							new AmazonClientManager(
									context.getSharedPreferences(
											"com.welmero.faithjournal.AWSDemo",
											Context.MODE_PRIVATE));
					}
					Map<String, AttributeValue> searchMap =
							new HashMap<String, AttributeValue>();
					// username is the table key, and the saved email is its value, so the same
					// string becomes User.currentUserEmail.
					searchMap.put("username",
							new AttributeValue()
						    	.withS(email));
					// The projection names every attribute read below; an attribute left out of it
					// would always look missing and be rewritten from local preferences.
					GetItemRequest firstRequest =
							new GetItemRequest()
						    	.withTableName("User")
						    	.withKey(searchMap)
						    	.withAttributesToGet(
						    			Arrays.
						    				asList(
						    					"username",
						    					"dateCreated",
						    					"additional",
						    					"stageOfLife",
						    					"followers",
						    					"following",
						    					"prayingForWhom",
						    					"biography",
						    					"wallpaper",
						    					"profilepic"
						    				)
						    			);
					java.util.concurrent.
						Future<GetItemResult>
						queryItemAsync =
						MainActivity.clientManager.
							ddb().getItemAsync(
									firstRequest);
					// get() blocks the calling thread until DynamoDB answers or fails; a failure
					// lands in the catch at the end.
					GetItemResult result =
							queryItemAsync.get();
					
					// CHECK TO SEE IF THE USER ALREADY
					// EXISTS IN THE SYSTEM
					// IF THEY DO, LOAD ALL THE CURRENT
					// INFO INTO LOCAL VARIABLES
					boolean foundNoName =
						false,
					foundNoDateCreated =
						false,
					foundNoStageOfLife =
						false,
					foundNoFollowing =
						false,
					foundNoFollowers =
						false,
					foundNoPrayingForWhom =
						false,
					foundNoBiography =
						false,
					foundNoWallpaper =
						false;
					// WITHOUT FAILING WHEN FIELDS
					// ARE BLANK IN DYNAMODB
					if (result.getItem().
							get("username") != null) {
						// A row counts as the user's only when its username attribute is present;
						// only then are User's fields loaded and a write-back considered.
						User.
						currentUserAlreadyExists =
							true;
						User.userIsLoggedIn =
							true;
						User.
						currentUserEmail =
							(result.getItem().
							get("username")).getS();
						if (result.getItem().
								get("additional") != null)
						{
							// The display name lives in the attribute "additional" and, locally,
							// under the preference key "fjuserName".
							User.
							currentUserName =
								(result.getItem().
									get("additional")).getS();
						} else {
							foundNoName =
								true;
							// When the row has no name, the value updatePreferences saved is used,
							// and it is null if nothing was ever saved.
							String name =
								prefs.getString(
										"fjuserName",
											null);
							User.
							currentUserName =
								name;
						}
						if (result.getItem().
									get("dateCreated") !=
									null)
						{
							User.
							currentUserDateCreated =
								result.getItem().get(
									"dateCreated").getS();
						} else {
							foundNoDateCreated =
								true;
							String dateCreated =
								prefs.getString(
										"fjdateCreated",
											null);
							User.
							currentUserDateCreated =
								dateCreated;
						}
						// profilepic has neither a preference fallback nor a flag, so a missing
						// picture is not restored and not written back.
						if (result.getItem().
								get("profilepic") !=
									null) 
						{
							User.
							currentUserProfilePic =
								result.getItem().
									get("profilepic").getS();
						}
						if ((result.getItem().
								get("stageOfLife")) != null)
						{
							User.
							currentStageOfLife =
								(result.getItem().
										get("stageOfLife")).getS();
						} else {
							foundNoStageOfLife =
								true;
							String stageOfLife =
									prefs.getString(
											"fjstageOfLife",
												null);
							User.
							currentStageOfLife =
								stageOfLife;
						}
						if ((result.getItem().
								get("following")) != null) {
							User.
							currentFollowing =
								(ArrayList<String>)
										result.getItem().
											get("following").
												getSS();
						}
						else {
							foundNoFollowing =
								true;
							// IF AN OLDER DEVICE (BELOW HONEYCOMB)
							// THE LIST IS STORED AS A SPACE-SEPARATED STRING
							if (Utilities.isVersionBelowHoneyComb()) {
								String following =
									prefs.getString(
										"fjfollowing",
											null);
								// Splits the space-joined string written by updatePreferences;
								// counter marks the end of the current token, and each pass adds
								// it, cuts it and its space off, and finds the next space. For "a
								// b c": counter 1 adds a, the rest "b c" adds b, and the rest "c"
								// has no space, so it is added at once and counter -1 ends the
								// loop, giving [a, b, c]. A string with no space, such as "none",
								// gets counter equal to its length and becomes one element.
								int counter =
									following.
										indexOf(" ");
								if (counter < 1) {
									counter =
										following.length();
								}
								do {
									if (following.substring(0, counter).length() > 0) {
										User.
										currentFollowing.add(
											following.substring(0, counter));
									}
									// When the space is the last character, the loop stops, so a
									// trailing space adds no empty element.
									if ((counter + 1) < following.length()) {
										following =
											following.substring(
												counter + 1);
										counter =
											following.indexOf(
												" ");
										if (counter == -1) {
											if (following.length() > 0) {
												User.currentFollowing.
													add(following);
											}
										}
									}
									else {
										counter = -1;
									}
								} while (counter != -1);
							} else {
								// From API 11 the list comes from a string set, and because set
								// order is not defined the restored order may differ from the
								// saved one.
								Set<String> followingSet =
									prefs.getStringSet(
										"fjfollowing",
											new HashSet<String>());
								 // Elements are appended to what User.currentFollowing already
								 // holds rather than replacing it.
								 for (String following : followingSet) {
									 User.
									 currentFollowing.
									 	add(following);
								 }
							}
						}
						if ((result.getItem().
								get("followers")) != null)
						{
							User.
							currentFollowers =
								(ArrayList<String>)
									result.getItem().
										get("followers").getSS();
						}
						else {
							foundNoFollowers =
								true;
							if (Utilities.isVersionBelowHoneyComb()) {
								String followers =
									prefs.getString(
										"fjfollowers",
											null);
								// The followers string is split by the same token loop as
								// following.
								int counter =
									followers.indexOf(" ");
								if (counter < 1) {
									counter =
										followers.length();
								}
								do {
									if (followers.substring(0, counter).length() > 0) {
										User.
										currentFollowers.add(
											followers.substring(0, counter));
									}
									if ((counter + 1) < followers.length()) {
										followers =
											followers.substring(
												counter + 1);
										counter =
											followers.indexOf(
												" ");
										if (counter == -1) {
											if (followers.length() > 0) {
												User.currentFollowers.
													add(followers);
											}
										}
									}
									else {
										counter =
											-1;
									}
								} while (counter != -1);
							} else {
								// Set-based restore for followers, appending to the existing list
								// as for following.
								Set<String> followersSet =
									prefs.getStringSet(
										"fjfollowers",
											new HashSet<String>());
								 for (String followers : followersSet) {
									 User.
									 currentFollowers.
									 	add(followers);
								 }
							}
						}
						if ((result.getItem().
								get("prayingForWhom")) != null)
						{
							User.
							currentPrayingForWhom =
								(ArrayList<String>)
									result.getItem().
										get("prayingForWhom").getSS();
						}
						else {
							foundNoPrayingForWhom =
								true;
							if (Utilities.isVersionBelowHoneyComb()) {
								String prayingForWhom =
									prefs.getString(
										"fjprayingForWhom",
											null);
								// The prayingForWhom string is split by the same token loop as
								// following.
								int counter =
									prayingForWhom.indexOf(" ");
								if (counter < 1) {
									counter =
										prayingForWhom.length();
								}
								do {
									if (prayingForWhom.substring(0, counter).length() > 0) {
										User.
										currentPrayingForWhom.add(
											prayingForWhom.substring(0, counter));
									}
									if ((counter + 1) < prayingForWhom.length()) {
										prayingForWhom =
											prayingForWhom.substring(
												counter + 1);
										counter =
											prayingForWhom.indexOf(
												" ");
										if (counter == -1) {
											if (prayingForWhom.length() > 0) {
												User.currentPrayingForWhom.
													add(prayingForWhom);
											}
										}
									}
									else {
										counter =
											-1;
									}
								} while (counter != -1);
							} else {
								Set<String> prayingForWhomSet =
										prefs.getStringSet(
												"fjprayingForWhom",
													new HashSet<String>());
								for (String prayingForWhom : prayingForWhomSet) {
								  User.
								  currentPrayingForWhom.
								  	add(prayingForWhom);
								}
							}
						}
						if ((result.getItem().
								get("wallpaper")) != null)
						{
							// wallpaper sets its flag but has no preference fallback, so the
							// write-back sends whatever User.currentWallpaper already holds.
							User.
							currentWallpaper =
								(result.getItem().
									get("wallpaper")).getS();
						} else {
							foundNoWallpaper =
								true;
						}
						if ((result.getItem().
								get("biography")) != null)
						{
							User.
							currentBiography =
								(result.getItem().
									get("biography")).getS();
						} else {
							foundNoBiography =
								true;
							// When the row has no biography, the locally saved "fjbiography" value
							// is used, which is null if none was saved.
							String biography =
								prefs.getString(
									"fjbiography",
										null);
							User.
							currentBiography =
								biography;
						}
						// IF ANY FIELD WAS MISSING IN DYNAMODB,
						// WRITE THE LOCAL VALUES BACK TO THE USER ROW
						if (foundNoName == true ||
							foundNoDateCreated == true ||
							foundNoStageOfLife == true ||
							foundNoFollowers == true ||
							foundNoFollowing == true ||
							foundNoPrayingForWhom == true ||
							foundNoBiography == true ||
							foundNoWallpaper == true)
						{
							// Only the missing attributes go into the update, so attributes
							// already present keep their stored values. No action is set on these
							// updates, and DynamoDB then applies PUT, replacing the attribute.
							Map<String, AttributeValueUpdate> updateItems =
								new HashMap<String, AttributeValueUpdate>();
							
							Map<String, AttributeValue> key =
									new HashMap<String, AttributeValue>();
								// The key comes from the username just read from the row, so the
								// update targets the same item.
								key.put("username",
										new AttributeValue()
										.withS(User.currentUserEmail));
								
							if (foundNoName == true) {
								updateItems.put("additional",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withS(User.currentUserName)));
							}
							
							if (foundNoDateCreated == true) {
								updateItems.put("dateCreated",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withS(User.currentUserDateCreated)));
							}
							
							if (foundNoStageOfLife == true) {
								updateItems.put("stageOfLife",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withS(User.currentStageOfLife)));
							}
							
							if (foundNoFollowers == true) {
								// DynamoDB rejects an empty string set, so an empty list gets the
								// element "none" before it is sent, and that element also stays in
								// User's list.
								if (User.currentFollowers.isEmpty()) {
									User.currentFollowers.add("none");
								}
								updateItems.put("followers",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withSS(User.currentFollowers)));
							}
							
							if (foundNoFollowing == true) {
								if (User.currentFollowing.isEmpty()) {
									User.currentFollowing.add("none");
								}
								updateItems.put("following",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withSS(User.currentFollowing)));
							}
							
							if (foundNoPrayingForWhom == true) {
								if (User.currentPrayingForWhom.isEmpty()) {
									User.currentPrayingForWhom.add("none");
								}
								updateItems.put("prayingForWhom",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withSS(User.currentPrayingForWhom)));
							}
							
							if (foundNoBiography == true) {
								updateItems.put("biography",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withS(User.currentBiography)));
							}
							
							if (foundNoWallpaper == true) {
								updateItems.put("wallpaper",
										new AttributeValueUpdate()
											.withValue(new AttributeValue()
												.withS(User.currentWallpaper)));
							}
							
							// The update is sent asynchronously and not awaited, so
							// persistentLogIn returns without learning whether the write-back
							// succeeded.
							UpdateItemRequest updateRequest =
								new UpdateItemRequest()
									.withTableName("User")
									.withKey(key)
									.withAttributeUpdates(updateItems);
							
							MainActivity.clientManager.
							ddb().updateItemAsync(updateRequest);
						}
					}
				} catch (Exception e) { }
			}
	};
	
	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the info is null and the result is false.
	 */
	public static boolean isOnline(
			Context context)
	{
		ConnectivityManager cm = 
            (ConnectivityManager) context.getSystemService(
            		Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = 
        	cm.getActiveNetworkInfo();
        if (netInfo != null && 
        		netInfo.isConnected()) 
        {
            return true;
        }
        return false;
	}
	
	/**
	 * Saves User's profile fields into the default preferences under the keys persistentLogIn
	 * reads as fallbacks. Any exception is swallowed before commit, so a failed save leaves the
	 * earlier values in place.
	 */
	public static void updatePreferences(
			Context thisInstance)
	{
		try {
			SharedPreferences prefs =
				PreferenceManager.
					getDefaultSharedPreferences(
						thisInstance);
			
			SharedPreferences.Editor editor =
				prefs.edit();
		
			editor.putString("fjuserName", User.currentUserName);
			editor.putString("fjdateCreated", User.currentUserDateCreated);
			editor.putString("fjstageOfLife", User.currentStageOfLife);
			
			// IF AN OLDER DEVICE (BELOW HONEYCOMB)
			// STORE THE LISTS AS SPACE-SEPARATED STRINGS
			if (Utilities.isVersionBelowHoneyComb()) {
				// Lists are joined with single spaces, so ["a", "b"] becomes "a b", and an empty
				// list is saved as "none", which persistentLogIn reads back as a one-element list.
				// Elements that contain spaces would come back split into several.
				String followers = "none";
				if (!User.currentFollowers.isEmpty()) {
					followers = User.currentFollowers.get(0);
					if (User.currentFollowers.size() > 1) {
						for (int i = 1; i < User.currentFollowers.size(); i++) {
							followers = followers + " " +
								User.currentFollowers.get(i);
						}
					}
				} else {
					followers = "none";
				}
				
				String following = "none";
				if (!User.currentFollowing.isEmpty()) {
					following = User.currentFollowing.get(0);
					if (User.currentFollowing.size() > 1) {
						for (int i = 1; i < User.currentFollowing.size(); i++) {
							following = following + " " +
								User.currentFollowing.get(i);
						}
					}
				} else {
					following = "none";
				}
				
				String prayingForWhom = "none";
				if (!User.currentPrayingForWhom.isEmpty()) {
					prayingForWhom = User.currentPrayingForWhom.get(0);
					if (User.currentPrayingForWhom.size() > 1) {
						for (int i = 1; i < User.currentPrayingForWhom.size(); i++) {
							prayingForWhom = prayingForWhom + " " +
								User.currentPrayingForWhom.get(i);
						}	
					}
				} else {
					prayingForWhom = "none";
				}
				
				editor.putString("fjfollowers", followers);
				editor.putString("fjfollowing", following);
				editor.putString("fjprayingForWhom", prayingForWhom);
				editor.putString("fjbiography", User.currentBiography);
				editor.putString("fjwallpaper", User.currentWallpaper);
				editor.putString("fjprofilepic", User.currentUserProfilePic);
				
				editor.commit();
			
			} else {
				// Each list is copied into a HashSet for putStringSet, so duplicates collapse to
				// one entry and the order is not kept.
				HashSet<String> followersSet =
					new HashSet<String>();
				for (String str : User.currentFollowers) {
					followersSet.add(str);
				}
				
				HashSet<String> followingSet =
					new HashSet<String>();
				for (String str : User.currentFollowing) {
					followingSet.add(str);
				}
				
				HashSet<String> prayingForWhomSet =
					new HashSet<String>();
				for (String str : User.currentPrayingForWhom) {
					prayingForWhomSet.add(str);
				}
				
				editor.putStringSet("fjfollowers", followersSet);
				editor.putStringSet("fjfollowing", followingSet);
				editor.putStringSet("fjprayingForWhom", prayingForWhomSet);
				editor.putString("fjbiography", User.currentBiography);
				editor.putString("fjwallpaper", User.currentWallpaper);
				editor.putString("fjprofilepic", User.currentUserProfilePic);
				
				editor.commit();
			}	
		} catch (Exception e) { }
	};
	
	// HANDLE ALL GOOGLE CLOUD MESSAGING AND AMAZON
	// SIMPLE NOTIFICATION SERVICE REGISTRATIONS
	public static boolean checkPlayServices(
			Context gcmContext)
	{
        // Returns true only when Play services report SUCCESS. For a user-recoverable error it
        // also shows the resolution dialog, which needs gcmContext to be an Activity because of
        // the cast; any other code just returns false.
        int resultCode = 
                GooglePlayServicesUtil.
                	isGooglePlayServicesAvailable(
                		gcmContext);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.
                    isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.
                	getErrorDialog(resultCode, (Activity) gcmContext,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Starts push setup. It needs Play services, reuses a saved registration id that is still
	 * valid for this app version, and otherwise registers in the background. When an id is reused,
	 * no SNS endpoint call is made.
	 */
	public static void initializeAndRegisterForSNS(
			Context context)
	{
		// CHECK DEVICE FOR PLAY SERVICES APK
        // IF TRUE THEN PROCEED TO GET REGISTRATION ID
        if (checkPlayServices(context)) {
            gcm =
            	GoogleCloudMessaging.
            		getInstance(context);
            regid =
                getRegistrationId(context);

            if (regid == null) {
                registerInBackground(context);
            }
        }
	}
	
	/**
	 * Returns the saved id only when it was stored under the current versionCode. A missing
	 * version reads as Integer.MIN_VALUE, which differs from any positive versionCode, so such an
	 * id counts as stale.
	 */
	private static String getRegistrationId(
			Context context)
	{
	    SharedPreferences prefs =
	    	getGCMPreferences(context);
	    String registrationId =
	    	prefs.getString(
	    			PROPERTY_REG_ID,
	    				null);
	    if (registrationId == null)
	    {
	        return null;
	    }
	    int registeredVersion =
	    	prefs.getInt(
	    			PROPERTY_APP_VERSION,
	    				Integer.MIN_VALUE);
	    int currentVersion =
	    	getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        return null;
	    }
	    return registrationId;
	}
	
	/**
	 * Push data shares the default preference file with the profile keys, kept apart only by their
	 * key names.
	 */
	private static SharedPreferences getGCMPreferences(
	        Context context)
	{
		SharedPreferences gcmPrefs =
			PreferenceManager.
				getDefaultSharedPreferences(
					context);
	    return gcmPrefs;
	}
	
	/**
	 * Reads this package's versionCode, and a NameNotFoundException for the app's own package is
	 * rethrown unchecked.
	 */
	private static int getAppVersion(
			Context context)
	{
	    try {
	        PackageInfo packageInfo =
	        	context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Registers with GCM on an AsyncTask worker, since register performs network I/O and blocks.
	 * It then waits for AWS credentials and creates the SNS endpoint before saving the id. An
	 * IOException from these steps becomes the task's error message, and nothing is saved.
	 */
	private static void registerInBackground(
			final Context context)
	{
	    new AsyncTask<Void, String, String>() {
	    	@Override
	        protected String doInBackground
	    		(Void... params)
	    	{
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.
	                        getInstance(context);
	                }
	                regid = gcm.register(SENDER_ID);
	                // Polls in 100 ms sleeps while regid is empty or AmazonSharedPreferences
	                // reports credentials not ready, because sendRegistrationIdToBackend reads
	                // credentials from AmazonClientManager.sharedPreferences. An interrupted sleep
	                // is ignored and the check repeats.
	                while (regid == null || regid.length() < 1 ||
	                		!AmazonSharedPreferences.getCredentialsReady())
	                {
	                	try {
	                		Thread.sleep(100);
	                	} catch (Exception potentialCatch)
	                	{
	                	}
	                }
	                // The endpoint is created first and the id is stored locally afterwards, only if
	                // that succeeded. Once stored, getRegistrationId returns it and no new
	                // registration happens until the app's versionCode changes.
	                sendRegistrationIdToBackend(context, regid);
	                storeRegistrationId(
	                        context, regid);
	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }
	    }.execute(null, null, null);
	}
	
	/**
	 * Creates an SNS platform endpoint for the device and records its ARN both in preferences and
	 * in the user's DynamoDB row. The token sent is the static regid rather than paraRegID; on the
	 * registerInBackground path both hold the same value.
	 */
	private static void sendRegistrationIdToBackend(
			Context context, String paraRegID) throws IOException
	{
		// call AWS SNS to create an endpoint for the device token
		MainActivity.clientManager.ddb();
		// MainActivity.clientManager must be non-null on entry, since ddb() is called on it first;
		// persistentLogIn is one place that creates it.
		AWSCredentials awsCreds =
			AmazonSharedPreferences.getCredentialsFromSharedPreferences(
					AmazonClientManager.sharedPreferences);
		AmazonSNSClient snsclient =
			new AmazonSNSClient(
					awsCreds);
		String PlatformApplicationArn =
			  "arn:aws:sns:us-east-1:YOUR_ACCOUNT_ID:app/GCM/FaithJournalAndroid";
		CreatePlatformEndpointRequest platformEndpointRequest =
				  new CreatePlatformEndpointRequest()
				     .withPlatformApplicationArn(PlatformApplicationArn)
				         .withToken(regid);
		
		try {
			// A failure in creating the endpoint or recording it is handed to the caller as an
			// IOException, so the registration id is not stored and is sent again next time.
			CreatePlatformEndpointResult createPlatformEndpointResult =
					  snsclient.createPlatformEndpoint(platformEndpointRequest);
			// The ARN is saved locally before the DynamoDB update is built, so it is kept even
			// when a later step throws.
			storeEndpointARN(context, createPlatformEndpointResult.getEndpointArn());
			
			ArrayList<String> endpointWrapper = new ArrayList<String>();
			endpointWrapper.add(createPlatformEndpointResult.getEndpointArn());
				   
			Map<String, AttributeValueUpdate> updateItems =
					new HashMap<String, AttributeValueUpdate>();
		
			Map<String, AttributeValue> key =
					new HashMap<String, AttributeValue>();
			// The row is keyed by User.currentUserEmail, which persistentLogIn sets when it finds
			// the user's row.
			key.put("username",
				new AttributeValue()
					.withS(User.currentUserEmail));
			
			// ADD on a string set merges: a row holding {arn1} becomes {arn1, arn2}, and adding an
			// ARN already present leaves the set unchanged, so each device of the user keeps its
			// own entry.
			updateItems.put("snsArnEndpoint",
					new AttributeValueUpdate()
						.withAction(AttributeAction.ADD)
						.withValue(
							new AttributeValue()
								.withSS(endpointWrapper)));
			
			UpdateItemRequest updateRequest =
				new UpdateItemRequest()
					.withTableName("User")
					.withKey(key)
					.withAttributeUpdates(updateItems);
			
			// The update is queued asynchronously and its Future is not kept, so the method
			// returns as soon as the request is submitted.
			MainActivity.clientManager.
			ddb().updateItemAsync(updateRequest);
			
		} catch (Exception potentiallyAlreadyExists)
		{
			// Every failure is wrapped, so the caller handles a single IOException type.
			throw new IOException(potentiallyAlreadyExists);
		}
		
	}
	
	/**
	 * Saves the id with the current versionCode, so getRegistrationId discards it after an app
	 * update and a fresh registration follows.
	 */
	private static void storeRegistrationId(
			Context context, String regId)
	{
	    SharedPreferences prefs =
	    	getGCMPreferences(context);
	    int appVersion =
	    	getAppVersion(context);
	    SharedPreferences.Editor editor =
	    	prefs.edit();
	    editor.putString(
	    	PROPERTY_REG_ID, regId);
	    editor.putInt(
	    	PROPERTY_APP_VERSION,
	    		appVersion);
	    editor.commit();
	}
	
	/**
	 * Keeps the latest endpoint ARN under "FJEndpointARN" in the default preferences, replacing
	 * any earlier one.
	 */
	private static void storeEndpointARN(
			Context context, String endpointARN)
	{
	    SharedPreferences prefs =
	    	getGCMPreferences(context);
	    SharedPreferences.Editor editor =
	    	prefs.edit();
	    editor.putString("FJEndpointARN",
	    	endpointARN);
	    editor.commit();
	}
	
	/**
	 * Creates an SNS platform endpoint for the given application ARN and token, using credentials
	 * from AmazonClientManager.sharedPreferences, and returns its ARN. Unlike
	 * sendRegistrationIdToBackend it is an instance method, saves nothing and lets SDK exceptions
	 * propagate.
	 */
	private String getArnForDeviceEndpoint(
			String platformApplicationArn,
				String deviceToken) 
	{
	  AWSCredentials awsCreds =
		  AmazonSharedPreferences.getCredentialsFromSharedPreferences(
    		  AmazonClientManager.sharedPreferences);
	  AmazonSNSClient snsClient =
	      new AmazonSNSClient(awsCreds);
	  
	  CreatePlatformEndpointRequest request =
	  new CreatePlatformEndpointRequest()
	    .withPlatformApplicationArn(platformApplicationArn)
	    .withToken(deviceToken);

	  CreatePlatformEndpointResult result =
	    snsClient.createPlatformEndpoint(request);
	  return result.getEndpointArn();
	}

}
