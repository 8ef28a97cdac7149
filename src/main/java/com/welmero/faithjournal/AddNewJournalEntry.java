/*
 * Lets the user write a journal entry with comma-separated tags and an optional cropped photo,
 * then publishes it to several DynamoDB tables and uploads the photo to S3. For the activity's
 * lifetime, a chain of ScrollTimer tasks checks the text and tag fields about twice a second and
 * rewrites the private draft file SavedJournal whenever either field has grown by more than ten
 * characters; finish() and onDestroy() stop that chain. The draft file holds the text, tags and
 * image path in one string, written by saveEntry and parsed back by readSavedEntry at the end of
 * onCreate. Each navigation button and Back first checks connectivity: online they open another
 * screen, offline they save the draft and show a dialog whose OK button finishes the activity.
 * Publishing runs on the UI thread and blocks on the futures for the existence check, the tag
 * batch work and the main journal put.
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
import android.view.ViewGroup;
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
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayInputStream;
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
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The screen's state is kept in three places: the views, the static text fields below and the
 * SavedJournal draft file.
 */
public class AddNewJournalEntry extends Activity {
    /**
     * Static, so the last text and tags outlive this activity instance within the process;
     * onCreate puts them back into the views when they are longer than one character, and
     * readSavedEntry then overwrites them from the draft file if that file can be read.
     */
    private static String selectedTags = "";
    private static String journalEntry = "";
    /**
     * Millisecond creation time of the entry being published; it serves as the range key, as the
     * S3 object name and as the value added to the per-user timestamp set.
     */
    private long timestamptime;
    /**
     * Path of the cropped image in the cache directory, or the marker "defaultToTag" when no image
     * has been picked or the restored draft had an empty path.
     */
    private String filePath = "defaultToTag";
    int contentLength = 0;
    /**
     * Screen name received in the "parent" extra, forwarded as the same extra to the next screen
     * on most navigation paths.
     */
    private String intendedDestination = "";

    /**
     * Text and tag lengths at the last auto-save; each ScrollTimer step compares the current
     * lengths with these to decide whether to save again.
     */
    private int previousNumberOfCharacters = 0;
    private int previousNumberOfTags = 0;

    /**
     * Loaded from assets in onCreate and applied to the title, the publish button and the text
     * fields.
     */
    Typeface karla;
    Typeface quickSand;
    Typeface quickSandBold;
    ByteArrayInputStream bais;
    /**
     * Newest task in the auto-save chain. Each task replaces this reference with its successor
     * before starting it, so finish() and onDestroy() reach the one that is running or queued.
     */
    ScrollTimer nextScrollTimer;
    /**
     * Kept for the delete listener, where "this" refers to the listener rather than the activity.
     */
    private Activity thisActivity;

    @Override
    public void onStart() {
        super.onStart();
        // Get tracker.
        Tracker t = ((App) this.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        // Set screen name.
        t.setScreenName("Add New Journal Entry");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Only a request to the runtime to collect garbage; it does not guarantee that memory is
        // freed before the fonts and layout load.
        System.gc();

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // Bundle.getString returns null when the extras lack a "parent" key, so
            // intendedDestination can be null from here on.
            intendedDestination = extras.getString("parent");
        }

        setContentView(R.layout.add_new_journal_entry);
        karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
        quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
        quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
        thisActivity = this;

        // Starts the auto-save chain. Every later step is started by the previous task's
        // onPostExecute, so this is the only task started from onCreate.
        nextScrollTimer = new ScrollTimer();
        if(!Utilities.isVersionBelowHoneyComb()){
            // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial
            // executor, so the thread pool keeps this endless chain from holding up the app's
            // other AsyncTasks; older versions only offer execute().
            nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        }
        else{
            nextScrollTimer.execute(0);
        }


        if(!User.userIsLoggedIn ){
            Utilities.persistentLogIn(this);
        }



        TextView publish = (TextView)findViewById(R.id.publish);
        publish.setTypeface(quickSandBold);

        publish.setOnClickListener(publishButton);


        TextView screenTitle = (TextView)findViewById(R.id.screenTitle);
        screenTitle.setTypeface(quickSand);

        ImageView backToCommunity = (ImageView)findViewById(R.id.backArrow);
        backToCommunity.setOnClickListener(backToCommunityButton);

        ImageView camera = (ImageView)findViewById(R.id.uploadImage);
        camera.setOnClickListener(cameraButton);

        ImageView delete = (ImageView)findViewById(R.id.deleteDraft);
        delete.setOnClickListener(deleteButton);

        EditText entry = (EditText)findViewById(R.id.journalEntry);
        entry.setTypeface(karla);

        TextView autoSaveText = (TextView)findViewById(R.id.autoSaveMessage);
        autoSaveText.setTypeface(karla);
        autoSaveText.setVisibility(View.GONE);

        MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
        tagIDs.setTypeface(karla);

/*  BEGIN AUTOCOMPLETE TAG SUGGESTIONS */
                String[] stringArray;
                // Fixed suggestions for the tag box. CommaTokenizer completes one comma-separated
                // segment at a time and appends ", " after a chosen suggestion, which the tag
                // cleaning in publishButton later collapses into a single comma.
                stringArray = new String[]{"addiction", "boundaries", "depression",
                        "divorce", "family", "forgive", "friends", "grace", "grateful","grief",
                        "health", "infidelity", "intimacy", "loneliness", "love", "money",
                        "parenting", "pregnancy", "relationships", "school"};
                ArrayAdapter<String> aaStr;
                aaStr = new ArrayAdapter<>(this,
                       R.layout.dropdown_for_autocomplete_suggestions, stringArray);
                tagIDs.setAdapter(aaStr);
                tagIDs.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
                tagIDs.setDropDownBackgroundResource(R.drawable.corners_blue);
/*  END AUTOCOMPLETE TAG SUGGESTIONS */

        if(journalEntry.length() > 1){
            // Restores static text left by an earlier instance; the length test skips values of
            // zero or one character.
            entry.setText(journalEntry);
        }
        if(selectedTags.length() > 1){
            tagIDs.setText(selectedTags);
        }


        ImageView myCommunity = (ImageView)findViewById(R.id.menuMyCommunity);
        myCommunity.setOnClickListener(myCommunityButton);

        ImageView listView = (ImageView)findViewById(R.id.menuListView);
        listView.setOnClickListener(homeButton);

        ImageView notifications = (ImageView)findViewById(R.id.menuNotifications);
        notifications.setOnClickListener(notificationsButton);

        ImageView myJournal = (ImageView)findViewById(R.id.menuMyJournal);
        myJournal.setImageResource(R.drawable.menu_journal_active);

        RelativeLayout menuMyJournalLayout = (RelativeLayout)findViewById(R.id.menuJournalLayout);

        // Adds a red bar along the bottom of the journal menu item to mark it as the active tab.
        // The bar is created in code, so it is added again on every onCreate.
        ImageView redLine = new ImageView(this);
        redLine.setImageResource(R.drawable.menu_red_line);
        RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, // Width of the red line
                ViewGroup.LayoutParams.WRAP_CONTENT); // Height of the red line
        redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        menuMyJournalLayout.addView(redLine, redLineParams);

