/*
 * Lets a user write an encouragement on another user's journal entry and publish it to DynamoDB,
 * keeping a local draft in case the connection drops. Static fields identify the target entry and
 * its author; this class reads them but assigns only the encouragement count. The publish listener
 * writes an Encouragements item, a Notifications item and a count update on JournalEntries, then
 * pushes SNS messages to the author's devices. Drafts live in one private file, written by
 * saveEntry and read back by readSavedEntry only when its stored timestamp matches the current
 * journal. A chain of ScrollTimer tasks auto-saves as the text grows, and every navigation path
 * either clears the draft when online or saves it and exits when offline.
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
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * The instance flags canceling and offlineDecisionMade are shared with the ScrollTimer inner
 * tasks, whose pre and post steps run on the UI thread.
 */
public class AddEncouragement extends Activity {

	/**
	 * Shared across all instances; the publish path increments it before writing it to
	 * JournalEntries as an absolute value, so it must hold the entry's current count when
	 * publishing starts.
	 */
	public static long numberOfEncouragements = 0;
	/**
	 * Username of the journal entry's owner; it is the Notifications hash key for both the
	 * duplicate check and the new notification.
	 */
	public static String journalAuthor;
	/**
	 * Identifies the journal entry being encouraged: it tags saved drafts, keys the Encouragements
	 * and JournalEntries items, and yields the day key by integer division.
	 */
	public static long journalTimeStampTime;
	/**
	 * SNS endpoint ARNs of the author's devices; each one gets a push once the write requests have
	 * been issued.
	 */
	public static ArrayList<String> journalAuthorSnsArnEndpoint = new ArrayList<String>();
	Typeface karla;
	ScrollTimer nextScrollTimer;
	
	/**
	 * Screen the user came from, taken from the "parent" extra; it is passed on to every next
	 * screen and picks the highlighted tab.
	 */
	private String intendedDestination = "";
	/**
	 * Text length at the last auto-save or restore; ScrollTimer saves again only once the text is
	 * more than 10 characters longer.
	 */
	private int previousNumberOfCharacters = 0;
	private int previousNumberOfTags = 0;
	/**
	 * Set once a draft is discarded with timestamp 0; from then on saveEntry and ScrollTimer write
	 * nothing, so a pending auto-save cannot bring a discarded draft back.
	 */
	private boolean canceling = false;
	/**
	 * Keeps the no-internet dialog from ScrollTimer to at most one showing per activity instance.
	 */
	private boolean offlineDecisionMade = false;
	
	@Override
	public void onStart() {
	    super.onStart();
	    Tracker t = ((App) getApplication()).getTracker(
	        App.TrackerName.APP_TRACKER);
	    t.setScreenName("Add Encouragement");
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
		if(extras != null) {
			intendedDestination = extras.getString("parent");
		}
		
		setContentView(R.layout.add_encouragement);
		
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		
		// Starts the auto-save chain; each ScrollTimer schedules its own successor, so only this
		// first link is started here. The thread-pool executor is requested where available so the
		// task does not queue behind other AsyncTasks.
		nextScrollTimer = new ScrollTimer();
		if (!Utilities.isVersionBelowHoneyComb()) {
			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else {
			nextScrollTimer.execute(0);
		}
		
		if (!User.userIsLoggedIn) {
			Utilities.persistentLogIn(this);
		}
		
		ImageView backArrow = (ImageView) findViewById(R.id.backArrow);
		backArrow.setOnClickListener(internalBackButton);
		
		ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);
		
		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);
		
		ImageView notifications  = (ImageView) findViewById(R.id.menuNotifications);
		notifications.setOnClickListener(notificationsButton);
		
		ImageView myJournal  = (ImageView) findViewById(R.id.menuMyJournal);
		myJournal.setOnClickListener(myJournalButton);
		
