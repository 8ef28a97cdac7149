/*
 * Binds journal entries, each a map of attribute names to DynamoDB attribute values, to reusable
 * list_card rows, and builds presigned S3 URLs for their journal and author pictures. getView
 * inflates or reuses a row and blanks every field. It fills the row through populateView only
 * after setFullLoadNeeded(true) has been called. updateBitmaps and updateAuthorBitmaps store
 * bitmaps by row position in caches pruned to the parent list's visible range, and populateView
 * draws a cached bitmap instead of loading when one exists for the row. Row and tag click
 * listeners pass the chosen entry or tag to other screens through their static fields.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class ListViewArrayAdapter extends DefaultArrayAdapter {

  /**
   * Supplies the first and last visible positions used to prune the bitmap caches, so set it
   * through setParentListView before images start arriving.
   */
  BlockingListView  parentListView = null;
  /**
   * When false, getView only blanks rows and never calls populateView, so the list shows
   * placeholders until this is switched on and the rows are drawn again.
   */
  boolean           fullLoadNeeded = false;
  public View       activeAdView = null;
  public View       activeAdViewView = null;
  private boolean   blockReloads = false;
  /**
   * bitmaps and ints are parallel lists: ints.get(i) is the row position whose journal picture is
   * bitmaps.get(i). Every add and remove touches both at the same index to keep them aligned.
   */
  private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
  /**
   * Same parallel layout as bitmaps and ints, for author pictures: authorInts.get(i) is the
   * position for authorBitmaps.get(i).
   */
  private ArrayList<Bitmap> authorBitmaps = new ArrayList<Bitmap>();
  private ArrayList<Integer> ints = new ArrayList<Integer>();
  private ArrayList<Integer> authorInts = new ArrayList<Integer>();
  /**
   * Credentials are read from stored preferences when the adapter is built. The one client made
   * from them signs every URL from generateJournalURL and generateAuthorURL.
   */
  AWSCredentials            credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
  AmazonS3Client            s3Client = new AmazonS3Client(credentials);
  /**
   * Holds the same twenty tag names that setImageResourceBasedOnTagList maps to drawables; it is
   * filled in the constructor.
   */
  ArrayList<String>         stringArray = new ArrayList<String>();
  /**
   * whenPosted, whenPostedInHumanReadableFormat, currentTime and timePosted are scratch values
   * that populateView overwrites for each row, so they only hold the last row's values.
   */
  String                    whenPosted = "";
  String                    whenPostedInHumanReadableFormat = "";
  Date                      currentTime = new Date();
  String                    timePosted = "";
  /**
   * Shared response headers asking S3 to serve the object as image/bmp; the constructor sets its
   * content type once.
   */
  ResponseHeaderOverrides   override = new ResponseHeaderOverrides();
  private final Activity    context;
  /**
   * Backing data with one item per row, indexed by list position; populateView and journalButton
   * both read it by that index.
   */
  private final ArrayList<Map<String, AttributeValue>> names;
  DisplayMetrics            metrics;
  Typeface                  karla;
  Typeface                  quickSand;
  Typeface                  quickSandBold;
  
  public ListViewArrayAdapter(Activity context, ArrayList<Map<String, AttributeValue>> names) {
    super(context, R.layout.list_card, names);
     this.context = context;
    this.names = names;
    // The three typefaces are loaded from assets once here and applied to each newly inflated row
    // in getView.
    metrics = context.getResources().getDisplayMetrics();
    karla = Typeface.createFromAsset(context.getAssets(), "fonts/karla_regular.ttf");
    quickSand = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_regular.ttf");
    quickSandBold = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_bold.ttf");
    override.setContentType("image/bmp");
    stringArray.add("addiction");
    stringArray.add("boundaries");
    stringArray.add("depression");
    stringArray.add("divorce");
    stringArray.add("family");
    stringArray.add("forgive");
    stringArray.add("friends");
    stringArray.add("grace");
    stringArray.add("grateful");
    stringArray.add("grief");
    stringArray.add("health");
    stringArray.add("infidelity");
    stringArray.add("intimacy");
    stringArray.add("loneliness");
    stringArray.add("love");
    stringArray.add("money");
    stringArray.add("parenting");
    stringArray.add("pregnancy");
    stringArray.add("relationships");
    stringArray.add("school");
  }
  
  public void setFullLoadNeeded(boolean paraLoad) {
    fullLoadNeeded = paraLoad;
  }
  
  public void setBlockReloads(boolean paraBlock) {
    blockReloads = paraBlock;
  }
  
  @Override
  public void setParentListView(BlockingListView blockingList) {
    parentListView = blockingList;
  }
  
  /**
   * Stores a loaded journal bitmap for a row position. It first drops every cached entry whose
   * position lies outside the window from one row above the first visible row to the last visible
   * row, then appends the new pair. Example: with rows 5 to 9 visible, entries for 4 to 9 stay,
   * and one for 2 or 12 is dropped. Any exception is swallowed, leaving the caches as they were at
   * that point.
   */
  @Override
  public void updateBitmaps(int position, Bitmap bitmap) {
    try {
      for (int i = 0; i < ints.size(); i++) {
        if (ints.get(i) < parentListView.getFirstVisiblePosition() - 1 || ints.get(i) > parentListView.getLastVisiblePosition()) {
          bitmaps.remove(i);
          ints.remove(i);
          // Step back so the element that shifted into index i after the removal is checked too.
          i--;
        }
      }
      ints.add(position);
      bitmaps.add(bitmap);
    } catch (Exception e) {
    }
  }
  
  /**
   * Same pruning and append as updateBitmaps, applied to the author caches.
   */
  @Override
  public void updateAuthorBitmaps(int position, Bitmap bitmap) {
    try {
      for (int i = 0; i < authorInts.size(); i++) {
        if (authorInts.get(i) < parentListView.getFirstVisiblePosition() - 1 || authorInts.get(i) > parentListView.getLastVisiblePosition()) {
          authorBitmaps.remove(i);
          authorInts.remove(i);
          i--;
        }
      }
      authorInts.add(position);
      authorBitmaps.add(bitmap);
    } catch (Exception e) {
    }
  }

  /**
   * Returns a row for the list. When there is no view to reuse, it inflates list_card and keeps
   * its child views in a ViewHolder stored as the row's tag; otherwise it reuses convertView. The
   * reset step always runs, so a recycled row never shows the previous entry's picture or text.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;

      // reuse views
      if (rowView == null) {
        LayoutInflater inflater = context.getLayoutInflater();
        // With a null parent, the layout parameters of the inflated layout's root are not applied
        // at this point.
        rowView = inflater.inflate(R.layout.list_card, null);
        
        // configure view holder
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.journalLayout = (RelativeLayout) rowView.findViewById(R.id.journalLayout);
        viewHolder.encouragements = (TextView) rowView.findViewById(R.id.encouragements);
        // Typefaces are set only when the row is created; a recycled row keeps them, so the fill
        // step below does not repeat this.
        viewHolder.encouragements.setTypeface(quickSandBold);
        viewHolder.encouragementsText = (TextView) rowView.findViewById(R.id.encouragementsText);
        viewHolder.encouragementsText.setTypeface(quickSandBold);
        viewHolder.prayers = (TextView) rowView.findViewById(R.id.prayers);
        viewHolder.prayers.setTypeface(quickSandBold);
        viewHolder.prayersText = (TextView) rowView.findViewById(R.id.prayersText);
        viewHolder.prayersText.setTypeface(quickSandBold);
        viewHolder.whenPosted = (TextView) rowView.findViewById(R.id.whenPosted);
        viewHolder.whenPosted.setTypeface(quickSandBold);
        viewHolder.journalImage = (RemoteImageView) rowView.findViewById(R.id.journalImage);
        viewHolder.journalEntry = (TextView) rowView.findViewById(R.id.journalEntry);
        viewHolder.journalEntry.setTypeface(karla);
        viewHolder.tag1 = (TextView) rowView.findViewById(R.id.tag1);
        viewHolder.tag1.setTypeface(quickSandBold);
        viewHolder.tag2 = (TextView) rowView.findViewById(R.id.tag2);
        viewHolder.tag2.setTypeface(quickSandBold);
        viewHolder.tag3 = (TextView) rowView.findViewById(R.id.tag3);
        viewHolder.tag3.setTypeface(quickSandBold);
        viewHolder.authorLayout = (RelativeLayout) rowView.findViewById(R.id.authorLayout);
        viewHolder.authorImage = (RemoteImageView) rowView.findViewById(R.id.authorImage);
        viewHolder.authorName = (TextView) rowView.findViewById(R.id.authorName);
        viewHolder.authorName.setTypeface(quickSandBold);
        viewHolder.authorFollowers = (TextView) rowView.findViewById(R.id.authorFollowers);
        viewHolder.authorFollowers.setTypeface(quickSandBold);
        // Keeping the holder in the tag lets later calls and populateView reach the child views
        // without searching the row again.
        rowView.setTag(viewHolder);
      }
      
      // fill data 
      ViewHolder journal = (ViewHolder) rowView.getTag();
      // Resetting to placeholders and clearing the recycled flag runs for every row, new or
      // reused, before any data is bound.
      journal.journalImage.setImageResource(R.drawable.gray_null_image);
      journal.authorImage.setImageResource(R.drawable.anonymous);
      journal.journalImage.setIsBeingRecycled(false);
      journal.authorImage.setIsBeingRecycled(false);
      journal.encouragements.setText("");
      journal.prayers.setText("");
      journal.whenPosted.setText("");
      journal.journalEntry.setText("");
      journal.tag1.setText("");
      journal.tag2.setText("");
      journal.tag3.setText("");
      journal.authorName.setText("");
      journal.authorFollowers.setText("");
      
      if (fullLoadNeeded) {
        populateView(position, rowView);
      }
      
      return rowView;
  }
  
  /**
   * Fills a row from names.get(position). The journal picture comes from the cache when ints holds
   * the position. Otherwise the image view is set up with the entry's presigned URL and then
   * either loads it or shows a tag drawable. The author picture follows the same cache check. Any
   * exception reaches the outer catch, which logs it and resets both pictures; fields set before
   * the failure keep their values.
   */
  public void populateView(int position, View convertView) {
      try {
        ViewHolder journal = (ViewHolder) convertView.getTag();
        
            Map<String, AttributeValue> item = names.get(position);
            Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag1");
            Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag2");
            // Cache hit: the bitmap stored at the same index as this position in ints is drawn
            // directly, with no network load.
            if (ints.contains(position)) {
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag3");
              journal.journalImage.setImageUrl(generateJournalURL(item.get("timestamptime").getN()).toString());
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag4");
              journal.journalImage.setType("journal");
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag5");
              journal.journalImage.setImageExternallyWithBitmap(bitmaps.get(ints.indexOf(position)));
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag6");
            } else {
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag7");
              journal.journalImage.destroyDrawingCache();
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag8");
              // Miss: the view is tagged with this entry's timestamp and initialized with its
              // journal picture URL before any load starts.
              journal.journalImage.setInstanceID(item.get("timestamptime").getN());
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag9");
              journal.journalImage.initialize(context, generateJournalURL(item.get("timestamptime").getN()).toString(), null, null, false);
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag10");
              
              ArrayList <String> tagList = new ArrayList<String>();
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag11");
              // tagIDs may be absent; tagList then stays empty and the drawable lookup returns -1.
              if (item.get("tagIDs") != null) {
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag12");
                for (String tag : item.get("tagIDs").getSS()) {  
                  Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag13");
                  tagList.add(tag);
                }
              }
              
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag14");
              // A network load starts only when filePath is not exactly 12 characters long and the
              // view's URL still contains this entry's timestamp. Otherwise a drawable chosen from
              // the tags, or the default wallpaper, is shown.
              if (item.get("filePath").getS().length() != 12 && journal.journalImage.getImageUrl().contains(item.get("timestamptime").getN())) {
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag15");
                journal.journalImage.setPosition(position);
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag16");
                journal.journalImage.setAdapter(this);
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag17");
                journal.journalImage.setType("journal");
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag18");
                journal.journalImage.loadImage();
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag19");
                journal.journalImage.setLoadID(item.get("timestamptime").getN());
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag20");
              } else {
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag21");
                // Example: tags none, grief, love give the grief drawable; tags with no known name
                // give -1 and the default wallpaper.
                int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag22");
                if (possibleTagImageResourceID != -1) {
                  Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag23");
                  journal.journalImage.setImageResource(possibleTagImageResourceID);
                  Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag24");
                } else {
                  Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag25");
                  journal.journalImage.setImageResource(R.drawable.default_wallpaper_and_journal);
                }
              }
            }
            Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag26");
            // Author cache hit: the view's URL is set to this author's address, then the cached
            // bitmap is drawn.
            if (authorInts.contains(position)) {
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag27");
              generateAuthorURL(item.get("author").getS().toString());
              journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag28");
              journal.authorImage.setType("author");
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag29");
              journal.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(position)), true);
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag30");
            } else {
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag31");
              // On a miss the view is reset and shows the anonymous picture. A load replaces it
              // only when profilepic exists and contains an @ sign.
              journal.authorImage.initialize(context, null, null, null, false, journal.authorImage.getAttributeSet(), true);
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag32");
              journal.authorImage.setImageResource(R.drawable.anonymous);
              Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag33");
              if (item.get("profilepic") != null && item.get("profilepic").getS().indexOf("@") != -1) {
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag34");
                journal.authorImage.setAdapter(this);
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag35");
                journal.authorImage.setType("author");
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag36");
                journal.authorImage.setPosition(position);
                generateAuthorURL(item.get("author").getS().toString());
                journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag37");
                journal.authorImage.loadImage();
                Log.i ("StudyTheoreticalLag", "StudyTheoreticalLag38");
              }
            }

            
            //numberOfEncouragements
            if (item.get("numberOfEncouragementsTwo") == null) {
              // Reached only when numberOfEncouragementsTwo is absent; the number string is shown
              // as stored.
              journal.encouragements.setText(item.get("numberOfEncouragements").getN());
            } else {
              journal.encouragements.setText(item.get("numberOfEncouragementsTwo").getN());
            }
            journal.encouragementsText.setText(" ENCOURAGEMENTS");
            
            //prayers
            int numberOfPrayers = item.get("prayers").getSS().size() - 1;
            // The count is one less than the size of the prayers string set, and prayersTwo
            // replaces it when present. Example: a set of 4 strings shows 3. prayers must exist,
            // since its size is read first.
            if (item.get("prayersTwo") != null) {
              numberOfPrayers = item.get("prayersTwo").getSS().size() - 1;
            }
            journal.prayers.setText(numberOfPrayers + "");
            journal.prayersText.setText(" PRAYERS");

            
            //When posted
            long whenPosted2 = 0;

            // Taken fresh for each row so the elapsed time is measured against the moment this row
            // is filled.
            currentTime = new Date();
            timePosted = item.get("timestamptime").getN();
            // Turns the timestamp string into a number one digit at a time: each character minus
            // 48, the code of '0', times the power of ten for its place. Example: "1500" gives
            // 1*1000 + 5*100 + 0 + 0 = 1500.
            for (int i = 0; i < timePosted.length(); i++) {
              whenPosted2 += ((long)(timePosted.charAt(i) - 48)) * ((long)Math.pow(10, timePosted.length() - 1 - i)); 
            }
            
            // whenPosted2 now holds the elapsed milliseconds since the entry's timestamp.
            whenPosted2 = currentTime.getTime() - whenPosted2;
            whenPosted = "";
            whenPostedInHumanReadableFormat = "";
            //days
            if (whenPosted2 > DateUtils.DAY_IN_MILLIS) {
              // Tests the largest unit first; each test is strict and the count is truncated.
              // 90,000,000 ms gives "1 days ago", exactly 86,400,000 ms falls through to "24 hours
              // ago", and 1,000 ms or less leaves the text empty.
              whenPosted = (whenPosted2 / DateUtils.DAY_IN_MILLIS) + "";
              whenPostedInHumanReadableFormat  = " days ago";
            } else 
            
            //hours
            if (whenPosted2 > DateUtils.HOUR_IN_MILLIS) {
              whenPosted = (whenPosted2 / DateUtils.HOUR_IN_MILLIS) + "";
              whenPostedInHumanReadableFormat  = " hours ago";
            } else 
            
            //minutes
            if (whenPosted2 > DateUtils.MINUTE_IN_MILLIS) {
              whenPosted = (whenPosted2 / DateUtils.MINUTE_IN_MILLIS) + "";
              whenPostedInHumanReadableFormat  = " minutes ago";
            } else 
            
            //seconds
            if (whenPosted2 > DateUtils.SECOND_IN_MILLIS) {
              whenPosted = (whenPosted2 / DateUtils.SECOND_IN_MILLIS) + "";
              whenPostedInHumanReadableFormat  = " seconds ago";
            } 
            
            journal.whenPosted.setText(whenPosted + whenPostedInHumanReadableFormat);
            
            
            //entry
            if(item.get("entry").getS().length() > 100) {
              // Entries over 100 characters are cut to their first 99 characters, then back to the
              // last space within them, and get "...". Example: with the last such space at 80,
              // characters 0 to 79 are kept. If the first space in those 99 is at index 0, or
              // there is none, all 99 are kept.
              if (item.get("entry").getS().substring(0, 99).indexOf(" ") > 0) {
                journal.journalEntry.setText(item.get("entry").getS().substring(0, item.get("entry").getS().substring(0, 99).lastIndexOf(" ")) + "...");
              } else {
                journal.journalEntry.setText(item.get("entry").getS().substring(0, 99) + "...");
              }
            } else {
              journal.journalEntry.setText(item.get("entry").getS());
            }
            
            //tags
            try {
              // Up to three tags fill tag1 to tag3 in set order; the first is skipped when it
              // reads none. Each label also stores its text as its content description, which
              // tagButton reads on click. Null and index errors here are caught so the rest of the
              // row still fills.
              if (item.get("tagIDs") != null) {

                if (item.get("tagIDs").getSS().get(0) != null && !item.get("tagIDs").getSS().get(0).equals("none")) {
                  journal.tag1.setText("#" + item.get("tagIDs").getSS().get(0));
                  journal.tag1.setContentDescription(journal.tag1.getText());
                  journal.tag1.setClickable(true);
                  journal.tag1.setOnClickListener(tagButton);
                }
                if (item.get("tagIDs").getSS().size() > 1) {
                  journal.tag2.setText("#" + item.get("tagIDs").getSS().get(1));
                  journal.tag2.setContentDescription(journal.tag2.getText());
                  journal.tag2.setClickable(true);
                  journal.tag2.setOnClickListener(tagButton);
                }
                if (item.get("tagIDs").getSS().size() > 2) {
                  journal.tag3.setText("#" + item.get("tagIDs").getSS().get(2));
                  journal.tag3.setContentDescription(journal.tag3.getText());
                  journal.tag3.setClickable(true);
                  journal.tag3.setOnClickListener(tagButton);
                }
              }
            } catch (NullPointerException e) {
            } catch (IndexOutOfBoundsException e) {
            }
            
            //adjust text size
            if (metrics.xdpi > 240) {
              // Screens with xdpi above 240 get larger sizes, mostly 1.15 times the others: 9
              // becomes 10.35, 12 becomes 13.80 and 14 becomes 16.1.
              journal.whenPosted.setTextSize(10.35f);
              journal.prayersText.setTextSize(11);
              journal.prayers.setTextSize(13.80f);
              journal.encouragementsText.setTextSize(11);
              journal.encouragements.setTextSize(13.80f);
              journal.journalEntry.setTextSize(16.1f);
              journal.tag1.setTextSize(16.1f);
              journal.tag2.setTextSize(16.1f);
              journal.tag3.setTextSize(16.1f);
              journal.authorName.setTextSize(12.65f);
              journal.authorFollowers.setTextSize(12.65f);
            } else {
              journal.whenPosted.setTextSize(9);
              journal.prayersText.setTextSize(11);
              journal.prayers.setTextSize(12);
              journal.encouragementsText.setTextSize(11);
              journal.encouragements.setTextSize(12);
              journal.journalEntry.setTextSize(14);
              journal.tag1.setTextSize(14);
              journal.tag2.setTextSize(14);
              journal.tag3.setTextSize(14);
              journal.authorName.setTextSize(12);
              journal.authorFollowers.setTextSize(12);
            }
            //layout id
            journal.journalLayout.setId(names.indexOf(item));
            journal.journalLayout.setOnClickListener(journalButton);
            
            //author and followers
            if (item.get("additional") != null) {
              // Author name and follower count are shown only when their attributes exist;
              // otherwise they stay blank from getView.
              journal.authorName.setText(item.get("additional").getS());
            }
            if (item.get("followers") != null) {
              journal.authorFollowers.setText(item.get("followers").getN() + " FOLLOWERS");
            }
      } catch (Exception e) {
        // Failure path: logs the message and puts both placeholders back; any failure inside this
        // block is ignored as well.
        try {
          Log.i ("exception", e.getMessage());
          ViewHolder journal = (ViewHolder) convertView.getTag();
          journal.journalImage.setImageResource(R.drawable.gray_null_image);
          journal.authorImage.setImageResource(R.drawable.anonymous);
        } catch (Exception f) {
        }
      }
  }
  
  /**
   * Walks tagList in order and returns the drawable of the first tag that matches one of the
   * twenty known names, stopping once one is found. It returns -1 for an empty list or when
   * nothing matches.
   */
  private int setImageResourceBasedOnTagList(ArrayList<String> tagList) {
    int resourceID = -1;
    int counter = 0;
    while (counter < tagList.size() && resourceID == -1) {
      if (tagList.get(counter).equals("addiction")) {
        resourceID = R.drawable.addiction;
      } else if (tagList.get(counter).equals("boundaries")) {
        resourceID = R.drawable.boundaries;
      } else if (tagList.get(counter).equals("depression")) {
        resourceID = R.drawable.depression;
      } else if (tagList.get(counter).equals("divorce")) {
        resourceID = R.drawable.divorce;
      } else if (tagList.get(counter).equals("family")) {
        resourceID = R.drawable.family;
      } else if (tagList.get(counter).equals("forgive")) {
        resourceID = R.drawable.forgive;
      } else if (tagList.get(counter).equals("friends")) {
        resourceID = R.drawable.friends;
      } else if (tagList.get(counter).equals("grace")) {
        resourceID = R.drawable.grace;
      } else if (tagList.get(counter).equals("grateful")) {
        resourceID = R.drawable.grateful;
      } else if (tagList.get(counter).equals("grief")) {
        resourceID = R.drawable.grief;
      } else if (tagList.get(counter).equals("health")) {
        resourceID = R.drawable.health;
      } else if (tagList.get(counter).equals("infidelity")) {
        resourceID = R.drawable.infidelity;
      } else if (tagList.get(counter).equals("intimacy")) {
        resourceID = R.drawable.intimacy;
      } else if (tagList.get(counter).equals("loneliness")) {
        resourceID = R.drawable.loneliness;
      } else if (tagList.get(counter).equals("love")) {
        resourceID = R.drawable.love;
      } else if (tagList.get(counter).equals("money")) {
        resourceID = R.drawable.money;
      } else if (tagList.get(counter).equals("parenting")) {
        resourceID = R.drawable.parenting;
      } else if (tagList.get(counter).equals("pregnancy")) {
        resourceID = R.drawable.pregnancy;
      } else if (tagList.get(counter).equals("relationships")) {
        resourceID = R.drawable.relationships;
      } else if (tagList.get(counter).equals("school")){
        resourceID = R.drawable.school;
      }
      counter++;
    }
    
    return resourceID;
  }
  
  /**
   * Presigned URL for the journal picture stored under the entry's timestamp plus .bmp, with the
   * shared image/bmp response header. Unlike generateAuthorURL, it sets no expiration of its own.
   */
  private URL generateJournalURL(String timestamptime) {
    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", timestamptime + ".bmp");
    urlRequest.setResponseHeaders(override);
    URL url = s3Client.generatePresignedUrl(urlRequest);
    return url;
  }
  
  /**
   * Presigned URL for the author's picture, named by username plus .bmp, valid for one hour from
   * the call.
   */
  private URL generateAuthorURL(String username) {
    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
    urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
    urlRequest.setResponseHeaders(override);
    URL url = s3Client.generatePresignedUrl(urlRequest);
    return url;
  }
  
  /**
   * Builds its own credentials, client and header override instead of using the adapter's fields,
   * then signs a one-hour URL for the user's picture. It starts the load, adds the new view to the
   * given layout and returns that view to the caller.
   */
  public RemoteImageView loadAuthorImage(String username, RelativeLayout layoutForImage) {
    
    //This will load and display a new community author image
    ResponseHeaderOverrides override = new ResponseHeaderOverrides();
    override.setContentType("image/bmp");
    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
    urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
    urlRequest.setResponseHeaders(override);
    AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
    AmazonS3Client s3Client = new AmazonS3Client(credentials);
    URL url = s3Client.generatePresignedUrl(urlRequest);
    RemoteImageView authorImageView = new RemoteImageView(context, url.toString(), true, true);
    authorImageView.setNoImageDrawable(R.drawable.anonymous);
    authorImageView.setScaleType(ImageView.ScaleType.CENTER);
    authorImageView.loadImage();
    layoutForImage.addView(authorImageView);
    
    return authorImageView;
  }
  
  //you must pass the image name you want to load and then also the reference to the layout to add it to
  public RemoteImageView loadJournalImage(String journalImage, RelativeLayout layoutForImage) {
    
    //This will load and display a new journal image
    ResponseHeaderOverrides override = new ResponseHeaderOverrides();
    override.setContentType("image/bmp");
    GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", journalImage + ".bmp");
    urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
    urlRequest.setResponseHeaders(override);
    AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
    AmazonS3Client s3Client = new AmazonS3Client(credentials);
    URL url = s3Client.generatePresignedUrl(urlRequest);
    RemoteImageView journalImageView = new RemoteImageView(context, url.toString(), true);
    journalImageView.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
    journalImageView.setErrorDrawable(context.getResources().getDrawable(R.drawable.default_wallpaper_and_journal));
    journalImageView.loadImage();
    // Height is 56 dp converted to pixels, rounded by adding 0.5 before truncating: at density 2.0
    // that is 112.5, so 112 pixels. The width fills the parent.
    RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (56 * metrics.density + 0.5f));
    journalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP); //Center crop adjusts image to fit bounds without destroying aspect ratio
    layoutForImage.addView(journalImageView, journalImageParams);
    
    return journalImageView;
  }
  
  /**
   * Takes the clicked tag's content description without its leading # ("#grief" gives "grief") and
   * stores it as the filter on both MainActivity and MyCommunity. It also clears their detail ids
   * to -1 and flags both to reset their arrays.
   */
  View.OnClickListener tagButton = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
      MainActivity.idOfDetailViewEntered = -1;
      MyCommunity.idOfDetailViewEntered = -1;
      String tagName = v.getContentDescription().toString().substring(1, v.getContentDescription().toString().length());
      MainActivity.tagForFiltering = tagName;
      MainActivity.needToResetArrays = true;
      MyCommunity.needToResetArrays = true;
      MyCommunity.tagForFiltering = tagName;
    }
  };
  
  /**
   * Empty listener: a view given it responds to clicks with no action.
   */
  View.OnClickListener seizeClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
    }
  };
  
  /**
   * Uses the row id set in populateView as the index into names and parses that entry's timestamp
   * digit by digit, as populateView does. It publishes the index and timestamp to DetailView's
   * static fields, stores the id on both list screens and flags them to reset their arrays.
   */
  View.OnClickListener journalButton = new View.OnClickListener() {
    
    @Override
    public void onClick(View v) {
                
      DetailView.indexForJournalTimeStampTime = v.getId();
      DetailView.returning = false;
      String timestamp = names.get(v.getId()).get("timestamptime").getN();
      long timestamptime = 0;
      for (int i = 0; i < timestamp.length(); i++) {
        timestamptime += ((long)(timestamp.charAt(i) - 48)) * ((long)Math.pow(10, timestamp.length() - 1 - i)); 
      }
      DetailView.timestamptime = timestamptime;
      MainActivity.idOfDetailViewEntered = v.getId();
      MyCommunity.idOfDetailViewEntered = v.getId();
      MainActivity.needToResetArrays = true;
      MyCommunity.needToResetArrays = true;
    }
  };
  
  /**
   * Child views of one list_card row, found once at inflation and kept in the row's tag;
   * populateView fills only the author, journal and tag fields.
   */
  static class ViewHolder {
    public RelativeLayout   authorLayout;
    public RemoteImageView  authorImage;
    public TextView         authorName;
    public TextView         authorFollowers;
    
    public RelativeLayout   journalLayout;
    public TextView         encouragements;
    public TextView         encouragementsText;
    public TextView         prayers;
    public TextView         prayersText;
    public TextView         whenPosted;
    public RemoteImageView  journalImage;
    public TextView         journalEntry;
    public TextView         tag1;
    public TextView         tag2;
    public TextView         tag3;
    
    public RelativeLayout   adViewLayout;
    public TextView         adViewMessage;
    
    public TextView         editText;
    public ImageView        editIcon;
  }
}