        // Runs after the static values were put into the views, so a readable draft file replaces
        // them; when no file exists the FileNotFoundException is caught and those values stay.
        readSavedEntry();

        Utilities.showSoftKeyboard(this);

    }

    /**
     * Shared OK handler for the draft-saved dialogs. It only finishes this activity, which also
     * stops the auto-save chain through the finish() override.
     */
    View.OnClickListener cddButton = new View.OnClickListener(){
        public void onClick(View v){
            finish();
        }
    };

    View.OnClickListener cameraButton = new View.OnClickListener(){
        public void onClick(View v){
            // Lets any app that serves image content return one picked image. The result arrives
            // in onActivityResult, which checks only the result code and not the request code 1.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            startActivityForResult(intent, 1);
        }
    };

    View.OnClickListener myCommunityButton = new View.OnClickListener(){
        public void onClick(View v){

            // Online, this opens MyCommunity with the parent extra and finishes. Offline, it first
            // writes the current text, tags and image path to the draft file, so text typed since
            // the last auto-save is kept, and then shows the dialog.
            if(isOnline()){
                Intent myCommunity = new Intent(AddNewJournalEntry.this, MyCommunity.class)
                        .putExtra("parent", intendedDestination);
                startActivity(myCommunity);
                finish();
            }
            else{
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
                EditText entry = (EditText) findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);
                String autoSaveJournalEntry = entry.getText().toString();
                String autoSaveSelectedTags = tagIDs.getText().toString();
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);

                CustomDialogClass cdd = new CustomDialogClass(AddNewJournalEntry.this);
                cdd.show();
                cdd.setMessageText("A draft has been saved. The app will now exit.");
                cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
            }
        }
    };

    View.OnClickListener homeButton = new View.OnClickListener(){
        public void onClick(View v){

            // Follows the same online/offline split as myCommunityButton, but the online path
            // opens MainActivity.
            if(isOnline()){
                Intent mainActivity = new Intent(AddNewJournalEntry.this, MainActivity.class)
                        .putExtra("parent", intendedDestination);
                startActivity(mainActivity);
                finish();
            }
            else{
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
                String autoSaveJournalEntry = entry.getText().toString();
                String autoSaveSelectedTags = tagIDs.getText().toString();
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);

                CustomDialogClass cdd=new CustomDialogClass(AddNewJournalEntry.this);
                cdd.show();
                cdd.setMessageText("A draft has been saved. The app will now exit.");
                cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
            }
        }
    };

    View.OnClickListener backToCommunityButton = new View.OnClickListener(){
        public void onClick(View v){

            // The online path opens MyJournal without forwarding the parent extra, unlike the
            // other menu buttons.
            if(isOnline()){
                Intent myJournal = new Intent(AddNewJournalEntry.this, MyJournal.class);
                startActivity(myJournal);
                finish();
            }
            else{
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
                String autoSaveJournalEntry = entry.getText().toString();
                String autoSaveSelectedTags = tagIDs.getText().toString();
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);

                CustomDialogClass cdd=new CustomDialogClass(AddNewJournalEntry.this);
                cdd.show();
                cdd.setMessageText("A draft has been saved. The app will now exit.");
                cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
            }


        }
    };

    View.OnClickListener notificationsButton = new View.OnClickListener(){
        public void onClick(View v){

            // Follows the same pattern again, opening Notifications when online.
            if(isOnline()){
                Intent notifications = new Intent(AddNewJournalEntry.this, Notifications.class)
                        .putExtra("parent", intendedDestination);
                startActivity(notifications);
                finish();
            }
            else{
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
                String autoSaveJournalEntry = entry.getText().toString();
                String autoSaveSelectedTags = tagIDs.getText().toString();
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);

                CustomDialogClass cdd=new CustomDialogClass(AddNewJournalEntry.this);
                cdd.show();
                cdd.setMessageText("A draft has been saved. The app will now exit.");
                cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
            }

        }
    };

    View.OnClickListener publishButton = new View.OnClickListener(){
        public void onClick(View v){

            // Offline publishing falls to the else branch at the end, which keeps the text as a
            // draft and tells the user to publish later.
            if(isOnline()){

                TextView publish = (TextView)findViewById(R.id.publish);
                // Dropping the listener and relabelling the button keeps another tap from starting
                // a second publish while this one is still blocking.
                publish.setOnClickListener(null);
                publish.setText("Publishing");

                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
                // Captured before the try, so the typed text is held in the static field.
                journalEntry = entry.getText().toString();
                selectedTags = tagIDs.getText().toString();

                try{

                    Map<String, AttributeValue> newJournalMap = new HashMap<>();

                    Date timeStampForJournal = new Date();
                    // Whole days since the epoch, used as the hash key. Integer division drops the
                    // time of day, so 172,900,000 ms gives 2, and every entry made on the same UTC
                    // day shares one value.
                    long timestampdate = timeStampForJournal.getTime() / DateUtils.DAY_IN_MILLIS;  // convert to days
                    timestamptime = timeStampForJournal.getTime(); // in milliseconds

                /* BEGIN TAG CLEANING: keep digits and lowercase letters, turn spaces and commas into single separators */
                    String tagStringToClean = selectedTags;
                    // Example: "Grief, Love!!" lowercases to "grief, love!!". The letters go in
                    // and the comma adds a separator. The space is skipped because a comma already
                    // ends the string, and the exclamation marks fail the range test, leaving
                    // "grief,love".
                    tagStringToClean = tagStringToClean.toLowerCase();
                    String partlyCleanTagString = "";
                    for (int i = 0; i < tagStringToClean.length(); i++) { // add letters and comma
                        // Keeps only ASCII digits (47 < c < 58), lowercase a to z (96 < c < 123),
                        // spaces and commas. Accented letters and other symbols are dropped, so
                        // "café" becomes "caf".
                        if ((tagStringToClean.charAt(i) > 47 && tagStringToClean.charAt(i) < 58) || (tagStringToClean.charAt(i) > 96 &&
                                tagStringToClean.charAt(i) < 123) || tagStringToClean.charAt(i) == ' ' || tagStringToClean.charAt(i) == ',') {
                            if (tagStringToClean.charAt(i) == ',' || tagStringToClean.charAt(i) == ' ') {
                                // While the string is still empty, lastIndexOf gives -1 and
                                // length()-1 is also -1, so leading spaces and commas add nothing;
                                // "  love" becomes "love".
                                if (partlyCleanTagString.lastIndexOf(',') != partlyCleanTagString.length() -1  &&
                                        partlyCleanTagString.lastIndexOf(' ') != partlyCleanTagString.length()) {
                                    // only add a comma when the previous character is not already a comma
                                    partlyCleanTagString = partlyCleanTagString + ",";
                                }
                            }
                            else {
                                partlyCleanTagString = partlyCleanTagString + tagStringToClean.charAt(i);
                            }
                        }
                    }


                    // use a set to remove duplicate tags
                    String[] cleanedTagsWithPossibleDuplicates = partlyCleanTagString.split(",");
                    Set<String> tagHashSet = new LinkedHashSet<>();    // preserves order
                    for (String tag : cleanedTagsWithPossibleDuplicates) {
                        tagHashSet.add(tag);   // duplicates are not added to the set
                    }

                    // Copies the set into an array in insertion order, so "love,grief,love" gives
                    // ["love", "grief"]. Trailing separators have already vanished, because split
                    // drops trailing empty strings: "grief," gives ["grief"].
                    String[] tags = new String[tagHashSet.size()];
                    int counter = 0;
                    for (String tag : tagHashSet) {
                        tags[counter++] = tag;
                    }

                    // Empty input leaves partlyCleanTagString as "", whose split yields one empty
                    // tag. This replaces it with the single tag "none", so the string set written
                    // below has a non-empty member.
                    if(partlyCleanTagString.length() < 1) {
                        tags = new String[1];
                        tags[0] = "none";
                    }
                /* END TAG CLEANING */


                    newJournalMap.put("timestampdate", new AttributeValue().withN("" + timestampdate));
                    // The day and millisecond values form the hash/range key of JournalEntries.
                    // The remaining attributes start both counters at zero and both sets at the
                    // "none" placeholder.
                    newJournalMap.put("timestamptime", new AttributeValue().withN("" + timestamptime));
                    newJournalMap.put("author", new AttributeValue().withS(User.currentUserEmail));
                    newJournalMap.put("tagIDs", new AttributeValue().withSS(tags));
                    newJournalMap.put("entry", new AttributeValue().withS(journalEntry));
                    newJournalMap.put("encouragements", new AttributeValue().withSS("none")); // DynamoDB requires at least one element
                    newJournalMap.put("prayers", new AttributeValue().withSS("none"));
                    newJournalMap.put("numberOfEncouragements", new AttributeValue().withN("0"));
                    newJournalMap.put("numberOfPrayers", new AttributeValue().withN("0"));
                    newJournalMap.put("ebenezerStone", new AttributeValue().withS("none"));
                    newJournalMap.put("private", new AttributeValue().withS("false"));
                    newJournalMap.put("filePath", new AttributeValue().withS(filePath));
                    newJournalMap.put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));

                // Check if an item that uses this timestamp already exists. If not, add a new item.
                    // Build our map of attributes that our primary key uses. The table is set up with HASH/RANGE key.
                    Map<String, AttributeValue> key = new HashMap<>();
                    key.put("timestampdate", new AttributeValue().withN("" + timestampdate));
                    key.put("timestamptime", new AttributeValue().withN("" + timestamptime));
                    // Only the two key attributes are fetched, because the result is used just to
                    // see whether an item already exists at this key.
                    GetItemRequest getItemRequest = new GetItemRequest()
                        .withTableName("JournalEntries")
                        .withKey(key)
                        .withAttributesToGet(Arrays.asList("timestampdate", "timestamptime"));
                // Try to check if the item exists.
                    Future<GetItemResult> result = MainActivity.clientManager.ddb().getItemAsync(getItemRequest);
                    // Blocks the UI thread until DynamoDB answers. Future.get wraps a failure in
                    // ExecutionException, so a service error here reaches the generic catch, and
                    // its message is shown in a dialog.
                    GetItemResult realtimeResult = result.get();
                    // When an item already has this key, none of the writes or the upload happen,
                    // but the code after this block still opens MyJournal and finishes.
                    if (realtimeResult.getItem() == null) {
                        ArrayList<String> tagsInArrayListForm = new ArrayList<>();
                        for(int j = 0; j < tags.length; j++)
                            tagsInArrayListForm.add(tags[j]);
                        // Updates the Tags table and writes the per-tag copies first.
                        // batchProcessItems catches its own exceptions, so a failure there does
                        // not stop the journal put that follows.
                        batchProcessItems(tagsInArrayListForm, timestamptime);
                    // Add the item since it does not exist yet, so this timestamp stays unique.
                        PutItemRequest newJournalRequest = new PutItemRequest()
                                .withTableName("JournalEntries")
                                .withItem(newJournalMap);

                        Future<PutItemResult> pir = MainActivity.clientManager.ddb().putItemAsync(newJournalRequest);
                        // Waits for the main put, so its failure goes to the catch blocks before
                        // the secondary tables are written.
                        pir.get();
                        Map<String, AttributeValue> newUserJournalMap = new HashMap<>();
                        newUserJournalMap.put("username", new AttributeValue().withS(User.currentUserEmail));
                        newUserJournalMap.put("timestamptime", new AttributeValue().withN("" + timestamptime));
                        newUserJournalMap.put("author", new AttributeValue().withS(User.currentUserEmail));
                        newUserJournalMap.put("tagIDs", new AttributeValue().withSS(tags));
                        newUserJournalMap.put("entry", new AttributeValue().withS(journalEntry));
                        newUserJournalMap.put("encouragements", new AttributeValue().withSS("none")); // DynamoDB requires at least one element
                        newUserJournalMap.put("prayers", new AttributeValue().withSS("none"));
                        newUserJournalMap.put("numberOfEncouragements", new AttributeValue().withN("0"));
                        newUserJournalMap.put("numberOfPrayers", new AttributeValue().withN("0"));
                        newUserJournalMap.put("ebenezerStone", new AttributeValue().withS("none"));
                        newUserJournalMap.put("private", new AttributeValue().withS("false"));
                        newUserJournalMap.put("filePath", new AttributeValue().withS(filePath));
                        newUserJournalMap.put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));

                        // Carries the same fields as the JournalEntries item, but is keyed by
                        // username (the author's email) and timestamptime instead of by day and
                        // time.
                        PutItemRequest newUserJournalRequest = new PutItemRequest()
                                .withTableName("FindJournalEntryByUser")
                                .withItem(newUserJournalMap);

                        Map<String, AttributeValue> newUserJournalMapForStageOfLifeTable = new HashMap<>();
                        // Here stageAndTag holds the stage of life alone; batchProcessItems writes
                        // further items to this table whose stageAndTag is the stage followed by
                        // one tag.
                        newUserJournalMapForStageOfLifeTable.put("stageAndTag", new AttributeValue().withS(User.currentStageOfLife));
                        newUserJournalMapForStageOfLifeTable.put("timestamptime", new AttributeValue().withN("" + timestamptime));
                        newUserJournalMapForStageOfLifeTable.put("author", new AttributeValue().withS(User.currentUserEmail));
                        newUserJournalMapForStageOfLifeTable.put("tagIDs", new AttributeValue().withSS(tags));
                        newUserJournalMapForStageOfLifeTable.put("entry", new AttributeValue().withS(journalEntry));
                        newUserJournalMapForStageOfLifeTable.put("encouragements", new AttributeValue().withSS("none")); // DynamoDB requires at least one element
                        newUserJournalMapForStageOfLifeTable.put("prayers", new AttributeValue().withSS("none"));
                        newUserJournalMapForStageOfLifeTable.put("numberOfEncouragements", new AttributeValue().withN("0"));
                        newUserJournalMapForStageOfLifeTable.put("numberOfPrayers", new AttributeValue().withN("0"));
                        newUserJournalMapForStageOfLifeTable.put("ebenezerStone", new AttributeValue().withS("none"));
                        newUserJournalMapForStageOfLifeTable.put("private", new AttributeValue().withS("false"));
                        newUserJournalMapForStageOfLifeTable.put("filePath", new AttributeValue().withS(filePath));
                        newUserJournalMapForStageOfLifeTable.put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));

                        PutItemRequest newUserJournalRequestForStageOfLifeTable = new PutItemRequest()
                                .withTableName("FindJournalEntryByStageOfLife")
                                .withItem(newUserJournalMapForStageOfLifeTable);

                        // These two puts and the update below are sent without waiting on their
                        // futures, so the flow moves on to the upload and navigation before they
                        // complete.
                        MainActivity.clientManager.ddb().putItemAsync(newUserJournalRequest);
                        MainActivity.clientManager.ddb().putItemAsync(newUserJournalRequestForStageOfLifeTable);

                        ArrayList<String> fjtbuTimestamps = new ArrayList<>();
                        fjtbuTimestamps.add("" + timestamptime);

                        Map<String, AttributeValueUpdate> newFindJournalTimestampsByUserMap = new HashMap<>();
                        Map<String, AttributeValue> newFindJournalTimestampsByUserMapKey = new HashMap<>();

                        newFindJournalTimestampsByUserMapKey.put("username",  new AttributeValue().withS(User.currentUserEmail));

                        // ADD on a number set merges this one timestamp into the user's
                        // "timestamps" set, and UpdateItem creates the item if the user has none
                        // yet. Adding a value that is already present leaves the set unchanged.
                        newFindJournalTimestampsByUserMap.put("timestamps",
                                new AttributeValueUpdate().withAction(AttributeAction.ADD).withValue(new AttributeValue().withNS((fjtbuTimestamps))));

                        UpdateItemRequest newfjtbuRequest = new UpdateItemRequest()
                                .withTableName("FindJournalTimestampsByUser")
                                .withKey(newFindJournalTimestampsByUserMapKey)
                                .withAttributeUpdates(newFindJournalTimestampsByUserMap);

                        MainActivity.clientManager.ddb().updateItemAsync(newfjtbuRequest);