		// Only a "MainActivity" parent highlights the list-view tab; any other value highlights My
		// Community. The red line is added at the bottom of the chosen tab's layout as an
		// underline.
		if(intendedDestination.equals("MainActivity")){
			listView.setImageResource(R.drawable.menu_list_view_active);
			RelativeLayout menuListViewLayout = (RelativeLayout) findViewById(R.id.menuListViewLayout);
			ImageView redLine = new ImageView(this);
			redLine.setImageResource(R.drawable.menu_red_line);
			RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT,
	                RelativeLayout.LayoutParams.WRAP_CONTENT);  
			redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
			menuListViewLayout.addView(redLine, redLineParams);
		} else {
			myCommunity.setImageResource(R.drawable.menu_my_community_active);
			RelativeLayout menuMyCommunityLayout = (RelativeLayout) findViewById(R.id.menuMyCommunityLayout);
			ImageView redLine = new ImageView(this);
			redLine.setImageResource(R.drawable.menu_red_line);
			RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);  
			redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
			menuMyCommunityLayout.addView(redLine, redLineParams);
		}
		
		ImageView addButton = (ImageView) findViewById(R.id.addEntryAsEncouragement);
		addButton.setOnClickListener(publishButton);
		
		EditText entry = (EditText) findViewById(R.id.encouragementEntry);
		entry.setTypeface(karla);
		
		TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
		autoSaveText.setTypeface(karla);
		autoSaveText.setVisibility(TextView.GONE);
		
		// Must run after setContentView because it fills the EditText; a draft appears only if it
		// was saved for this same journal timestamp.
		readSavedEntry();
		
		Utilities.showSoftKeyboard(this);
	}
	
	/**
	 * Marks and cancels the running ScrollTimer before finishing. nextScrollTimer always points to
	 * the newest link, so cancelling it stops the chain, and the flag is read in onPreExecute and
	 * onPostExecute so a link that still reaches them neither reads the view nor reschedules.
	 */
	public void finish()
	{
		Utilities.hideSoftKeyboard(this);
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.finish();
	}
	
	/**
	 * Repeats the cancellation done in finish, covering destruction that does not pass through
	 * finish.
	 */
	public void onDestroy() {
		if (nextScrollTimer != null) {
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}
	
	public void onPause() {
		Utilities.updatePreferences(this);
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_encouragement, menu);
		return true;
	}
	
	/**
	 * Online: returns to DetailView carrying the parent value on, leaving the draft file as it is.
	 * Offline: saves the current text as a draft for this journal and shows a dialog whose OK
	 * button finishes the activity.
	 */
	public void onBackPressed() {
		
		if (this.isOnline()) {
			Intent returnToDetailView = new Intent(this, DetailView.class).putExtra("parent", intendedDestination);
			startActivity(returnToDetailView);
			finish();
		} else {
			EditText entry = (EditText) findViewById(R.id.encouragementEntry);
			String encouragementEntry = entry.getText().toString();
			saveEntry(journalTimeStampTime, encouragementEntry);
			CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
			cdd.show();
			cdd.setMessageText("A draft has been saved. The app will now exit.");                   
			cdd.okButton.setOnClickListener(cddButton);
		}
	}
	
	/**
	 * Writes the draft as one string, TimeStampTime then the timestamp then Entry: then the text,
	 * replacing the file. A timestamp of 0 means discard: it writes an empty entry tagged 0 and
	 * sets canceling, after which every later call returns without writing. Example:
	 * saveEntry(1400, "hi") stores TimeStampTime1400Entry:hi unless a discard came first. Write
	 * errors are only printed.
	 */
	private void saveEntry(long timestamp, String entry){
		
		if (timestamp == 0) {
			canceling = true;
			try {
				FileOutputStream outputStream;
				outputStream = openFileOutput("SavedEncouragement", Context.MODE_PRIVATE);
				outputStream.write(("TimeStampTime"+timestamp +"Entry:"+entry).getBytes());
				outputStream.close();
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}
		if (!canceling) {
			try {
				FileOutputStream outputStream;
				outputStream = openFileOutput("SavedEncouragement", Context.MODE_PRIVATE);
				outputStream.write(("TimeStampTime"+timestamp +"Entry:"+entry).getBytes());
				outputStream.close();
			} catch (Exception ioe) {
				ioe.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the whole draft file and restores its text only when the stored timestamp equals
	 * journalTimeStampTime. A missing or malformed file lands in the catch and leaves the field
	 * empty.
	 */
	private void readSavedEntry() {
		
		EditText entryEditText = (EditText) findViewById(R.id.encouragementEntry);
		
		try {
			FileInputStream journalInputStream = this.openFileInput("SavedEncouragement");
	        InputStreamReader journalReader = new InputStreamReader(journalInputStream);
	        StringBuilder rawJournalInput = new StringBuilder();
	        char[] buf = new char[1024];
	        int len;
	        while ((len = journalReader.read(buf)) > 0) {
	            rawJournalInput.append(buf, 0, len);
	        }
	        // 13 is the length of the TimeStampTime prefix and 6 below is the length of Entry:, so
	        // the digits lie between them. For TimeStampTime1400Entry:hi, timeStampEnd is 17, the
	        // digits are 1400 and the entry starts at 23.
	        final int TIMESTAMP_START = 13;
	        int timeStampEnd = rawJournalInput.indexOf("Entry:");
	        final int JOURNAL_START = timeStampEnd + 6;
	        String timePosted = rawJournalInput.substring(TIMESTAMP_START, timeStampEnd);
	        long timePostedInLongFormat = 0;
			// Parses the digits by hand, place value by place value: 1400 gives 1*1000 + 4*100 +
			// 0*10 + 0*1. A non-digit character gives a wrong number, not an exception, so the
			// comparison below simply fails.
			for (int i = 0; i < timePosted.length(); i++) {
				timePostedInLongFormat += (timePosted.charAt(i) - '0') * (long) (Math.pow(10.0, (timePosted.length()-1)-i));
			}
	        // A discarded draft is tagged 0, so it matches only a journal timestamp of 0 and then
	        // restores empty text.
	        if (journalTimeStampTime == timePostedInLongFormat) {
				String entry = rawJournalInput.substring(JOURNAL_START, rawJournalInput.length());
				// Seeding the count keeps ScrollTimer from re-saving the restored text until it
				// grows by more than 10 characters.
				previousNumberOfCharacters = entry.length();
				entryEditText.setText(entry);
			}			
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}
	}
	
	
	/**
	 * Shared OK action for the offline dialogs: it closes the activity after the draft has been
	 * saved.
	 */
	View.OnClickListener cddButton = new OnClickListener(){
    	
        public void onClick(View v) {
        	finish();
        }
    };
	
	View.OnClickListener internalBackButton = new OnClickListener(){
    	
        public void onClick(View v) {
		
			if (isOnline()) {
				Intent returnToDetailView = new Intent(AddEncouragement.this, DetailView.class).putExtra("parent", intendedDestination);
				startActivity(returnToDetailView);
				finish();
			} else {
				EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
				CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");                   
				cdd.okButton.setOnClickListener(cddButton);
        	}
        }
    };
    
    /**
     * Online and signed in (current email set): discards the draft and opens My Journal. Online
     * but signed out: shows the sign-in dialog naming MyJournal as the target and stays here.
     * Offline: the same draft-and-exit path as the back button. The My Community and Notifications
     * listeners follow the same pattern.
     */
    View.OnClickListener myJournalButton = new OnClickListener(){
    	
        public void onClick(View v) {

			if (isOnline()) {
				if (User.currentUserEmail != null) {
					// Discarding the draft before leaving also sets canceling, so the running
					// ScrollTimer cannot write the text back.
					saveEntry(0,"");
					Intent myJournal = new Intent(AddEncouragement.this, MyJournal.class).putExtra("parent", intendedDestination);
					startActivity(myJournal);
					finish();
				} else {
					CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(AddEncouragement.this, "MyJournal");
					cdd.show();
					cdd.setMessageText("To start your own journal, please sign in or create a free Faith Journal account.");  
				}
			} else {
				EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
				CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");                   
				cdd.okButton.setOnClickListener(cddButton);
        	}
        }
    };
    
    View.OnClickListener myCommunityButton = new OnClickListener(){
    	
        public void onClick(View v) {

			if (isOnline()) {
				if (User.currentUserEmail != null) {
					saveEntry(0,"");
					Intent myCommunity = new Intent(AddEncouragement.this, MyCommunity.class).putExtra("parent", intendedDestination);
					startActivity(myCommunity);
					finish();
				} else {
					CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(AddEncouragement.this, "MyCommunity");
					cdd.show();
					cdd.setMessageText("To visit your own community, please sign in or create a free Faith Journal account.");                   
				}
			} else {
				EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
				CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");                   
				cdd.okButton.setOnClickListener(cddButton);
        	}
        }
    };
    
    View.OnClickListener notificationsButton = new OnClickListener(){
    	
        public void onClick(View v) {
        	
			if (isOnline()) {
				if (User.currentUserEmail != null) {
					saveEntry(0,"");
					Intent notifications = new Intent(AddEncouragement.this, Notifications.class).putExtra("parent", intendedDestination);
					startActivity(notifications);
					finish();
				} else {
					CustomDialogCreateAccountClass cdd = new CustomDialogCreateAccountClass(AddEncouragement.this, "Notifications");
					cdd.show();
					cdd.setMessageText("To see your notifications, please sign in or create a free Faith Journal account.");   
				}
        	} else {
	        	EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
	        	CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
        		cdd.show();
        		cdd.setMessageText("A draft has been saved. The app will now exit.");                   
        		cdd.okButton.setOnClickListener(cddButton);
        	}
        }
    };
    
    /**
     * Unlike the other tabs, the list view needs no sign-in: online it always discards the draft
     * and opens MainActivity.
     */
    View.OnClickListener homeButton = new OnClickListener(){
    	
        public void onClick(View v) {

			if (isOnline()) {
				saveEntry(0,"");
				Intent mainActivity = new Intent(AddEncouragement.this, MainActivity.class).putExtra("parent", intendedDestination);
				startActivity(mainActivity);
				finish();
        	} else {
	        	EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
	        	CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
        		cdd.show();
        		cdd.setMessageText("A draft has been saved. The app will now exit.");                   
        		cdd.okButton.setOnClickListener(cddButton);
        	}
        }
    };
	
	/**
	 * Publishes only when online. Every awaited DynamoDB future is read with get(), so this
	 * handler waits on the UI thread for each one, and the screen is left only after a read-back
	 * finds the notification.
	 */
	View.OnClickListener publishButton = new OnClickListener(){
    	
        public void onClick(View v) {
			
			
			if (isOnline()) {
		
				EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
		
				
				try {
					Map<String, AttributeValue> newEncouragementMap = new HashMap<String, AttributeValue>();
					Date timeStampForEncouragement = new Date();
					// The current time is the encouragement's range key and the notification's
					// timestamp, which ties the duplicate check, both puts and the read-back to
					// the same millisecond.
					long encouragementtimestamp = timeStampForEncouragement.getTime();
					// Integer division gives whole days since the epoch, the JournalEntries hash
					// key: 172800000 ms / 86400000 = 2, and any time later that same day also
					// gives 2.
					long journalTimeStampDate = journalTimeStampTime/DateUtils.DAY_IN_MILLIS;
					newEncouragementMap.put("journaltimestamp", new AttributeValue().withN(""+journalTimeStampTime));
					newEncouragementMap.put("encouragementtimestamp", new AttributeValue().withN(""+encouragementtimestamp));
					newEncouragementMap.put("author", new AttributeValue().withS(User.currentUserEmail));
					newEncouragementMap.put("authorName", new AttributeValue().withS(User.currentUserName));
					newEncouragementMap.put("entry", new AttributeValue().withS(encouragementEntry));
	        		
					Map<String,AttributeValue> key = new HashMap<String,AttributeValue>(); 
					key.put("journaltimestamp", new AttributeValue().withN(""+journalTimeStampTime));
					key.put("encouragementtimestamp", new AttributeValue().withN(""+encouragementtimestamp));	        		
	        		
					Map<String, AttributeValue> newNotificationMap = new HashMap<String, AttributeValue>();
					newNotificationMap.put("username", new AttributeValue().withS(journalAuthor));
					newNotificationMap.put("journaltimestamp", new AttributeValue().withN(""+journalTimeStampTime));
					newNotificationMap.put("timestamp", new AttributeValue().withN(""+encouragementtimestamp));
					newNotificationMap.put("author", new AttributeValue().withS(User.currentUserEmail));
					// Texts over 100 characters are cut before the last space within the first 99
					// characters and given an ellipsis; a 150-character text whose last space
					// there is at index 90 keeps 90 characters. With no space after index 0 in
					// that span it is cut hard at 99. Shorter texts are quoted whole.
					if (encouragementEntry.length() > 100) {
						if (encouragementEntry.substring(0,99).indexOf(" ")>0) {
							newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName + " left you some encouragement: "
									+ "\"" + encouragementEntry.substring(0,encouragementEntry.substring(0,99).lastIndexOf(" ")) + "...\""));
						} else {
							newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName + " left you some encouragement: "
									+ "\"" + encouragementEntry.substring(0,99) + "...\""));
						}
					} else {
						newNotificationMap.put("entry", new AttributeValue().withS(User.currentUserName + " left you some encouragement: "
								+ "\"" + encouragementEntry + "\""));
					}
					
					Map<String, AttributeValue> notificationKey = new HashMap<String, AttributeValue>();
					notificationKey.put("username", new AttributeValue().withS(journalAuthor));
					notificationKey.put("timestamp", new AttributeValue().withN(""+encouragementtimestamp));
				
					// Looks for an existing notification for this author at this exact
					// millisecond; if one exists nothing is written and the screen stays open with
					// no message.
					GetItemRequest getItemRequest = new GetItemRequest().withTableName("Notifications").withKey(notificationKey)
		        			.withAttributesToGet(Arrays.asList("username", "timestamp", "entry"));
					Future<GetItemResult> futureResult = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
					GetItemResult realtimeResult = futureResult.get();
					if (realtimeResult.getItem() == null){

						PutItemRequest newEncouragementRequest = new PutItemRequest().withTableName("Encouragements").withItem(newEncouragementMap);
						PutItemRequest newNotificationsRequest = new PutItemRequest().withTableName("Notifications").withItem(newNotificationMap);
						// The encouragement put and the count update are not waited on; only the
						// notification put is awaited below.
						MainActivity.clientManager.ddb().putItemAsync(newEncouragementRequest);
		
			        	Map<String, AttributeValueUpdate> newJournalUpdateMap = new HashMap<String, AttributeValueUpdate>();
			        	Map<String,AttributeValue> newJournalUpdateMapKey = new HashMap<String,AttributeValue>();
		        		newJournalUpdateMapKey.put("timestampdate", new AttributeValue().withN(""+journalTimeStampDate));
		        		newJournalUpdateMapKey.put("timestamptime", new AttributeValue().withN(""+journalTimeStampTime));
		        		// The static count is raised before the write and sent as the new absolute
		        		// value, so repeated publishes in this process keep counting up from it.
		        		numberOfEncouragements++;
		        		newJournalUpdateMap.put("numberOfEncouragements", new AttributeValueUpdate().withValue(new AttributeValue().withN(""+numberOfEncouragements)));
		        		UpdateItemRequest newJournalUpdateRequest = new UpdateItemRequest().withTableName("JournalEntries")
		        				.withKey(newJournalUpdateMapKey).withAttributeUpdates(newJournalUpdateMap);
		        		
						MainActivity.clientManager.ddb().updateItemAsync(newJournalUpdateRequest);
						final Future<PutItemResult> futureNotificationResult = MainActivity.clientManager.ddb().putItemAsync(newNotificationsRequest);
	        			
	        			
						// Pushes run on a background task that the code below does not wait for;
						// any SNS failure is swallowed and does not affect navigation.
						if(journalAuthorSnsArnEndpoint != null){
							// Push a notification to each of the journal author's devices
							new AsyncTask<Void, Void, Void>() {
					            protected Void doInBackground(Void... params) {
									try {
										AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
										AmazonSNSClient sns = new AmazonSNSClient(credentials);
										for (String journalAuthorSnsArnEndpointString : journalAuthorSnsArnEndpoint) {
		
											HashMap<String, String> platformApplicationAttributes = new HashMap<String, String>();
											// Each endpoint is re-enabled before the message is
											// published to it.
											platformApplicationAttributes.put("Enabled", "true");
											
											SetEndpointAttributesRequest request = new SetEndpointAttributesRequest().withEndpointArn(journalAuthorSnsArnEndpointString)
																			.withAttributes(platformApplicationAttributes);
											sns.setEndpointAttributes(request);
					            			
											PublishRequest publishRequest = new PublishRequest();
											// Only the first word of the sender's name is used:
											// "First Last" gives "First sent you an
											// encouragement!", and a name with no space is used
											// whole.
											int firstSpaceIndex = User.currentUserName.indexOf(" ");
											if (firstSpaceIndex<0) {
												firstSpaceIndex = User.currentUserName.length();
											}
											publishRequest.setMessage(User.currentUserName.substring(0,firstSpaceIndex)+" sent you an encouragement!");
											publishRequest.setTargetArn(journalAuthorSnsArnEndpointString);
										
											sns.publish(publishRequest);
											
										}
									} catch (Exception e) {
									}
								return null;
					            }
							}.execute();
						}
	        			// Waits for the notification put, then reads the same key back; only a
	        			// found item counts as success, which discards the draft, sets
	        			// DetailView.returning and returns there.
	        			futureNotificationResult.get();
	        			GetItemResult checkIfThisWorkedResult = MainActivity.clientManager.ddb().getItemAsync(getItemRequest).get();
	        			if (checkIfThisWorkedResult.getItem() != null){
	        				saveEntry(0, "");
	        				DetailView.returning = true;
	        				Intent returnToDetailView = new Intent(AddEncouragement.this, DetailView.class).putExtra("parent", intendedDestination);
							startActivity(returnToDetailView);
							finish();
	        			}
					}
				} catch (AmazonServiceException ase) {
					Date timeStampForEncouragement = new Date();
					long encouragementtimestamp = timeStampForEncouragement.getTime();
					entry.setError((ase.getCause() + ase.getMessage() + ase.getErrorCode() + encouragementtimestamp + journalAuthor + journalTimeStampTime));
				} catch (Exception e) {
					Date timeStampForEncouragement = new Date();
					long encouragementtimestamp = timeStampForEncouragement.getTime();
					entry.setError((e.getCause() + e.getMessage() + encouragementtimestamp + journalAuthor + journalTimeStampTime));
					e.printStackTrace();
				}
			} else {
        		EditText entry = (EditText) findViewById(R.id.encouragementEntry);
				String encouragementEntry = entry.getText().toString();
				saveEntry(journalTimeStampTime, encouragementEntry);
        		CustomDialogClass cdd = new CustomDialogClass(AddEncouragement.this);
        		cdd.show();
        		cdd.setMessageText("A draft has been saved. You will need to publish when your Internet connection returns. The app will now exit.");                   
        		cdd.okButton.setOnClickListener(cddButton);
        	}
		}
	};
	
	/**
	 * True only when an active network exists and reports connected; a null network counts as
	 * offline.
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
	 * Maps the stored parent name to its activity, starts it with no extras and finishes; any
	 * unknown name falls back to MainActivity.
	 */
	private void decideDestinationAndExecute() {
		if (intendedDestination.equals("MainActivity")) {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("MyCommunity")) {
			Intent mainActivity = new Intent(this, MyCommunity.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("MyJournal")) {
			Intent mainActivity = new Intent(this, MyJournal.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("Notifications")) {
			Intent mainActivity = new Intent(this, Notifications.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("MyFollowers")) {
			Intent mainActivity = new Intent(this, MyFollowers.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("PeopleIFollow")) {
			Intent mainActivity = new Intent(this, PeopleIFollow.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("GenericUser")) {
			Intent mainActivity = new Intent(this, GenericUser.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("DetailView")) {
			Intent mainActivity = new Intent(this, DetailView.class);
			startActivity(mainActivity);
			finish();
		} else if (intendedDestination.equals("SearchByTag")) {
			Intent mainActivity = new Intent(this, SearchByTag.class);
			startActivity(mainActivity);
			finish();
		} else {
			Intent mainActivity = new Intent(this, MainActivity.class);
			startActivity(mainActivity);
			finish();
		}
	}
	
	/**
	 * One link in a self-rescheduling auto-save loop: onPreExecute samples the text on the UI
	 * thread, doInBackground either saves or waits 500 ms, and onPostExecute updates the auto-save
	 * message and starts the next link. With nothing to save, the loop polls about twice a second.
	 */
	class ScrollTimer extends AsyncTask <Integer, Integer, Integer> {
		
		public boolean activityEnding;
		/**
		 * Decided in onPreExecute and read by the later steps of the same task;
		 * autoSaveJournalEntry holds the text captured at that moment, so the background thread
		 * never touches the view.
		 */
		boolean save = false;
		String autoSaveJournalEntry = "";
		
        protected void onPreExecute() {
    		
        	if ( !activityEnding ) {
        	
        		EditText journalEntry = (EditText) findViewById(R.id.encouragementEntry);
		        autoSaveJournalEntry = journalEntry.getText().toString();
		        
		        // Saves only when the text has grown by more than 10 characters since the last
		        // save: going from 20 to 31 saves and moves the mark to 31, going from 20 to 25
		        // does not. Any other change of length, including deletion, hides the auto-save
		        // message without moving the mark.
		        if (journalEntry.getText().toString().length() > previousNumberOfCharacters + 10) {
		        	previousNumberOfCharacters = journalEntry.getText().toString().length();
		        	save = true;
		        } else if (journalEntry.getText().toString().length() != previousNumberOfCharacters) {
		        	TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
		    		autoSaveText.setVisibility(TextView.GONE);
		        }
        	}
        }

        protected Integer doInBackground(Integer... arg0) {
        	
        	// canceling is checked again here because a discard may have happened after
        	// onPreExecute; a save skips the 500 ms wait.
        	if ( save && !canceling ) {
		        saveEntry(journalTimeStampTime, autoSaveJournalEntry);
        	} else {
        		try {
        			Thread.sleep(500);
        		} catch (Exception e) {
        		}
        	}
        	
            return arg0[0];
        }

        protected void onPostExecute(Integer result) {
        	
        	// Shows the auto-save message only after this link saved; it stays until a later
        	// length change hides it.
        	if (save) {
        		TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
        		autoSaveText.setVisibility(TextView.VISIBLE);
        	}
        	
        	// The no-internet dialog appears at most once, and only while the activity is not
        	// ending; failures to show it are ignored.
        	if (!isOnline() && !offlineDecisionMade && !activityEnding) {
        		try {
        			CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(AddEncouragement.this);
        			if (!activityEnding) {
        				cdd.show();
        				offlineDecisionMade = true;
        			}
        		} catch (Exception e) {
        		}
        	}
        	// Rescheduling replaces nextScrollTimer so finish and onDestroy always cancel the live
        	// link; once activityEnding is set the chain stops here.
        	if ( !activityEnding ) {
        		nextScrollTimer = new ScrollTimer();
        		if (!Utilities.isVersionBelowHoneyComb()) {
        			nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        		} else {
        			nextScrollTimer.execute(0);
        		}
        	}
        }
    }
}
