/*
 * Edits one existing journal entry: onCreate loads it from the DynamoDB table JournalEntries,
 * shows its text and tags, and then lets a local draft for the same timestamp replace those
 * fields. A chain of ScrollTimer tasks keeps sampling the fields and writes a draft to the private
 * file SavedEditJournal when they grow enough. Publishing first removes the old tag index rows,
 * then raises tag popularity and writes index rows for the new tags, and then updates the entry,
 * its author row and its stage-of-life row. A newly picked image is uploaded to S3. The static
 * timestamptime must hold the entry's key before the activity is created, because every read,
 * write and draft check is keyed by it; while offline, navigation saves a draft and the dialog's
 * OK leaves the screen.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.services.dynamodbv2.model.AttributeAction;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class EditJournalEntry extends Activity {

	public static int indexForJournalTimeStampTime;
	/**
	 * Entry key in milliseconds since the epoch, since it is divided by DateUtils.DAY_IN_MILLIS to
	 * get the day key. It is static, so it outlives this instance and is shared by every place in
	 * this class that builds a key.
	 */
	public static long timestamptime;
	/**
	 * Static, so text typed in one instance can be put back in the next: onCreate copies it into
	 * the tags field when it is longer than one character. Publishing clears it.
	 */
	private static String selectedTags = "";
	/**
	 * Static copy of the entry text with the same lifetime as selectedTags; onCreate preloads it,
	 * and retrieveEntry and readSavedEntry can then overwrite it.
	 */
	private static String journalEntry = "";
	public static String timeStampTimeString = "";
	Typeface karla;
	/**
	 * Always points at the most recent autosave tick, because each onPostExecute replaces it; this
	 * is why finish() and onDestroy() can stop the chain through this one field.
	 */
	ScrollTimer nextScrollTimer;
	Typeface quickSand;
	Typeface quickSandBold;
	private Activity thisActivity;
	private String intendedDestination = "";
	/**
	 * Keeps this value until retrieveEntry, a matching draft or a picked image replaces it.
	 * Publishing writes whatever it holds into every table and uploads it only when it differs
	 * from oldFilePath.
	 */
	private String filePath = "defaultToTag";
	/**
	 * Snapshot of the loaded filePath; publishing compares it with filePath to decide whether a
	 * new image must be uploaded.
	 */
	private String oldFilePath = "";
	/**
	 * Stage of life as loaded, not the user's current one; the keys of the stage-of-life rows to
	 * be deleted are built from it.
	 */
	private String oldStageOfLife = "";
	/**
	 * Tags exactly as stored, including the placeholder "none" when the entry had no tags;
	 * publishing and delete() pass them to batchDeleteItems.
	 */
	private ArrayList<String> oldTags = new ArrayList<String>();
	/**
	 * Together with the next five fields, copied from the loaded item and written back unchanged
	 * into the new stage-of-life row, so an edit keeps the entry's encouragements, prayers,
	 * privacy flag and ebenezerStone value.
	 */
	private ArrayList<String> encouragements = new ArrayList<String>();
	private ArrayList<String> prayers = new ArrayList<String>();
	private String numberOfEncouragements = ""; 
	private String numberOfPrayers = ""; 
	private String isPrivate = ""; 
	private String ebenezerStone = "";
	/**
	 * Entry and tag lengths at the last save or load; ScrollTimer saves only after the fields grow
	 * more than 10 characters past these.
	 */
	private int previousNumberOfCharacters = 0;
	private int previousNumberOfTags = 0;
	/**
	 * Set once saveEntry is called with timestamp 0 and never reset. After that, saveEntry writes
	 * nothing for a real timestamp and ticks skip their save, so a tick already running cannot
	 * write the draft back after navigation cleared it.
	 */
	private boolean canceling = false;

	/**
	 * Stores the key of the entry the next EditJournalEntry will load; the int argument widens to
	 * the long field.
	 */
	public static void setTimeStampTime(int timestamp) {
		
		timestamptime = timestamp;
	}

	/**
	 * Sends one analytics screen view each time the screen becomes visible, so returning to it
	 * counts again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Get tracker.
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName("Edit Journal Entry");
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The order matters: the autosave chain and the login start first, the views and listeners are
	 * set up next, and then retrieveEntry fills the fields from the server before readSavedEntry
	 * lets a matching local draft replace them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Passed on as the "parent" extra of every screen this one opens. It stays "" when
			// there are no extras, and Bundle.getString gives null when extras exist without that
			// key.
			intendedDestination = extras.getString("parent");
		}
		setContentView(R.layout.edit_journal_entry);
		karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(getAssets(),"fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(getAssets(),"fonts/quicksand_bold.ttf");
		
		// This timer class periodically auto-saves the entry as a draft
		nextScrollTimer = new ScrollTimer();
		// From Honeycomb on, plain execute() runs tasks one after another on a shared serial
		// executor, so the pool executor is used to keep the looping tick from holding up other
		// AsyncTasks in the app.
		if(!Utilities.isVersionBelowHoneyComb()){
		    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		} else{
			nextScrollTimer.execute(0);
		}  
		// Restores the session before any DynamoDB call below, since the keys and the author rows
		// use User.currentUserEmail.
		if (!User.userIsLoggedIn) {
		    Utilities.persistentLogIn(this);
		}
		thisActivity = this;
		
		TextView publish = (TextView) findViewById(R.id.publish);
		// The shared layout's publish button is relabelled UPDATE and wired to publishButton,
		// which updates the existing rows instead of creating new ones.
		publish.setText("UPDATE");
		publish.setTypeface(quickSandBold);
		publish.setOnClickListener(publishButton);
		TextView screenTitle = (TextView) findViewById(R.id.screenTitle);
		screenTitle.setText("edit journal");
		screenTitle.setTypeface(quickSand);
		ImageView backToCommunity = (ImageView) findViewById(R.id.backArrow);
		backToCommunity.setOnClickListener(backToCommunityButton);
		ImageView camera = (ImageView) findViewById(R.id.uploadImage);
		camera.setOnClickListener(cameraButton);
		ImageView deleteIcon = (ImageView) findViewById(R.id.deleteDraft);
		deleteIcon.setOnClickListener(deleteButton);
		EditText entry = (EditText) findViewById(R.id.journalEntry);
		entry.setTypeface(karla);
		TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
		autoSaveText.setTypeface(karla);
		autoSaveText.setVisibility(View.GONE);
		MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags); 
		tagIDs.setTypeface(karla);
		//Create autocompleter for the tags
		String[] stringArray = new String[] {"addiction","boundaries","depression", "divorce","family","forgive","friends","grace","grateful","grief","health","infidelity","intimacy","loneliness","love","money","parenting","pregnancy","relationships","school"};
		ArrayAdapter<String> aaStr = new ArrayAdapter<String>(this,R.layout.dropdown_for_autocomplete_suggestions,stringArray);
		tagIDs.setAdapter(aaStr);
		// CommaTokenizer completes one token at a time and adds ", " after a picked suggestion,
		// which matches the comma splitting in publishButton.
		tagIDs.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		tagIDs.setDropDownBackgroundResource(R.drawable.corners_blue);
		// Preloads text left in the static fields by an earlier instance; retrieveEntry below
		// overwrites it when the item is found.
		if (journalEntry.length() > 1){
			entry.setText(journalEntry);
		}
		if(selectedTags.length() > 1){
			tagIDs.setText(selectedTags);
		}
		ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		myCommunity.setOnClickListener(myCommunityButton);
		ImageView listView = (ImageView) findViewById(R.id.menuListView);
		listView.setOnClickListener(homeButton);
		ImageView notifications = (ImageView) findViewById(R.id.menuNotifications);
		notifications.setOnClickListener(notificationsButton);
		ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		// Marks My Journal as the active menu item and adds a red line pinned to the bottom of its
		// layout.
		myJournal.setImageResource(R.drawable.menu_journal_active);
		RelativeLayout menuMyJournalLayout = (RelativeLayout) findViewById(R.id.menuJournalLayout);
		ImageView redLine = new ImageView(this);
		redLine.setImageResource(R.drawable.menu_red_line);
		RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);	
		menuMyJournalLayout.addView(redLine, redLineParams);
		Utilities.showSoftKeyboard(this);
		retrieveEntry();
		readSavedEntry();
		Utilities.showSoftKeyboard(this);
		
	}
	/**
	 * Hides the keyboard and stops the autosave chain before the activity ends. cancel(true)
	 * interrupts a tick sleeping in doInBackground, and the flag stops onPostExecute from starting
	 * another one.
	 */
	@Override
	public void finish(){
		
		Utilities.hideSoftKeyboard(this);
		if(nextScrollTimer!=null){
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.finish();
		
	}
	@Override
	protected void onDestroy(){
		// Stops the chain as finish() does, also when the screen is destroyed without finish().
		if(nextScrollTimer!=null){
			nextScrollTimer.activityEnding = true;
			nextScrollTimer.cancel(true);
		}
		super.onDestroy();
	}
	@Override
	public void onPause() {
		// Persists the user's preferences whenever the screen leaves the foreground, including on
		// the way to finish().
		Utilities.updatePreferences(this);
		super.onPause();
	}
	/**
	 * Reads the entry's main row and copies its fields into the views and into the old-value
	 * fields that publishing and delete rely on. When no item exists, the fields keep their
	 * defaults and nothing is shown.
	 */
	private void retrieveEntry(){
		try { 
			Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
			// JournalEntries is keyed by day number and timestamp. For example, 1400000000000 /
			// 86400000 gives day 16203, and integer division drops the rest.
			long timestampdate = timestamptime/DateUtils.DAY_IN_MILLIS;
			key.put("timestampdate", new AttributeValue().withN("" + timestampdate));
			key.put("timestamptime", new AttributeValue().withN("" + timestamptime));
			GetItemRequest getItemRequest = new GetItemRequest()
	           .withTableName("JournalEntries")
	           .withKey(key)
	           .withAttributesToGet(Arrays.asList("timestampdate","timestamptime","tagIDs","entry","encouragements","prayers","numberOfEncouragements","numberOfPrayers","private","ebenezerStone","filePath","stageOfLife"));
			
			// get() waits for the request, so onCreate does not continue until DynamoDB answers or
			// fails. A failed request shows its message, and OK leaves the screen, since publish
			// and delete need the loaded fields.
			Future<GetItemResult> result = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);	
			GetItemResult realtimeResult = result.get();
			if(realtimeResult.getItem() != null){ 
				EditText entry = (EditText) findViewById(R.id.journalEntry);   
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);
				//Fill in EditText field based on previous entry attributes.
				entry.setText(realtimeResult.getItem().get("entry").getS()); 
				// Rebuilds the tags as one space-separated string and leaves out the "none"
				// placeholder. For example, the set {grief, none, love} becomes " grief love" and
				// then, after the leading space is cut, "grief love", in the order DynamoDB
				// returns the set.
				String reassembledTags = "";
				for(String tag : realtimeResult.getItem().get("tagIDs").getSS()){
					// Every stored tag, "none" included, is kept in oldTags so that
					// batchDeleteItems later decrements and unlinks exactly what was written.
					oldTags.add(tag);
					if(!tag.equals("none")){
						reassembledTags = reassembledTags + ' ' + tag;
					}
				}
				if(reassembledTags.length()>0){
					reassembledTags = reassembledTags.substring(1);
				}
				tagIDs.setText(reassembledTags);
				// Baselines for the autosave check, taken from the loaded text, so the first tick
				// does not save an unchanged entry.
				previousNumberOfTags = reassembledTags.length();
				previousNumberOfCharacters = realtimeResult.getItem().get("entry").getS().length();
				filePath = realtimeResult.getItem().get("filePath").getS();
				oldFilePath = filePath;
				oldStageOfLife = realtimeResult.getItem().get("stageOfLife").getS();
				for(String tag : realtimeResult.getItem().get("encouragements").getSS()){
					encouragements.add(tag);
				}
				for(String tag : realtimeResult.getItem().get("prayers").getSS()){
					prayers.add(tag);
				}
				// Counts stay as the numeric strings DynamoDB returned, ready to be written back
				// with withN.
				numberOfEncouragements = realtimeResult.getItem().get("numberOfEncouragements").getN();
				numberOfPrayers = realtimeResult.getItem().get("numberOfPrayers").getN();
				isPrivate = realtimeResult.getItem().get("private").getS();
				ebenezerStone = realtimeResult.getItem().get("ebenezerStone").getS();
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		catch(ExecutionException e){
			e.printStackTrace();
			CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
			cdd.show();
			cdd.setMessageText(e.getMessage());
			cdd.okButton.setOnClickListener(cddButton);
		}
	}
	/**
	 * Writes the draft as one string, "TimeStampTime<ts>Entry:<entry>Tags:<tags>FilePath:<path>",
	 * and MODE_PRIVATE replaces the earlier file. For example, (1400000000000, "hi", "love", "p")
	 * gives "TimeStampTime1400000000000Entry:hiTags:loveFilePath:p". It is also called from the
	 * background thread of ScrollTimer.
	 */
	private void saveEntry(long timestamp, String entry, String tags, String filePath){
		// Timestamp 0 clears the draft: it writes a record whose timestamp no real entry matches,
		// so readSavedEntry ignores it, and it sets canceling.
		if(timestamp == 0){
			canceling = true;
			try {
				FileOutputStream outputStream = openFileOutput("SavedEditJournal", Context.MODE_PRIVATE);
				outputStream.write(("TimeStampTime"  + timestamp + "Entry:" + entry+ "Tags:" + tags + "FilePath:" + filePath).getBytes());
				outputStream.close();
			}
			catch(Exception ioe) {
				ioe.printStackTrace();
			}
		}
		// Skipped for the clearing call, because canceling was just set, and for every call made
		// after a clear.
		if(!canceling){
			try {
				FileOutputStream outputStream = openFileOutput("SavedEditJournal", Context.MODE_PRIVATE);
				outputStream.write(("TimeStampTime"  + timestamp + "Entry:" + entry+ "Tags:" + tags + "FilePath:" + filePath).getBytes());
				outputStream.close();
			}
			catch(Exception ioe) {
				ioe.printStackTrace();
			}
		}
	} 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Uses the menu resource of the add-entry screen; onCreateOptionsMenu returns true, so the
	    // menu is shown.
	    getMenuInflater().inflate(R.menu.add_new_journal_entry, menu);
	    return true;
	}
	@Override
	public void onBackPressed()
	{
		// Online, the screen goes back to My Journal without clearing the draft, unlike the
		// bottom-menu buttons, so a later edit of the same entry can still pick it up.
		if(isOnline()){
			//Return to My Journal.
			Intent returnToMyJournal = new Intent(EditJournalEntry.this,MyJournal.class).putExtra("parent", intendedDestination);
			startActivity(returnToMyJournal);
			finish();
		}else{
			//Save a draft
			EditText entry = (EditText) findViewById(R.id.journalEntry);
			MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

			String autoSaveJournalEntry = entry.getText().toString();
			String autoSaveSelectedTags = tagIDs.getText().toString();
			
			// Offline, the current text is kept as a draft; the screen closes only when the
			// dialog's OK calls finish().
			saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
			CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
			cdd.show();
			cdd.setMessageText("A draft has been saved. The app will now exit.");
			cdd.okButton.setOnClickListener(cddButton);
		}
	}
	View.OnClickListener cameraButton =new View.OnClickListener() 
	{ 
	     @Override 
	     public void onClick(View view) 
	     { 
	    	 	// Asks any app that can supply an image; the result arrives in onActivityResult
	    	 	// under request code 1.
	    	 	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	            intent.setType("image/*");
	            startActivityForResult(intent, 1); 
	     } 
	};  
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
   
		// The request code is not checked, so any successful result is treated as an image pick; a
		// cancelled pick changes nothing.
		if(resultCode == RESULT_OK){ 
            Uri uri = imageReturnedIntent.getData();
            InputStream in =null;
            //decode image to a smaller version to save memory in application
            BitmapFactory.Options options = new BitmapFactory.Options();
            try {
				in = getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			}
            // First pass: decodes only the size, so an oversized picture never takes up full
            // memory. The stream it reads is then used up, so it is opened again further down.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            final int bitmapHeight = options.outHeight;
            final int bitmapWidth = options.outWidth;
            // Picks a power-of-two downscale from the larger side. For example, a 3000x2000 image
            // fails the 4000 test but passes the 2000 test, so inSampleSize is 4 and it decodes to
            // about 750x500. Images of 1000 pixels or less on both sides decode at full size.
            if(bitmapWidth>4000 || bitmapHeight> 4000){
            	options.inJustDecodeBounds = false;
                options.inSampleSize = 8;
            }
            else if(bitmapWidth>2000 || bitmapHeight> 2000){
            	options.inJustDecodeBounds = false;
                options.inSampleSize = 4;
            }else if(bitmapWidth>1000 || bitmapHeight> 1000){
            	options.inJustDecodeBounds = false;
                options.inSampleSize = 2;
            }else{
            	options.inJustDecodeBounds = false;
            }
            
            try {
				in = getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
            Bitmap bitmap = BitmapFactory.decodeStream(in,null,options);
            // An image that cannot be opened or decoded leaves filePath unchanged, as a cancelled pick.
            if(bitmap == null) return;
            ExifInterface exif = null;
			try {
				// ExifInterface needs a file path, so getPath turns the content Uri into one. If
				// that fails, exif stays null and the image is treated as upright.
				exif = new ExifInterface(getPath(uri));
			} catch (Exception e) {
				e.printStackTrace();
			}
            int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            }
            // Takes a 561x413 crop around the centre, clamped to the bitmap. For example, a
            // 750x500 bitmap gives a start of (375-281, 250-207) = (94, 43); a 400x300 bitmap
            // gives start (0, 0) and a crop of 400x300.
            int startXCoordinate = bitmap.getWidth()/2-281;
            int startYCoordinate = bitmap.getHeight()/2-207;
            int width = 561;
            int height = 413;
            if(startXCoordinate<0) startXCoordinate=0;
            if(startYCoordinate<0) startYCoordinate=0;
            if(width>bitmap.getWidth()) width=bitmap.getWidth();
            if(height>bitmap.getHeight()) height=bitmap.getHeight();
             
            // The crop box is measured on the unrotated bitmap, and the matrix then rotates the
            // cropped part, so a 90 or 270 degree photo yields a 413x561 result.
            bitmap = Bitmap.createBitmap(bitmap, startXCoordinate, startYCoordinate, width, height, matrix, true);
            // The same cache file name is used on every pick, so a new pick overwrites the earlier
            // one.
            File file = new File(getCacheDir(), "photo2.jpg");
            try {
				file.createNewFile();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// WEBP at quality 35 is used from Ice Cream Sandwich on; older versions get JPEG
				// at quality 27.
				if(!Utilities.isVersionBelowIceCreamSandwich()){
					bitmap.compress(Bitmap.CompressFormat.WEBP, 35, bos);
				}else{
					bitmap.compress(Bitmap.CompressFormat.JPEG, 27, bos);
				}
				byte[] bitmapdata = bos.toByteArray();

				//write the bytes in file
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
            // The new path differs from oldFilePath, so publishing will upload this file to S3
            // under the entry's timestamp.
            filePath = file.getAbsolutePath();
        }
        
    } 
	/**
	 * Finds the file path behind a content Uri through the MediaStore DATA column. When the query
	 * gives no cursor it falls back to the Uri's own path, and a null Uri gives null.
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (uri != null) {
		    String[] projection = { MediaStore.Images.Media.DATA };
		    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		    if (cursor != null) {
		        int column_index = cursor
		            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        cursor.moveToFirst();
		        path = cursor.getString(column_index);
		    } else {
		        path = uri.getPath();
		    }
		}
		return path;
	}
	
	/**
	 * Runs in three steps, each awaited on the calling thread. It dedupes the tags, keeping the
	 * first order seen, and reads their Tags rows. It then writes each tag back with its
	 * popularity raised by one, a new tag getting popularity 1 and filePath "default". Last, it
	 * writes an index row per tag carrying the entry text and key, with encouragements, prayers
	 * and counts reset and private "false".
	 */
	private void batchProcessItems(ArrayList<String> tagArray, long timestamptime) {
        try {
        	EditText entry = (EditText) findViewById(R.id.journalEntry);   

			// Refreshes the static text from the field, since the index rows below carry the entry
			// text.
			journalEntry = entry.getText().toString();
			String table1Name = "Tags";
			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
			List<Map<String,AttributeValue>> tableKeys = new ArrayList<Map<String,AttributeValue>>();
			Set<String> tagLinkedHashSet = new LinkedHashSet<String>();
			for(String tag : tagArray){
				tagLinkedHashSet.add(tag);
			}
			ArrayList<String> tagHashSet = new ArrayList<String>();
			ArrayList<String> tagImageSet = new ArrayList<String>();
			ArrayList<String> tagPopularity = new ArrayList<String>();
			
			for(String tag : tagLinkedHashSet){
				tagHashSet.add(tag);
			}
			for(String tagName : tagHashSet){
					tableKeys.add(new HashMap<String, AttributeValue>());
					tableKeys.get(tableKeys.size()-1).put("tagName", new AttributeValue().withS(tagName));
			}
			requestItems.put(table1Name,new KeysAndAttributes().withKeys(tableKeys));
			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest(); 
			BatchGetItemResult result;
			// BatchGetItem may leave some keys unread; the loop asks again with just those keys
			// until none are left.
			do{
			    System.out.println("Making the request.");
	                batchGetItemRequest.withRequestItems(requestItems);
	                Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
	    			result = futureResult.get();
	    			List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
					if(table1Results!=null){
						ArrayList<String> tagNamesFound = new ArrayList<String>();
						for(Map<String, AttributeValue> row : table1Results)
							tagNamesFound.add(row.get("tagName").getS());
		    			for(int i = 0; i<tagHashSet.size(); i++){
		    				if(tagNamesFound.contains(tagHashSet.get(i))){
		    					tagImageSet.add(table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("filePath").getS());
		    					String popularityInStringFormat = table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("popularity").getN();
		    					long popularityInLongFormat = 0;
		    					// Turns the numeric string into a long digit by digit. For
		    					// example, "41" gives 4*10 + 1*1 = 41, and the +1 below makes
		    					// "42".
		    					for(int j = 0; j <popularityInStringFormat.length(); j++){
		    						long digitInLong = (long) (popularityInStringFormat.charAt(j)-'0');
		    						digitInLong = digitInLong * (long) Math.pow(10, popularityInStringFormat.length()-1-j);
		    						popularityInLongFormat = popularityInLongFormat + digitInLong;
		    					}
		    					popularityInLongFormat = popularityInLongFormat + 1;
		    					tagPopularity.add(""+popularityInLongFormat);
		    				}else{
		    					// A tag with no Tags row is created here with the placeholder
		    					// image "default" and popularity 1.
		    					tagImageSet.add("default");
		    					tagPopularity.add("1");
		    				}
		    			}
					}
	                for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()){
	                    System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
	                }
	                requestItems = result.getUnprocessedKeys();
	            } while (result.getUnprocessedKeys().size() > 0);
	            try {
	                Map<String, List<WriteRequest>> requestItemsForBatchWrite = new HashMap<String, List<WriteRequest>>();
	                ArrayList<Map<String, AttributeValue>> forumItem = new ArrayList<Map<String, AttributeValue>>();
	    			List<WriteRequest> forumList = new ArrayList<WriteRequest>();
	    			// tagHashSet, tagImageSet and tagPopularity are filled in step, so index i
	    			// refers to the same tag in all three lists.
	    			for(int i =0; i <tagHashSet.size(); i++){
		    			forumItem.add(new HashMap<String, AttributeValue>());
		    			forumItem.get(forumItem.size()-1).put("tagName", new AttributeValue().withS(tagHashSet.get(i)));
		    			forumItem.get(forumItem.size()-1).put("filePath", new AttributeValue().withS(tagImageSet.get(i)));
		    			forumItem.get(forumItem.size()-1).put("popularity", new AttributeValue().withN(tagPopularity.get(i)));
		    			forumList.add(new WriteRequest().withPutRequest(new PutRequest().withItem(forumItem.get(forumItem.size()-1))));
	    			}
	                requestItemsForBatchWrite.put(table1Name,forumList);
	                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
	                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
	                BatchWriteItemResult realTimeResultForBatchWrite;
	                    // BatchWriteItem may leave some writes unprocessed; the loop sends those
	                    // again until none are left.
	                    do {
	                        System.out.println("Making the request.");

	                        batchWriteItemRequest.withRequestItems(requestItemsForBatchWrite);
	                        Future<BatchWriteItemResult> resultForBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteItemRequest);
	                        realTimeResultForBatchWrite = resultForBatchWrite.get();
	                        for (ConsumedCapacity consumedCapacity : realTimeResultForBatchWrite.getConsumedCapacity()) {
	                            String tableName = consumedCapacity.getTableName();
	                            Double consumedCapacityUnits = consumedCapacity.getCapacityUnits();
	                            System.out.println("Consumed capacity units for table " + tableName + ": " + consumedCapacityUnits);
	                    }
	                    System.out.println("Unprocessed Put and Delete requests: \n"
	                        + realTimeResultForBatchWrite.getUnprocessedItems());
	                        

	                    requestItemsForBatchWrite = realTimeResultForBatchWrite.getUnprocessedItems();
	                } while (realTimeResultForBatchWrite.getUnprocessedItems().size() > 0);
	            Map<String, List<WriteRequest>> requestItemsForJETBatchWrite = new HashMap<String, List<WriteRequest>>();
                ArrayList<Map<String, AttributeValue>> forumItemForJET = new ArrayList<Map<String, AttributeValue>>();
    			List<WriteRequest> forumListForJET = new ArrayList<WriteRequest>();
    			for(int i =0; i <tagHashSet.size(); i++){
	    			forumItemForJET.add(new HashMap<String, AttributeValue>());
	    			// The key joins the current stage of life with the tag, with no separator, so
	    			// a stage "adult" and tag "love" give "adultlove".
	    			forumItemForJET.get(forumItemForJET.size()-1).put("stageAndTag", new AttributeValue().withS(User.currentStageOfLife+tagHashSet.get(i)));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("tag", new AttributeValue().withS(tagHashSet.get(i)));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("username", new AttributeValue().withS(User.currentUserEmail));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("author", new AttributeValue().withS(User.currentUserEmail));
	    			// Every index row carries the full deduped tag set, not only its own tag.
	    			forumItemForJET.get(forumItemForJET.size()-1).put("tagIDs", new AttributeValue().withSS(tagHashSet));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("entry", new AttributeValue().withS(journalEntry));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("encouragements", new AttributeValue().withSS("none"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("prayers", new AttributeValue().withSS("none"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("numberOfEncouragements", new AttributeValue().withN("0"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("numberOfPrayers", new AttributeValue().withN("0"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("ebenezerStone", new AttributeValue().withS("none"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("private", new AttributeValue().withS("false"));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("filePath", new AttributeValue().withS(filePath));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));
	
	    			forumListForJET.add(new WriteRequest().withPutRequest(new PutRequest().withItem(forumItemForJET.get(forumItemForJET.size()-1))));
    			}        
                // The same list of put requests is sent under both table names, so each item
                // written holds both the "tag" and the "stageAndTag" attributes.
                requestItemsForJETBatchWrite.put("FindJournalEntryByTag",forumListForJET);
                requestItemsForJETBatchWrite.put("FindJournalEntryByStageOfLife",forumListForJET);
                BatchWriteItemRequest batchWriteForJETItemRequest = new BatchWriteItemRequest()
                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
                BatchWriteItemResult realTimeResultForJETBatchWrite;
                    do {
                        System.out.println("Making the request.");

                        batchWriteForJETItemRequest.withRequestItems(requestItemsForJETBatchWrite);
                        Future<BatchWriteItemResult> resultForJETBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteForJETItemRequest);
                        realTimeResultForJETBatchWrite = resultForJETBatchWrite.get();
                        for (ConsumedCapacity consumedCapacity : realTimeResultForJETBatchWrite.getConsumedCapacity()) {
                            String tableName = consumedCapacity.getTableName();
                            Double consumedCapacityUnits = consumedCapacity.getCapacityUnits();
                            System.out.println("Consumed capacity units for table " + tableName + ": " + consumedCapacityUnits);
                    }
                    System.out.println("Unprocessed Put and Delete requests: \n"
                        + realTimeResultForJETBatchWrite.getUnprocessedItems());
                        

                    requestItemsForJETBatchWrite = realTimeResultForJETBatchWrite.getUnprocessedItems();
                } while (realTimeResultForJETBatchWrite.getUnprocessedItems().size() > 0);
            } catch (AmazonServiceException ase) {
                System.err.println("Failed to retrieve items: ");
                ase.printStackTrace(System.err);
            }
        } catch (AmazonServiceException e) {
            System.err.println("Failed to retrieve items.");
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch(ExecutionException e){
			e.printStackTrace();
		}
	}

	/**
	 * The reverse of batchProcessItems. It reads the Tags rows of the old tags and writes each one
	 * back with popularity lowered by one, a missing tag being written with "default" and 0. It
	 * then deletes this entry's rows from both index tables.
	 */
	private void batchDeleteItems(ArrayList<String> tagArray, long timestamptime) {
        try {
			String table1Name = "Tags";
			Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();
			List<Map<String,AttributeValue>> tableKeys = new ArrayList<Map<String,AttributeValue>>();
			Set<String> tagLinkedHashSet = new LinkedHashSet<String>();
			for(String tag : tagArray){
				tagLinkedHashSet.add(tag);
			}
			ArrayList<String> tagHashSet = new ArrayList<String>();
			ArrayList<String> tagImageSet = new ArrayList<String>();
			ArrayList<String> tagPopularity = new ArrayList<String>();
			
			for(String tag : tagLinkedHashSet){
				tagHashSet.add(tag);
			}
			for(String tagName : tagHashSet){
					tableKeys.add(new HashMap<String, AttributeValue>());
					tableKeys.get(tableKeys.size()-1).put("tagName", new AttributeValue().withS(tagName));
			}
			requestItems.put(table1Name,new KeysAndAttributes().withKeys(tableKeys));
			BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest(); 
			BatchGetItemResult result;
			do{
			    System.out.println("Making the request.");
	                batchGetItemRequest.withRequestItems(requestItems);
	                Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
	    			result = futureResult.get();
	    			List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
					if(table1Results!=null){
						ArrayList<String> tagNamesFound = new ArrayList<String>();
						for(Map<String, AttributeValue> row : table1Results)
							tagNamesFound.add(row.get("tagName").getS());
		    			for(int i = 0; i<tagHashSet.size(); i++){
		    				if(tagNamesFound.contains(tagHashSet.get(i))){
		    					tagImageSet.add(table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("filePath").getS());
		    					String popularityInStringFormat = table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("popularity").getN();
		    					long popularityInLongFormat = 0;
		    					for(int j = 0; j <popularityInStringFormat.length(); j++){
		    						long digitInLong = (long) (popularityInStringFormat.charAt(j)-'0');
		    						digitInLong = digitInLong * (long) Math.pow(10, popularityInStringFormat.length()-1-j);
		    						popularityInLongFormat = popularityInLongFormat + digitInLong;
		    					}
		    					// For example, a stored popularity of "42" is parsed to 42 and
		    					// written back as 41.
		    					popularityInLongFormat = popularityInLongFormat - 1;
		    					tagPopularity.add(""+popularityInLongFormat);
		    				}else{
		    					tagImageSet.add("default");
		    					tagPopularity.add("0");
		    				}
		    			}
					}
	                for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()){
	                    System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
	                }
	                requestItems = result.getUnprocessedKeys();
	            } while (result.getUnprocessedKeys().size() > 0);
	            try {
	                Map<String, List<WriteRequest>> requestItemsForBatchWrite = new HashMap<String, List<WriteRequest>>();
	                ArrayList<Map<String, AttributeValue>> forumItem = new ArrayList<Map<String, AttributeValue>>();
	    			List<WriteRequest> forumList = new ArrayList<WriteRequest>();
	    			for(int i =0; i <tagHashSet.size(); i++){
		    			forumItem.add(new HashMap<String, AttributeValue>());
		    			forumItem.get(forumItem.size()-1).put("tagName", new AttributeValue().withS(tagHashSet.get(i)));
		    			forumItem.get(forumItem.size()-1).put("filePath", new AttributeValue().withS(tagImageSet.get(i)));
		    			forumItem.get(forumItem.size()-1).put("popularity", new AttributeValue().withN(tagPopularity.get(i)));
		    			forumList.add(new WriteRequest().withPutRequest(new PutRequest().withItem(forumItem.get(forumItem.size()-1))));
	    			}
	                requestItemsForBatchWrite.put(table1Name,forumList);
	                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
	                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
	                BatchWriteItemResult realTimeResultForBatchWrite;
	                    do {
	                        System.out.println("Making the request.");

	                        batchWriteItemRequest.withRequestItems(requestItemsForBatchWrite);
	                        Future<BatchWriteItemResult> resultForBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteItemRequest);
	                        realTimeResultForBatchWrite = resultForBatchWrite.get();
	                        for (ConsumedCapacity consumedCapacity : realTimeResultForBatchWrite.getConsumedCapacity()) {
	                            String tableName = consumedCapacity.getTableName();
	                            Double consumedCapacityUnits = consumedCapacity.getCapacityUnits();
	                            System.out.println("Consumed capacity units for table " + tableName + ": " + consumedCapacityUnits);
	                    }
	                    System.out.println("Unprocessed Put and Delete requests: \n"
	                        + realTimeResultForBatchWrite.getUnprocessedItems());
	                        

	                    requestItemsForBatchWrite = realTimeResultForBatchWrite.getUnprocessedItems();
	                } while (realTimeResultForBatchWrite.getUnprocessedItems().size() > 0);
	            Map<String, List<WriteRequest>> requestItemsForJETBatchWrite = new HashMap<String, List<WriteRequest>>();
                ArrayList<Map<String, AttributeValue>> forumItemForJET = new ArrayList<Map<String, AttributeValue>>();
    			List<WriteRequest> forumListForJET = new ArrayList<WriteRequest>();
    			for(int i =0; i <tagHashSet.size(); i++){
	    			forumItemForJET.add(new HashMap<String, AttributeValue>());
	    			// FindJournalEntryByTag rows are keyed by tag and timestamptime, so only this
	    			// entry's row for each tag is removed.
	    			forumItemForJET.get(forumItemForJET.size()-1).put("tag", new AttributeValue().withS(tagHashSet.get(i)));
	    			forumItemForJET.get(forumItemForJET.size()-1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
	    			forumListForJET.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(forumItemForJET.get(forumItemForJET.size()-1))));
    			}
    			ArrayList<Map<String, AttributeValue>> forumItemForJETSL = new ArrayList<Map<String, AttributeValue>>();
    			List<WriteRequest> forumListForJETSL = new ArrayList<WriteRequest>();
    			for(int i =0; i <tagHashSet.size(); i++){
	    			forumItemForJETSL.add(new HashMap<String, AttributeValue>());
	    			// The stage-of-life index key is rebuilt from the stage stored with the entry,
	    			// not the current one, so rows written before a stage change are still found.
	    			forumItemForJETSL.get(forumItemForJETSL.size()-1).put("stageAndTag", new AttributeValue().withS(oldStageOfLife+tagHashSet.get(i)));
	    			forumItemForJETSL.get(forumItemForJETSL.size()-1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
	    			forumListForJETSL.add(new WriteRequest().withDeleteRequest(new DeleteRequest().withKey(forumItemForJETSL.get(forumItemForJETSL.size()-1))));
    			}
                requestItemsForJETBatchWrite.put("FindJournalEntryByTag",forumListForJET);
                requestItemsForJETBatchWrite.put("FindJournalEntryByStageOfLife",forumListForJETSL);
                BatchWriteItemRequest batchWriteForJETItemRequest = new BatchWriteItemRequest()
                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
                BatchWriteItemResult realTimeResultForJETBatchWrite;
                    do {
                        System.out.println("Making the request.");

                        batchWriteForJETItemRequest.withRequestItems(requestItemsForJETBatchWrite);
                        Future<BatchWriteItemResult> resultForJETBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteForJETItemRequest);
                        realTimeResultForJETBatchWrite = resultForJETBatchWrite.get();
                        for (ConsumedCapacity consumedCapacity : realTimeResultForJETBatchWrite.getConsumedCapacity()) {
                            String tableName = consumedCapacity.getTableName();
                            Double consumedCapacityUnits = consumedCapacity.getCapacityUnits();
                            System.out.println("Consumed capacity units for table " + tableName + ": " + consumedCapacityUnits);
                    }
                    System.out.println("Unprocessed Put and Delete requests: \n"
                        + realTimeResultForJETBatchWrite.getUnprocessedItems());
                        

                    requestItemsForJETBatchWrite = realTimeResultForJETBatchWrite.getUnprocessedItems();
                } while (realTimeResultForJETBatchWrite.getUnprocessedItems().size() > 0);
            } catch (AmazonServiceException ase) {
                System.err.println("Failed to retrieve items: ");
                ase.printStackTrace(System.err);
            }
        } catch (AmazonServiceException e) {
            System.err.println("Failed to retrieve items.");
        } catch (InterruptedException e) {
			e.printStackTrace();
		}
		catch(ExecutionException e){
			e.printStackTrace();
		}	}
	
	/**
	 * Online, this pushes the edit to every table and leaves for My Journal. Offline, it keeps a
	 * draft and asks the user to publish later.
	 */
	View.OnClickListener publishButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			if(isOnline()){
				TextView publish = (TextView) findViewById(R.id.publish);
				// Removing the listener stops a second tap from repeating the batch updates while
				// the calls below block.
				publish.setOnClickListener(null);
				publish.setText("Updating");
				EditText entry = (EditText) findViewById(R.id.journalEntry);   
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);
				journalEntry = entry.getText().toString();
				selectedTags = tagIDs.getText().toString();
				try{
					 Map<String, AttributeValueUpdate> newJournalMap = new HashMap<String, AttributeValueUpdate>();
					 Map<String,AttributeValue> newJournalKey = new HashMap<String, AttributeValue>();
					 Map<String, AttributeValue> newJournalKeyForAuthorTable = new HashMap<String, AttributeValue>();
					 newJournalKeyForAuthorTable.put("username", new AttributeValue().withS(""+User.currentUserEmail));
					 newJournalKeyForAuthorTable.put("timestamptime", new AttributeValue().withN("" + timestamptime));
					 // Same day and timestamp key as retrieveEntry uses, so the update lands on
					 // the row that was loaded.
					 long timestampdate = timestamptime/DateUtils.DAY_IN_MILLIS;
					 newJournalKey.put("timestampdate", new AttributeValue().withN(""+timestampdate));
					 newJournalKey.put("timestamptime", new AttributeValue().withN(""+timestamptime));
					 //Clean up tag string
					 String tagStringToClean = selectedTags;
					 // Lowercases the tags, keeps only ASCII digits and a to z (codes 48-57 and
					 // 97-122), and turns runs of spaces and commas into one comma. For example,
					 // "Love, Grief!" becomes "love,grief". A leading separator is dropped,
					 // because on an empty string lastIndexOf(',') and length-1 are both -1.
					 tagStringToClean = tagStringToClean.toLowerCase();
					 String partlyCleanTagString = "";
					 for(int i = 0; i<tagStringToClean.length(); i++){
						 if(((tagStringToClean.charAt(i)>47 && tagStringToClean.charAt(i)<58) || (tagStringToClean.charAt(i)>96 && tagStringToClean.charAt(i)<123)) || tagStringToClean.charAt(i)==' ' || tagStringToClean.charAt(i)==','){
							 if(tagStringToClean.charAt(i)== ',' || tagStringToClean.charAt(i)== ' '){
								 if(partlyCleanTagString.lastIndexOf(',')!=partlyCleanTagString.length()-1 && partlyCleanTagString.lastIndexOf(' ')!=partlyCleanTagString.length()){
									 partlyCleanTagString = partlyCleanTagString + ",";
								 }
							 }else{
								 partlyCleanTagString = partlyCleanTagString + tagStringToClean.charAt(i);
							 }
						 }
					 }
					 // String.split drops trailing empty pieces, so "love," yields just ["love"].
					 // The LinkedHashSet then removes repeats while keeping first-seen order.
					 String[] cleanedTagsWithPossibleDuplicates = partlyCleanTagString.split(",");
					 Set<String> tagHashSet = new LinkedHashSet<String>();
					 for(String s:cleanedTagsWithPossibleDuplicates){
						 tagHashSet.add(s);
					 }
					 String[] tags = new String[tagHashSet.size()];
					 int k = 0;
					 for(String hashStringNext:tagHashSet){
						 tags[k++] = hashStringNext;
					 }
					 // When nothing usable is left, for example the tags were "!!!" or empty, the
					 // entry is stored with the single tag "none".
					 if(partlyCleanTagString.length()<1){
						 tags = new String[1];
						 tags[0] = "none";
					 }
					 // An AttributeValueUpdate without an action replaces the attribute, so these
					 // four fields overwrite the stored ones.
					 newJournalMap.put("tagIDs", new AttributeValueUpdate().withValue(new AttributeValue().withSS(tags)));
					 newJournalMap.put("entry", new AttributeValueUpdate().withValue(new AttributeValue().withS(journalEntry)));
					 newJournalMap.put("stageOfLife", new AttributeValueUpdate().withValue(new AttributeValue().withS(User.currentStageOfLife)));
					 newJournalMap.put("filePath", new AttributeValueUpdate().withValue(new AttributeValue().withS(filePath)));
					 ArrayList<String> tagsInArrayListForm = new ArrayList<String>();
					 ArrayList<String> tagsToDelete = new ArrayList<String>();
					 ArrayList<String> tagsInArrayListFormToAssessForDeletion = new ArrayList<String>();
					 for(int j=0; j<tags.length; j++){
						 tagsInArrayListForm.add(tags[j]);
					 }
					 for(int j=0; j<tags.length; j++){
						 tagsInArrayListFormToAssessForDeletion.add(tags[j]);
					 }
					 for(int j=0; j<oldTags.size(); j++){
						 tagsToDelete.add(oldTags.get(j));
					 }
					 //Remove the old tag records and tag/stage of life entries
					 batchDeleteItems(tagsToDelete, timestamptime);
					 //Update the Tags records and add the entry to the tag and stage of life tables
					 batchProcessItems(tagsInArrayListForm, timestamptime);
					 UpdateItemRequest newJournalRequest = new UpdateItemRequest().withTableName("JournalEntries").withAttributeUpdates(newJournalMap).withKey(newJournalKey);
					 // This update and the stage-of-life delete below are awaited. The
					 // FindJournalEntryByUser update and the stage-of-life put are sent without
					 // waiting for them.
					 Future<UpdateItemResult> pir = MainActivity.clientManager.ddb().updateItemAsync(newJournalRequest);
					 // The author table gets the same four replaced attributes, keyed by the
					 // current user and timestamp.
					 UpdateItemRequest newJournalForAuthorTableRequest = new UpdateItemRequest().withTableName("FindJournalEntryByUser").withAttributeUpdates(newJournalMap).withKey(newJournalKeyForAuthorTable);
					 MainActivity.clientManager.ddb().updateItemAsync(newJournalForAuthorTableRequest);
					 try{
					     pir.get();  
					 } catch(Exception e)
					  {
						 // The edit was not saved: show why and stay, keeping the text and the draft.
						 CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
						 cdd.show();
						 cdd.setMessageText(e.getMessage());
						 return;
					  }
					   
					 //Delete old stageOfLife entry
					 Map<String, AttributeValue> newJournalKeyForStageOfLifeTable = new HashMap<String, AttributeValue>();
					 // This stage-of-life row is keyed by the stage alone, without a tag, apart
					 // from the per-tag rows that batchDeleteItems removes.
					 newJournalKeyForStageOfLifeTable.put("stageAndTag", new AttributeValue().withS(oldStageOfLife));
					 newJournalKeyForStageOfLifeTable.put("timestamptime", new AttributeValue().withN("" + timestamptime));
					 DeleteItemRequest newJournalForStageOfLifeTableRequest = new DeleteItemRequest().withTableName("FindJournalEntryByStageOfLife").withKey(newJournalKeyForStageOfLifeTable);
					 // Awaited: with an unchanged stage the put below writes the same key.
					 MainActivity.clientManager.ddb().deleteItem(newJournalForStageOfLifeTableRequest);
					 //Add new entry to FindJournalEntryByStageOfLife table
					 Map<String, AttributeValue> newUserJournalMapForStageOfLifeTable = new HashMap<String,AttributeValue>();
					 // Written under the user's current stage, so changing stage moves the entry;
					 // the counts, sets and flags copied in retrieveEntry keep their values.
					 newUserJournalMapForStageOfLifeTable.put("stageAndTag", new AttributeValue().withS(User.currentStageOfLife));
					 newUserJournalMapForStageOfLifeTable.put("timestamptime", new AttributeValue().withN("" + timestamptime));
					 newUserJournalMapForStageOfLifeTable.put("author", new AttributeValue().withS(User.currentUserEmail));
					 newUserJournalMapForStageOfLifeTable.put("tagIDs", new AttributeValue().withSS(tags));
					 newUserJournalMapForStageOfLifeTable.put("entry", new AttributeValue().withS(journalEntry));
					 newUserJournalMapForStageOfLifeTable.put("encouragements", new AttributeValue().withSS(encouragements));
					 newUserJournalMapForStageOfLifeTable.put("prayers", new AttributeValue().withSS(prayers));
					 newUserJournalMapForStageOfLifeTable.put("numberOfEncouragements", new AttributeValue().withN(numberOfEncouragements));
					 newUserJournalMapForStageOfLifeTable.put("numberOfPrayers", new AttributeValue().withN(numberOfPrayers));
					 newUserJournalMapForStageOfLifeTable.put("private", new AttributeValue().withS(isPrivate));
					 newUserJournalMapForStageOfLifeTable.put("ebenezerStone", new AttributeValue().withS(ebenezerStone));
					 newUserJournalMapForStageOfLifeTable.put("filePath", new AttributeValue().withS(filePath));
					 newUserJournalMapForStageOfLifeTable.put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));
					 PutItemRequest newUserJournalRequestForStageOfLifeTable = new PutItemRequest().withTableName("FindJournalEntryByStageOfLife").withItem(newUserJournalMapForStageOfLifeTable);
					 MainActivity.clientManager.ddb().putItemAsync(newUserJournalRequestForStageOfLifeTable); 
					 
					 
					 // Null-safe comparison: the image is uploaded only when the path changed
					 // since loading. The key is the timestamp plus ".bmp", and the upload is
					 // started without waiting for it to finish.
					 if(filePath == null ? oldFilePath != null : !filePath.equals(oldFilePath)){
							AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
							TransferManager s3Client = new TransferManager(credentials);
							PutObjectRequest por = new PutObjectRequest("faithapps/journalpictures", timestamptime + ".bmp",
						            new java.io.File(filePath));
							s3Client.upload(por);
					 }
					 // Clears the statics and the draft file so that the next editor opened does
					 // not preload this text; this also sets canceling, which stops any further
					 // autosave.
					 journalEntry = "";
					 selectedTags = "";
					 saveEntry(0,"","","");
					 Intent returnToMyJournal = new Intent(EditJournalEntry.this, MyJournal.class).putExtra("parent", intendedDestination);
					 startActivity(returnToMyJournal);
					 finish();
					} catch(AmazonServiceException ex)
				   {
			     	
				   }	
			}else{
				// Offline, nothing is sent: the draft is kept for this timestamp and the dialog's
				// OK closes the screen.
				EditText entry = (EditText) findViewById(R.id.journalEntry);
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

				String autoSaveJournalEntry = entry.getText().toString();
				String autoSaveSelectedTags = tagIDs.getText().toString();
				
				saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
				CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. You will need to publish when your Internet connection returns. The app will now exit.");
				cdd.okButton.setOnClickListener(cddButton);
			}
		}
	};
	/**
	 * OK handler for the information dialogs: it closes this screen, which also stops the autosave
	 * chain.
	 */
	View.OnClickListener cddButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener myCommunityButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Online, leaving by the menu clears the draft first; offline, it keeps one and exits
			// through the dialog, as the other menu buttons do.
			if(isOnline()){
				saveEntry(0,"","","");
	            Intent myCommunity = new Intent(EditJournalEntry.this,MyCommunity.class).putExtra("parent", intendedDestination);
	            startActivity(myCommunity);
	            finish();
			}else{
				EditText entry = (EditText) findViewById(R.id.journalEntry);
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

				String autoSaveJournalEntry = entry.getText().toString();
				String autoSaveSelectedTags = tagIDs.getText().toString();
				
				saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
				CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");
				cdd.okButton.setOnClickListener(cddButton);
			}
        }
	};
	View.OnClickListener homeButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Same pattern as myCommunityButton, with the main list as the target screen.
			if(isOnline()){
				saveEntry(0,"","","");
	            Intent mainActivity = new Intent(EditJournalEntry.this,MainActivity.class).putExtra("parent", intendedDestination);
	            startActivity(mainActivity);
	            finish();
			}else{
				EditText entry = (EditText) findViewById(R.id.journalEntry);
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

				String autoSaveJournalEntry = entry.getText().toString();
				String autoSaveSelectedTags = tagIDs.getText().toString();
				
				saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
				CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");
				cdd.okButton.setOnClickListener(cddButton);
			}
        }
	};
	View.OnClickListener backToCommunityButton = new View.OnClickListener() {
	    	
			public void onClick(View v) {
				// Like onBackPressed: online it returns to My Journal and keeps any draft on disk.
				if(isOnline()){
					//Return to My Journal.
					Intent returnToMyJournal = new Intent(EditJournalEntry.this,MyJournal.class).putExtra("parent", intendedDestination);
		            startActivity(returnToMyJournal);
	            	finish();
				}else{
					//Save a draft
					EditText entry = (EditText) findViewById(R.id.journalEntry);
					MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

					String autoSaveJournalEntry = entry.getText().toString();
					String autoSaveSelectedTags = tagIDs.getText().toString();
					
					saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
					CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
					cdd.show();
					cdd.setMessageText("A draft has been saved. The app will now exit.");
					cdd.okButton.setOnClickListener(cddButton);
				}
        }
    };
    View.OnClickListener notificationsButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			// Same pattern as myCommunityButton, with Notifications as the target screen.
			if(isOnline()){
				saveEntry(0,"","","");
	            Intent notifications = new Intent(EditJournalEntry.this,Notifications.class).putExtra("parent", intendedDestination);
	            startActivity(notifications);
	            finish();
			}else{
				EditText entry = (EditText) findViewById(R.id.journalEntry);
				MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

				String autoSaveJournalEntry = entry.getText().toString();
				String autoSaveSelectedTags = tagIDs.getText().toString();
				
				saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
				CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
				cdd.show();
				cdd.setMessageText("A draft has been saved. The app will now exit.");
				cdd.okButton.setOnClickListener(cddButton);
			}
        }
	};
	/**
	 * Saves the fields as typed, with the tag text left as it is, and also keeps them in the
	 * statics for the next instance.
	 */
	View.OnClickListener saveDraftButton = new View.OnClickListener() {
		
		public void onClick(View v) {
			EditText entry = (EditText) findViewById(R.id.journalEntry);   
			MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);
			journalEntry = entry.getText().toString();
			selectedTags = tagIDs.getText().toString();
			
			try {
				 
				String tagStringToClean = selectedTags;
				tagStringToClean = tagStringToClean.toLowerCase();
				String partlyCleanTagString = "";
				for(int i = 0; i<tagStringToClean.length(); i++){
					 if(((tagStringToClean.charAt(i)>47 && tagStringToClean.charAt(i)<58) || (tagStringToClean.charAt(i)>96 && tagStringToClean.charAt(i)<123)) || tagStringToClean.charAt(i)==' ' || tagStringToClean.charAt(i)==','){
						partlyCleanTagString = partlyCleanTagString + tagStringToClean.charAt(i);
					 }
				}
					saveEntry(timestamptime,journalEntry,selectedTags,filePath);
			} catch(Exception ex)
			{
			     	
			}
        }
	};
    
    View.OnClickListener deleteButton =new View.OnClickListener() 
    { 
	     @Override 
	     public void onClick(View view) 
	     { 
	    	 	// Deleting is only offered online. The confirmation dialog gets this activity and
	    	 	// the name "EditJournalEntry"; offline, the message dialog closes the screen on
	    	 	// OK.
	    	 	if(isOnline()){
	    	 		CustomDialogDeleteClass cdd=new CustomDialogDeleteClass(thisActivity, "EditJournalEntry");
	    	 		cdd.show();
	    	 		cdd.setMessageText("Are you sure you want to delete?");
	    	 	}else{
	    	 		CustomDialogClass cdd=new CustomDialogClass(EditJournalEntry.this);
	    			cdd.show();
	    			cdd.setMessageText("You require an internet connection to delete, so you need to wait until your connection is restored. The app will now exit.");
	    			cdd.okButton.setOnClickListener(cddButton);
	    	 	}
	    	 	
	    	
	     } 
	 };
	 /**
	  * Clears the draft, which also sets canceling, and undoes the entry's tag counts and index
	  * rows through oldTags. It then removes the main, author and stage-of-life rows and takes
	  * this timestamp out of the user's timestamp list before opening My Journal. batchDeleteItems
	  * is awaited, but the later requests are sent without waiting.
	  */
	 public void delete(){
    	 //Delete everything
    	 saveEntry(0,"","","");
    	 batchDeleteItems(oldTags, timestamptime);
    	 Map<String,AttributeValue> newJournalKey = new HashMap<String, AttributeValue>();
		 Map<String, AttributeValue> newJournalKeyForAuthorTable = new HashMap<String, AttributeValue>();
		 Map<String, AttributeValue> newJournalKeyForStageOfLifeTable = new HashMap<String, AttributeValue>();
		 	newJournalKeyForAuthorTable.put("username", new AttributeValue().withS(""+User.currentUserEmail));
			newJournalKeyForAuthorTable.put("timestamptime", new AttributeValue().withN("" +timestamptime));
			// Same tag-free stage key that publishButton deletes and rewrites.
			newJournalKeyForStageOfLifeTable.put("stageAndTag", new AttributeValue().withS(oldStageOfLife));
			newJournalKeyForStageOfLifeTable.put("timestamptime", new AttributeValue().withN("" + timestamptime));
			long timestampdate = timestamptime/DateUtils.DAY_IN_MILLIS;
			newJournalKey.put("timestampdate", new AttributeValue().withN(""+timestampdate));
			newJournalKey.put("timestamptime", new AttributeValue().withN(""+timestamptime));
			DeleteItemRequest newJournalRequest = new DeleteItemRequest().withTableName("JournalEntries").withKey(newJournalKey);
			MainActivity.clientManager.ddb().deleteItemAsync(newJournalRequest);
			DeleteItemRequest newJournalForAuthorTableRequest = new DeleteItemRequest().withTableName("FindJournalEntryByUser").withKey(newJournalKeyForAuthorTable);
			MainActivity.clientManager.ddb().deleteItemAsync(newJournalForAuthorTableRequest);
			DeleteItemRequest newJournalForStageOfLifeTableRequest = new DeleteItemRequest().withTableName("FindJournalEntryByStageOfLife").withKey(newJournalKeyForStageOfLifeTable);
			MainActivity.clientManager.ddb().deleteItemAsync(newJournalForStageOfLifeTableRequest);
			//FindJournalTimestampsByUser
			ArrayList<String> fjtbuTimestamps = new ArrayList<String>();
			fjtbuTimestamps.add(""+timestamptime);
			Map<String,AttributeValueUpdate> newFindJournalTimestampsByUserMap = new HashMap<String, AttributeValueUpdate>();
			Map<String,AttributeValue> newFindJournalTimestampsByUserMapKey = new HashMap<String, AttributeValue>();
			newFindJournalTimestampsByUserMapKey.put("username", new AttributeValue().withS(User.currentUserEmail));
			// The DELETE action on a number set removes only the listed element, so the user's
			// other timestamps stay in the set.
			newFindJournalTimestampsByUserMap.put("timestamps", new AttributeValueUpdate().withAction(AttributeAction.DELETE).withValue(new AttributeValue().withNS(fjtbuTimestamps)));
			UpdateItemRequest newfjtbuRequest = new UpdateItemRequest().withTableName("FindJournalTimestampsByUser").withKey(newFindJournalTimestampsByUserMapKey).withAttributeUpdates(newFindJournalTimestampsByUserMap);
			MainActivity.clientManager.ddb().updateItemAsync(newfjtbuRequest); 		
			Intent myJournal = new Intent(EditJournalEntry.this,MyJournal.class).putExtra("parent", intendedDestination);
			startActivity(myJournal);
			finish();
    }
    /**
     * Reads SavedEditJournal and applies it only when its timestamp equals timestamptime. A
     * missing or unreadable file is caught and logged, and a draft for another entry, or the "0"
     * record left by a clear, is ignored.
     */
    private void readSavedEntry(){
		int  TIMESTAMP_START;
		int  TIMESTAMP_END;
		int  JOURNAL_START;
		int  JOURNAL_END;
		int  TAG_START;
		int  TAG_END;
		int  FILE_PATH_START;
		EditText entryEditText = (EditText) findViewById(R.id.journalEntry);
		try {
		    FileInputStream journalInputStream = openFileInput("SavedEditJournal");
		    InputStreamReader journalReader = new InputStreamReader(journalInputStream);
		    StringBuilder rawJournalInput = new StringBuilder();
		    char[] buf = new char[1024];
		    int len;
		    // Reads the whole file in 1024-character chunks, since the entry text may be of any
		    // length.
		    while((len=journalReader.read(buf))>0){
		        rawJournalInput.append(buf,0,len);
		    }
		    //Format of string of rawJournalInput is TimeStampTime[stuff]Entry:[stuff]Tags:[stuff]FilePath:[stuff]. Look for indexes.
		    TIMESTAMP_START = 13;
		    TIMESTAMP_END = rawJournalInput.indexOf("Entry:");
		    JOURNAL_START = TIMESTAMP_END + 6;
		    // The last "Tags:" and "FilePath:" are used, but the first "Entry:", so entry text
		    // that itself contains "Tags:" stays part of the entry.
		    JOURNAL_END = rawJournalInput.lastIndexOf("Tags:");
		    TAG_START = JOURNAL_END + 5;
		    TAG_END = rawJournalInput.lastIndexOf("FilePath:");
		    FILE_PATH_START = TAG_END + 9;
		    String timePosted = rawJournalInput.substring(TIMESTAMP_START,TIMESTAMP_END);
			long timePostedInLongFormat = 0;
			// Same digit-by-digit parse as the tag popularity; "0" from a cleared draft parses to
			// 0.
			for(int k = 0; k <timePosted.length(); k++){
				long digitInLong = (long) (timePosted.charAt(k)-'0');
				digitInLong = digitInLong * (long) Math.pow(10, timePosted.length()-1-k);
				timePostedInLongFormat = timePostedInLongFormat + digitInLong;
			}
		    if(timestamptime == timePostedInLongFormat){
		    	journalEntry = rawJournalInput.substring(JOURNAL_START,JOURNAL_END);
			    selectedTags = rawJournalInput.substring(TAG_START,TAG_END);
			    // Resets the autosave baselines to the draft, so the restored text is not saved
			    // again at once.
			    previousNumberOfTags = selectedTags.length();
			    previousNumberOfCharacters = journalEntry.length();
			    filePath = rawJournalInput.substring(FILE_PATH_START,rawJournalInput.length());
			    entryEditText.setText(journalEntry);
				// The tags field gets the raw draft text; cleaning happens only on publish.
				EditText tagEditText = (EditText) findViewById(R.id.tags);
				tagEditText.setText(selectedTags);
		    } 
		}
		catch(Exception ioe) {
		    ioe.printStackTrace();
		}
		
    }
    /**
     * One autosave tick. onPreExecute samples the fields on the UI thread, doInBackground writes
     * the draft or sleeps 500 ms, and onPostExecute starts the next tick. Ticks therefore run back
     * to back until finish() or onDestroy() sets activityEnding.
     */
    class ScrollTimer extends AsyncTask<Integer, Integer, Integer>{
		/**
		 * Decided in onPreExecute and read by doInBackground and onPostExecute; each tick is a new
		 * instance, so it starts false every time.
		 */
		boolean save = false;
		String autoSaveJournalEntry = "";
		String autoSaveSelectedTags = "";
		/**
		 * Set on the current instance by finish() or onDestroy() through nextScrollTimer.
		 */
		public boolean activityEnding;
		
	    @Override
	    protected void onPreExecute() {
	    	// Runs on the UI thread, so the views can be read here; the background step only gets
	    	// the copied strings.
	    	if(!activityEnding){
	    		 EditText entry = (EditText) findViewById(R.id.journalEntry);
	    		 MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);

	    		 autoSaveJournalEntry = entry.getText().toString();
	    		 autoSaveSelectedTags = tagIDs.getText().toString();
	    		// Saves only on growth of more than 10 characters. For example, with a baseline of
	    		// 120, text of 131 saves and moves the baseline to 131, while 130 does not save.
	    		// Shrinking never saves and leaves the baseline where it was.
	    		if( entry.getText().toString().length()>previousNumberOfCharacters + 10 || autoSaveSelectedTags.length()>previousNumberOfTags + 10){
	    			previousNumberOfCharacters = entry.getText().toString().length();
	    			previousNumberOfTags = autoSaveSelectedTags.length();
	    			save=true;
	    		}else{
		    		// Any other change in length hides the "saved" note, since what is shown no
		    		// longer matches the draft.
		    		if(entry.getText().toString().length()!=previousNumberOfCharacters || autoSaveSelectedTags.length()!=previousNumberOfTags){
		    			TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
						autoSaveText.setVisibility(View.GONE);
		    		}
	    			
	    		}
	    	 }
	    }
	    @Override
	    protected Integer doInBackground(Integer... params) {
	    	// A tick that saves does not sleep, so the next one follows at once, but it can only
	    	// save again after another 10 characters of growth.
	    	if(save&&!canceling){
	    		 
	    		
	    		 saveEntry(timestamptime,autoSaveJournalEntry,autoSaveSelectedTags,filePath);
	    		
	    		
	    	}else{ 
	    		
	    		try {
					// The 500 ms sleep sets the pace of the chain; cancel(true) interrupts it, and
					// that exception is ignored.
					Thread.sleep(500);
				} catch (Exception e) { 
					
				}
	    	}
	    	
	         
	        return params[0];
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	// Shows the "saved" note after a write; onPreExecute hides it again once the text
	    	// changes.
	    	if(save){
	    		TextView autoSaveText = (TextView) findViewById(R.id.autoSaveMessage);
				autoSaveText.setVisibility(View.VISIBLE);
	    	}
	    	// Once finish() or onDestroy() sets activityEnding, no further tick is started; AsyncTask also skips
	    	// onPostExecute for a cancelled task.
	    	if(!activityEnding){
        		nextScrollTimer = new ScrollTimer();
        		if(!Utilities.isVersionBelowHoneyComb()){
        		    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        		} else{
        			nextScrollTimer.execute(0);
        		}
	    	}
	    }
	}
	
	/**
	 * True only when an active network reports itself connected; this says nothing about whether
	 * the DynamoDB or S3 calls will succeed.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected()) ? true : false;
	}
	
}