/*  BEGIN S3 UPLOAD CODE  */
                        AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);

                        // TransferManager is built from the credentials held in shared
                        // preferences. upload() starts the transfer in the background and returns
                        // at once, so the upload may still be running after the activity finishes.
                        TransferManager s3Client = new TransferManager(credentials);
                        ObjectMetadata contentMetaDataLength = new ObjectMetadata();
                        contentMetaDataLength.setContentLength(contentLength);
                        PutObjectRequest por = new PutObjectRequest(
                                "faithapps/journalpictures",
                                timestamptime + ".bmp", // the file actually holds WebP or JPEG data
                                new File(filePath));
                        s3Client.upload(por);

/*  END S3 UPLOAD CODE  */
                        deleteEntry("", "", ""); // clear the locally saved draft after publishing
                        // Both calls write the same empty draft, "Entry:Tags:FilePath:", which
                        // readSavedEntry later parses to empty text and tags and the
                        // "defaultToTag" path.
                        saveEntry("", "", "");
                    }

                    // Runs whether or not the item already existed, leaving this screen for
                    // MyJournal.
                    Intent returnToListView = new Intent(AddNewJournalEntry.this, MyJournal.class)
                            .putExtra("parent", intendedDestination);
                    startActivity(returnToListView);
                    finish();


                } catch (AmazonServiceException ase) {

                } catch (Exception e) {
                    // Any other failure shows the exception message in a dialog; the typed text
                    // stays in the entry box.
                    CustomDialogClass cdd = new CustomDialogClass(AddNewJournalEntry.this);
                    cdd.show();
                    cdd.setMessageText(e.getMessage());
                }

            }
            else{
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
                String autoSaveJournalEntry = entry.getText().toString();
                String autoSaveSelectedTags = tagIDs.getText().toString();
                // Saves the same three fields as the navigation buttons, but the message tells the
                // user that the entry still has to be published.
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);

                CustomDialogClass cdd = new CustomDialogClass(AddNewJournalEntry.this);
                cdd.show();
                cdd.setMessageText("A draft has been saved. You will need to publish when your Internet connection returns. The app will now exit.");
                cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
            }
        }
    };

    /**
     * One step of the auto-save loop. onPreExecute reads the views on the UI thread,
     * doInBackground writes the draft or sleeps 500 ms, and onPostExecute shows the saved message
     * and starts a fresh task, because an AsyncTask instance can run only once.
     */
    class ScrollTimer extends AsyncTask<Integer, Integer, Integer> {
        /**
         * Set by finish() and onDestroy(). Together with cancel(true), which also skips onPostExecute, it
         * stops the chain from rescheduling.
         */
        public boolean activityEnding;
        /**
         * Snapshots taken on the UI thread, so doInBackground never touches the views.
         */
        String autoSaveJournalEntry = "";
        String autoSaveSelectedTags = "";
        /**
         * Starts false in every new task, so a save happens only in the step whose onPreExecute
         * saw enough growth.
         */
        boolean save = false;

        @Override
        protected void onPreExecute(){
            if(!activityEnding){
                EditText entry = (EditText)findViewById(R.id.journalEntry);
                MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView) findViewById(R.id.tags);
                autoSaveJournalEntry = entry.getText().toString();
                autoSaveSelectedTags = tagIDs.getText().toString();
                // Saves only when a field grew by more than ten characters since the last save.
                // Example: with 20 stored, 31 characters triggers a save and stores 31. Deleting
                // back to 25 does not save, because shrinking never passes this test; it only
                // hides the saved message.
                if((entry.getText().toString().length() > previousNumberOfCharacters + 10) || (autoSaveSelectedTags.length() > previousNumberOfTags + 10)) {
                    previousNumberOfCharacters = entry.getText().toString().length();
                    previousNumberOfTags = autoSaveSelectedTags.length();
                    save = true;

                }
                else if(entry.getText().toString().length() != previousNumberOfCharacters || (autoSaveSelectedTags.length() != previousNumberOfTags)){
                    // Any smaller change hides the "saved" message, since the views no longer
                    // match what was written.
                    TextView autoSaveText = (TextView)findViewById(R.id.autoSaveMessage);
                    autoSaveText.setVisibility(TextView.GONE);
                }
            }

        }

        @Override
        protected Integer doInBackground(Integer... arg0) {

            if(save){
                saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);
            }
            else {
                // With nothing to save, the sleep paces the loop at roughly two passes a second.
                // cancel(true) interrupts the sleep, and the empty catch absorbs the
                // InterruptedException.
                try { Thread.sleep(500); } catch (Exception e) {}
            }
            return arg0[0];
        }

        @Override
        protected void onPostExecute(Integer result){

            // The message is shown on the UI thread once the write in doInBackground has finished.
            if(save){
                TextView autoSaveText = (TextView)findViewById(R.id.autoSaveMessage);
                autoSaveText.setVisibility(TextView.VISIBLE);
            }

            // Chains the next step unless the activity is ending. The new task becomes
            // nextScrollTimer before it runs, so a later finish() marks and cancels that task.
            if(!activityEnding){
                nextScrollTimer = new ScrollTimer();
                if(!Utilities.isVersionBelowHoneyComb()){
                    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
                }
                else{
                    nextScrollTimer.execute(0);
                }

            }
        }
    }


    /**
     * Overridden so every finishing path stops the auto-save chain. Without it, the loop would keep
     * running against a finished activity.
     */
    public void finish() {
        Utilities.hideSoftKeyboard(this);
        // Only the current task needs marking, because onPostExecute installs each successor in
        // nextScrollTimer before starting it.
        if(nextScrollTimer != null) {  // stop the auto-save loop
            nextScrollTimer.activityEnding = true;
            nextScrollTimer.cancel(true);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if(nextScrollTimer != null) {  // stop the auto-save loop also when destroyed without finish()
            nextScrollTimer.activityEnding = true;
            nextScrollTimer.cancel(true);
        }
        super.onDestroy();
    }

    public void onPause(){
        Utilities.updatePreferences(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_new_journal_entry, menu);
        return true;
    }

    public void onBackPressed() {
        // Offline, Back does not leave at once: it saves the draft and leaves closing to the
        // dialog's OK button. Online, it opens MyJournal and finishes.
        if(!isOnline()){
/* BEGIN LOCAL DRAFT SAVE AND CUSTOM DIALOG BOX */
            EditText entry = (EditText)findViewById(R.id.journalEntry);
            MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
            String autoSaveJournalEntry = entry.getText().toString();
            String autoSaveSelectedTags = tagIDs.getText().toString();
            saveEntry(autoSaveJournalEntry, autoSaveSelectedTags, filePath);
            CustomDialogClass cdd = new CustomDialogClass(AddNewJournalEntry.this);
            cdd.show();
            cdd.setMessageText("A draft has been saved. The app will now exit.");
            cdd.okButton.setOnClickListener(cddButton);
/* END LOCAL DRAFT SAVE */
        }
        else {
            Intent myJournal = new Intent(AddNewJournalEntry.this, MyJournal.class);
            startActivity(myJournal);
            finish();
        }

    }

    /**
     * True only when an active network exists and reports itself connected; it does not test
     * whether DynamoDB or S3 can be reached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Maps the screen name taken from HierarchyControl's back stack to the activity to open,
     * giving each its own parent extra; an unrecognized name just finishes this activity.
     */
    private void decideDestinationAndExecute(){

        intendedDestination = HierarchyControl.getDestinationFromBackStack();
        if(intendedDestination.equals("MainActivity")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, MainActivity.class);
            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("MyCommunity")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, MyCommunity.class)
                    .putExtra("parent", "MainActivity");

            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("MyJournal")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, MyJournal.class)
                    .putExtra("parent", "MainActivity");

            startActivity(mainActivity);
            finish();
        }

        else if(intendedDestination.equals("Notifications")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, Notifications.class)
                    .putExtra("parent", "MainActivity");

            startActivity(mainActivity);
            finish();
        }


        else if(intendedDestination.equals("MyFollowers")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, MyFollowers.class)
                    .putExtra("parent", "MyCommunity");
            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("PeopleIFollow")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, PeopleIFollow.class)
                    .putExtra("parent", "MyCommunity");
            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("GenericUser")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, GenericUser.class)
                    .putExtra("parent", "MainActivity");
            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("DetailView")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, DetailView.class)
                    .putExtra("parent", "MainActivity");
            startActivity(mainActivity);
            finish();
        }
        else if(intendedDestination.equals("SearchByTag")){
            Intent mainActivity = new Intent(AddNewJournalEntry.this, SearchByTag.class);
            startActivity(mainActivity);
            finish();
        }
        else{
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        try {
                // A cancelled picker gives a non-OK result, so nothing changes and filePath keeps
                // its previous value.
                if(resultCode == RESULT_OK){
                    Uri uri = imageReturnedIntent.getData();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    InputStream in = null;
                    try {
                        in = getContentResolver().openInputStream(uri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

            /*  BEGIN DOWNSAMPLING: read the bounds first, then pick inSampleSize */

                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and
                // returns no bitmap. It consumes the stream, which is why the URI is opened again
                // below.
                BitmapFactory.decodeStream(in, null, options);

                // Calculate inSampleSize
                int bitmapHeight = options.outHeight;
                int bitmapWidth = options.outWidth;

                // The factor depends on the larger side. A 4000x3000 photo is not over 4000 but is
                // over 2000, so inSampleSize 4 decodes it at about 1000x750, a quarter of each
                // side.
                if (bitmapWidth > 4000 || bitmapHeight > 4000) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 8;
                }
                else if (bitmapWidth > 2000 || bitmapHeight > 2000) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 4;
                }
                else if (bitmapWidth > 1000 || bitmapHeight > 1000) {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = 2;
                }
                else {
                    // Images of 1000 px or less on both sides decode at full size.
                    options.inJustDecodeBounds = false;
                }
            /*  END DOWNSAMPLING  */

                // open a stream from the URI
                try {
                    in = getContentResolver().openInputStream(uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                ExifInterface exif = null;
                // This is the real decode with the chosen sample size; the crop below measures
                // this reduced bitmap.
                Bitmap bitmap1 = BitmapFactory.decodeStream(in,null, options);


//*************EXIF SECTION
                try {
                    // ExifInterface needs a file path, so getPath resolves one from the URI. When
                    // that fails, exif stays null and orientation defaults to normal, so the image
                    // is not rotated.
                    exif = new ExifInterface(getPath(uri));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int orientation = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // Only the three rotation values are handled; mirrored orientations fall through
                // and leave the matrix as the identity.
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
//**************END EXIF SECTION

                // crop a centered 561x413 area, clamped to the bitmap size
                int startXCoordinate = (bitmap1.getWidth()/2) - 281;
                // Takes a centered 561x413 crop. A 1000x750 bitmap gives a start of (219, 168), so
                // the window spans 219 to 780 by 168 to 581. A 400x300 bitmap pushes both starts
                // below zero, so they become 0 and the size shrinks to 400x300, the whole image.
                int startYCoordinate = (bitmap1.getHeight()/2) - 207;
                int width = 561;
                int height = 413;
                if(startXCoordinate < 0){
                    startXCoordinate = 0;
                }
                if(startYCoordinate < 0){
                    startYCoordinate = 0;
                }
                if(width > bitmap1.getWidth()){
                    width = bitmap1.getWidth();
                }
                if(height > bitmap1.getHeight()){
                    height = bitmap1.getHeight();
                }

                // createBitmap crops first and then applies the matrix to the cropped region, so a
                // 90 or 270 degree rotation yields a 413x561 result.
                bitmap1 = Bitmap.createBitmap(bitmap1, startXCoordinate, startYCoordinate, width, height, matrix, true);

                // Every pick uses the same cache file name, so a new image overwrites the previous
                // one.
                File file = new File(getCacheDir(), "photo2.jpg");
                try {
                    file.createNewFile();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    // Uses WebP at quality 35 on Ice Cream Sandwich and later, otherwise JPEG at
                    // 27; the file keeps its .jpg name either way.
                    if (!Utilities.isVersionBelowIceCreamSandwich()) {
                        bitmap1.compress(Bitmap.CompressFormat.WEBP, 35, bos);
                    }
                    else {
                        bitmap1.compress(Bitmap.CompressFormat.JPEG, 27, bos);
                    }
                    byte[] bitmapdata = bos.toByteArray();

                    //write the bytes in file
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write(bitmapdata);
                    fos.flush();
                    fos.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }

                // Runs after the write even when the write threw and was caught, so filePath then
                // names the cache file.
                filePath = file.getAbsolutePath();
            }
        } catch (Exception e) {}
    }

// Convert the selected image URI to a file path
    public String getPath(Uri uri) {
        // Asks the content resolver for the MediaStore DATA column of the URI. When the provider
        // returns no cursor, the URI's own path is used instead, and a null URI gives null.
        String selected_image = null;
        if (uri != null) {
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if(cursor!=null){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                selected_image = cursor.getString(column_index);
            } else{
                selected_image = uri.getPath();
            }
        }
        return selected_image;
    }

    /**
     * Raises the popularity of each tag in the Tags table, then writes one copy of the entry per
     * tag into the by-tag and by-stage tables. tagArray arrives already deduplicated from
     * publishButton; the LinkedHashSet repeats that while keeping the order.
     */
    private void batchProcessItems(ArrayList<String> tagArray, long timestamptime) {
        try {
            EditText text = (EditText) findViewById(R.id.journalEntry);
            String table1Name = "Tags";

            Map<String, KeysAndAttributes> requestItems = new HashMap<>();
            List<Map<String, AttributeValue>> tableKeys = new ArrayList<>();
            Set<String> tagLinkedHashSet = new LinkedHashSet<>();

            for(String tag: tagArray) {
                tagLinkedHashSet.add(tag);
            }

            ArrayList<String> tagHashSet = new ArrayList<>();
            ArrayList<String> tagImageSet = new ArrayList<>();
            ArrayList<String> tagPopularity = new ArrayList<>();

            for(String tag: tagLinkedHashSet) {
                tagHashSet.add(tag);
            }

            // Builds one key map per tag, keyed by tagName, for a single BatchGetItem on Tags.
            for (String tagName : tagHashSet) {
                tableKeys.add(new HashMap<String, AttributeValue>());
                tableKeys.get(tableKeys.size() - 1).put("tagName", new AttributeValue().withS(tagName));
            }

            requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));
            BatchGetItemResult result;

            BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();

            // Repeats while DynamoDB reports unprocessed keys, resending only those keys each
            // time.
            do {
                System.out.println("Making the request.");
                batchGetItemRequest.withRequestItems(requestItems);

                Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
                result = futureResult.get();

                List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);

            // Process table 1's results. Results are unordered.
                if (table1Results != null) {
                    ArrayList<String> tagNamesFound = new ArrayList<>();
                    for (Map<String, AttributeValue> row : table1Results)
                        tagNamesFound.add(row.get("tagName").getS());

                    // Rows come back in no particular order, so each tag is looked up by name in
                    // tagNamesFound. tagImageSet and tagPopularity are filled in tagHashSet order,
                    // so index i matches across all three lists in the write loop.
                    for (int i = 0; i < tagHashSet.size(); i++) {
                        if (tagNamesFound.contains(tagHashSet.get(i))) {
                            tagImageSet.add(table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("filePath").getS());
                            String popularityInStringFormat = table1Results.get(tagNamesFound.indexOf(tagHashSet.get(i))).get("popularity").getN();
                            long popularityInLongFormat = 0;
                            // Builds the number from its decimal digits: "42" gives 4×10 + 2×1 =
                            // 42, and the +1 below makes it 43.
                            for (int j = 0; j < popularityInStringFormat.length(); j++) {   // parse the decimal digits
                               popularityInLongFormat += ((long)(popularityInStringFormat.charAt(j) - 48) *
                                   (long)Math.pow(10, popularityInStringFormat.length() - 1 - j));
                            }
                            popularityInLongFormat += 1;
                            tagPopularity.add(popularityInLongFormat + "");
                        }
                        else {
                            // A tag not yet in Tags starts with the image "default" and popularity
                            // 1.
                            tagImageSet.add("default");
                            tagPopularity.add("1");
                        }

                    }

                }

                // Check for unprocessed keys which could happen if you exceed provisioned throughput.
                for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()) {
                    System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
                }
                requestItems = result.getUnprocessedKeys();
            } while (result.getUnprocessedKeys().size() > 0);

            try {

            // BEGIN FOR TAGS TABLE
                Map<String, List<WriteRequest>> requestItemsForBatchWrite = new HashMap<>();
                ArrayList<Map<String, AttributeValue>> forumItem = new ArrayList<>();
                List<WriteRequest> forumList = new ArrayList<>();

                // Each PutRequest replaces the whole Tags item for its tag, writing back the image
                // path and the incremented popularity.
                for (int i = 0; i < tagHashSet.size(); i++) {
                    forumItem.add(new HashMap<String, AttributeValue>());
                    forumItem.get(forumItem.size() - 1).put("tagName", new AttributeValue().withS(tagHashSet.get(i)));
                    forumItem.get(forumItem.size() - 1).put("filePath", new AttributeValue().withS(tagImageSet.get(i)));
                    forumItem.get(forumItem.size() - 1).put("popularity", new AttributeValue().withN(tagPopularity.get(i)));
                      forumList.add(new WriteRequest().withPutRequest(new PutRequest().withItem(forumItem.get(forumItem.size() - 1))));
                }

                requestItemsForBatchWrite.put(table1Name, forumList);
                BatchWriteItemResult realTimeResultForBatchWrite;

                BatchWriteItemRequest batchWriteItemRequest = new BatchWriteItemRequest()
                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);

                // Resends the unprocessed items returned by each call until none remain.
                do {
                    System.out.println("Making the request.");
                    batchWriteItemRequest.withRequestItems(requestItemsForBatchWrite);

                    Future<BatchWriteItemResult> resultForBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteItemRequest);
                    realTimeResultForBatchWrite = resultForBatchWrite.get();

                // We need to handle unprocessed items so that they are retried.
                    requestItemsForBatchWrite = realTimeResultForBatchWrite.getUnprocessedItems();
                }
                while (realTimeResultForBatchWrite.getUnprocessedItems().size() > 0);
            // END FOR TAGS TABLE

            // BEGIN FOR JOURNAL ENTRY BY TAG / STAGE OF LIFE TABLES
                Map<String, List<WriteRequest>> requestItemsForJETBatchWrite = new HashMap<>();

                ArrayList<Map<String, AttributeValue>> forumItemForJET = new ArrayList<>();
                List<WriteRequest> forumListForJET = new ArrayList<>();

                for (int i = 0; i < tagHashSet.size(); i++) {
                    forumItemForJET.add(new HashMap<String, AttributeValue>());
                    // The key joins stage of life and tag with no separator; for example, stage
                    // "S" and tag "grief" give "Sgrief".
                    forumItemForJET.get(forumItemForJET.size() - 1).put("stageAndTag", new AttributeValue()
                            .withS(User.currentStageOfLife + tagHashSet.get(i)));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("tag", new AttributeValue().withS(tagHashSet.get(i)));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("username", new AttributeValue().withS(User.currentUserEmail));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("author", new AttributeValue().withS(User.currentUserEmail));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("tagIDs", new AttributeValue().withSS(tagHashSet));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("entry", new AttributeValue().withS(journalEntry));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("encouragements", new AttributeValue().withSS("none")); // DynamoDB requires at least one element
                    forumItemForJET.get(forumItemForJET.size() - 1).put("prayers", new AttributeValue().withSS("none"));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("numberOfEncouragements", new AttributeValue().withN("0"));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("numberOfPrayers", new AttributeValue().withN("0"));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("ebenezerStone", new AttributeValue().withS("none"));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("private", new AttributeValue().withS("false"));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("filePath", new AttributeValue().withS(filePath));
                    forumItemForJET.get(forumItemForJET.size() - 1).put("stageOfLife", new AttributeValue().withS(User.currentStageOfLife));
                    forumListForJET.add(new WriteRequest().withPutRequest(new PutRequest().withItem
                            (forumItemForJET.get(forumItemForJET.size() - 1))));
                }

                // The same list of write requests goes to both tables, so each tag yields one item
                // in FindJournalEntryByTag and one in FindJournalEntryByStageOfLife.
                requestItemsForJETBatchWrite.put("FindJournalEntryByTag", forumListForJET);
                requestItemsForJETBatchWrite.put("FindJournalEntryByStageOfLife", forumListForJET);

                BatchWriteItemResult realTimeResultForJETBatchWrite;

                BatchWriteItemRequest batchWriteForJETItemRequest = new BatchWriteItemRequest()
                    .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);

                do {
                    System.out.println("Making the request.");
                    batchWriteForJETItemRequest.withRequestItems(requestItemsForJETBatchWrite);

                    Future<BatchWriteItemResult> resultForJETBatchWrite = MainActivity.clientManager.ddb().batchWriteItemAsync(batchWriteForJETItemRequest);
                    realTimeResultForJETBatchWrite = resultForJETBatchWrite.get(); // await
                // We need to handle unprocessed items so that they are retried.
                    requestItemsForJETBatchWrite = realTimeResultForJETBatchWrite.getUnprocessedItems();
                }
                while (realTimeResultForJETBatchWrite.getUnprocessedItems().size() > 0);
            // END FOR JOURNAL ENTRY BY TAG / STAGE OF LIFE TABLES

               } catch (Exception ase) {
                   System.err.println("Failed to retrieve items: ");
                   ase.printStackTrace(System.err);
               }

           }
           catch (AmazonServiceException e) {
               System.err.println("Failed to retrieve items.");
           }
           catch (InterruptedException e) {
               e.printStackTrace();
           }
           catch (Exception e) {
               e.printStackTrace();
           }
    }

    /**
     * Overwrites the draft file with the three fields, in the same layout as saveEntry;
     * publishButton passes empty strings to clear it.
     */
    private void deleteEntry(String entry, String tags, String filePath) {
        try
        {
            // MODE_PRIVATE opens the app-private file for writing from the start, so it replaces
            // any earlier draft rather than appending to it.
            FileOutputStream outputStream = openFileOutput("SavedJournal", Context.MODE_PRIVATE);

            String entryToBeSaved = "Entry:" + entry + "Tags:" + tags + "FilePath:" + filePath;

            outputStream.write(entryToBeSaved.getBytes());
            outputStream.close();
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    private void saveEntry(String entry, String tags, String filePath) {
        try
        {
            FileOutputStream outputStream = openFileOutput("SavedJournal", Context.MODE_PRIVATE);

            // The layout is "Entry:" then the text, "Tags:" then the tags, "FilePath:" then the
            // path, with no escaping; readSavedEntry splits on these markers. getBytes uses the
            // platform default charset, the same one InputStreamReader uses when reading the file
            // back.
            String entryToBeSaved = "Entry:" + entry + "Tags:" + tags + "FilePath:" + filePath;

            outputStream.write(entryToBeSaved.getBytes());
            outputStream.close();
        }
        catch (Exception ioe) {
            ioe.printStackTrace();
        }
    }

    private void readSavedEntry(){
            EditText entryEditText = (EditText)findViewById(R.id.journalEntry);
            try {
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // catch leaves the views and fields as they were.
                FileInputStream journalInputStream = openFileInput("SavedJournal");

                InputStreamReader journalReader = new InputStreamReader(journalInputStream);

                StringBuilder journalToBeReturnedFromSharedPreferences = new StringBuilder();
                char[] buf = new char[1024];
                int len;

                // Reads the whole file in chunks of 1024 chars.
                while ((len = journalReader.read(buf)) > 0) {
                    journalToBeReturnedFromSharedPreferences.append(buf, 0, len);
                }

                // Worked example: "Entry:helloTags:griefFilePath:/c/p.jpg" has "Tags:" at 11 and
                // "FilePath:" at 21, so the text is chars 6 to 10 ("hello"), the tags are chars 16
                // to 20 ("grief"), and the path starts at 30.
                int JOURNAL_START = 6;
                // Using lastIndexOf means journal text containing "Tags:" still splits at the
                // marker saveEntry wrote, because that marker comes after the text.
                int journalEnd = journalToBeReturnedFromSharedPreferences.lastIndexOf("Tags:");
                int TAG_START = journalEnd + 5;
                int tagEnd = journalToBeReturnedFromSharedPreferences.lastIndexOf("FilePath:");
                int FILE_PATH_START = tagEnd + 9;

                journalEntry = journalToBeReturnedFromSharedPreferences.substring(JOURNAL_START, journalEnd);
                selectedTags = journalToBeReturnedFromSharedPreferences.substring(TAG_START, tagEnd);
                filePath = journalToBeReturnedFromSharedPreferences.substring(FILE_PATH_START, journalToBeReturnedFromSharedPreferences.length());

                // An empty draft, "Entry:Tags:FilePath:", ends in an empty path and lands here.
                if (filePath.length() < 1) { // no image saved
                    filePath = "defaultToTag";
                }

                entryEditText.setText(journalEntry);

                EditText tagEditText = (EditText)findViewById(R.id.tags);
                tagEditText.setText(selectedTags);

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
    }

    /**
     * Asks for confirmation through CustomDialogDeleteClass, which receives this activity and its
     * screen name.
     */
    View.OnClickListener deleteButton = new View.OnClickListener(){
        public void onClick(View v){

            CustomDialogDeleteClass cdd = new CustomDialogDeleteClass(thisActivity, "AddNewJournalEntry");
            cdd.show();
            cdd.setMessageText("Are you sure you want to delete?");

        }
    };

    /**
     * Empties both fields and resets the image path to the marker, then overwrites the draft, so
     * the next readSavedEntry restores empty fields.
     */
    public void delete(){
        EditText entry = (EditText)findViewById(R.id.journalEntry);
        MultiAutoCompleteTextView tagIDs = (MultiAutoCompleteTextView)findViewById(R.id.tags);
        entry.setText("");
        tagIDs.setText("");
        filePath = "defaultToTag";
        saveEntry("", "", "");
    }
}
