/*
 * Binds journal records, each a map of DynamoDB attribute values, to list rows showing an image,
 * an author photo, encouragement and prayer counts, a relative post time, shortened entry text and
 * up to three tags. getView inflates or recycles a row and blanks it; populateView fills it, but
 * only after setFullLoadNeeded(true). Bitmaps handed to updateBitmaps and updateAuthorBitmaps are
 * kept in parallel position and bitmap lists, pruned to rows near the parent list's visible range,
 * so rebinding a cached position reuses its bitmap instead of loading again. Images are fetched
 * through RemoteImageView from presigned S3 URLs, and click listeners copy the chosen record's
 * timestamp or tag into static fields of other screens.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Intent;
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

public class GenericUserJournalListViewArrayAdapter extends DefaultArrayAdapter {

    /**
     * Supplies the visible range used to prune the bitmap caches; until it is set, pruning a
     * non-empty cache throws and the new bitmap is dropped.
     */
    private BlockingListView parentListView = null;

	/**
	 * While false, getView returns only blanked placeholder rows and populateView is never called.
	 */
	boolean fullLoadNeeded = false;

	/**
	 * bitmaps.get(i) belongs to list position ints.get(i); both lists are added to and removed
	 * from together, so the pairing holds by index.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Same index pairing as the journal cache, but for author photos.
	 */
	private ArrayList<Bitmap> authorBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Integer> ints = new ArrayList<Integer>();
	private ArrayList<Integer> authorInts = new ArrayList<Integer>();

	/**
	 * Credentials are read once when the adapter is built, and this client signs every URL except
	 * those made by loadAuthorImage.
	 */
	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
	AmazonS3Client s3Client = new AmazonS3Client(credentials);

	ArrayList<String> stringArray = new ArrayList<String>();
	String whenPosted = "";
	String whenPostedInHumanReadableFormat = "";
	Date currentTime = new Date();
	String timePosted = "";

	/**
	 * No headers are set on this shared override, and it is passed to the presigned requests for
	 * journal images and author photos.
	 */
	ResponseHeaderOverrides override = new ResponseHeaderOverrides();

	Typeface karla; //Body Font
	Typeface quickSand; //Other fonts
	Typeface quickSandBold; //Headers

	/**
	 * Expects the view's content description to hold only the digits of an entry's timestamp; it
	 * stores the text and numeric forms for the edit screen and flags MyJournal to reset, without
	 * starting any activity here.
	 */
	View.OnClickListener editButton = new View.OnClickListener() {
		public void onClick(View v) {
			v.getId();
			String contentDesc = (String) v.getContentDescription();
			long timePostedInLongFormat = 0;
			for (int counter = 0; counter < contentDesc.length(); counter++) {
				// Builds the number digit by digit: subtracting 48 turns '0'..'9' into 0..9, so
				// "305" gives 3*100 + 0*10 + 5 = 305; any non-digit character yields a wrong value
				// rather than an exception.
				timePostedInLongFormat += (contentDesc.charAt(counter)-48)*(long)Math.pow(10,contentDesc.length()-1-counter);
			}
			EditJournalEntry.timeStampTimeString = contentDesc; //String timestamp of the entry being edited
			EditJournalEntry.timestamptime = timePostedInLongFormat; //Long timestamp of the entry being edited
			MyJournal.needToReset = true;
		}
	};

	View.OnClickListener tagButton = new View.OnClickListener() {
		public void onClick(View v) {
			MainActivity.idOfDetailViewEntered = -1;
			// Drops the first character, so "#grace" becomes "grace"; the description must be at
			// least one character long or substring throws.
			String selectedTag = v.getContentDescription().toString().substring(1,v.getContentDescription().toString().length()); //Removes the # symbol
			MainActivity.tagForFiltering = selectedTag;
			Intent mainActivity = new Intent(context, MainActivity.class);
			context.startActivity(mainActivity);
		}
	};

	/**
	 * The clicked view's id is the record's index in names, set by populateView, and that record's
	 * timestamp is parsed into a long for DetailView.
	 */
	View.OnClickListener journalButton = new View.OnClickListener() {
		public void onClick(View v) {
			DetailView.indexForJournalTimeStampTime = v.getId();
			DetailView.returning = false;
			String timePosted = names.get(v.getId()).get("timestamptime").getN();
			long timePostedInLongFormat = 0;
			for (int counter = 0; counter < timePosted.length(); counter++) {
				timePostedInLongFormat += (timePosted.charAt(counter)-48)*(long)Math.pow(10,timePosted.length()-1-counter);
			}
			DetailView.timestamptime = timePostedInLongFormat;
			GenericUser.idOfDetailViewEntered = v.getId();
			GenericUser.needToResetArrays = true;
		}
	};
	
	private final Activity context;
	private final ArrayList<Map<String, AttributeValue>> names;
	
	DisplayMetrics metrics;
	
	/**
	 * Caches display metrics and loads the three typefaces from assets once, so rows don't reload
	 * fonts on every bind.
	 */
	public GenericUserJournalListViewArrayAdapter(Activity context, ArrayList<Map<String, AttributeValue>> names) {
		super(context, R.layout.generic_user_list_card, names);
		this.context = context;
		this.names = names;
		metrics = context.getResources().getDisplayMetrics();
		karla = Typeface.createFromAsset(context.getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_bold.ttf");
	}
	
	public void setFullLoadNeeded(boolean paraLoad) {
		fullLoadNeeded = paraLoad;
	}

    @Override
    public void setParentListView(BlockingListView blockingList) {
        parentListView = blockingList;
    }

    /**
     * Before appending, removes each cached entry whose position is outside firstVisible-1 to
     * lastVisible; with rows 10 to 15 visible, positions 8 and 16 go and 9 stays. The counter
     * steps back after a removal because the next entry shifts into the current index. Any
     * exception ends the method silently.
     */
    @Override
    public void updateBitmaps(int position, Bitmap bitmap) {
		try {
			for (int counter = 0; counter < ints.size(); counter++) {
				if (ints.get(counter) < parentListView.getFirstVisiblePosition()-1 || ints.get(counter) > parentListView.getLastVisiblePosition()) {
					bitmaps.remove(counter);
					ints.remove(counter);
					counter--;
				}
			}
	        ints.add(position); //this add should occur even if nothing was removed
            bitmaps.add(bitmap);
		} catch (Exception e) {}
	}

	/**
	 * Applies the same visible-range pruning to the author cache, then appends the new pair;
	 * exceptions are ignored.
	 */
	@Override
	public void updateAuthorBitmaps(int position, Bitmap bitmap) {
		try {
			for (int counter = 0; counter < authorInts.size(); counter++) {
				if (authorInts.get(counter) < parentListView.getFirstVisiblePosition()-1 || authorInts.get(counter) > parentListView.getLastVisiblePosition()) {
					authorBitmaps.remove(counter);
					authorInts.remove(counter);
				}
			}
	        authorInts.add(position); //this add should occur even if nothing was removed
	        authorBitmaps.add(bitmap);
		} catch (Exception e) {}
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled view is reused only when it contains journalLayout, so a view inflated from a
		// different layout is never bound as a journal card.
		if (rowView == null || rowView.findViewById(R.id.journalLayout) == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.generic_user_list_card, null);
			// Looks each child up once, sets its typeface and stores the holder as the row's tag,
			// so later binds skip findViewById.
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.journalLayout = (RelativeLayout)rowView.findViewById(R.id.journalLayout);
			viewHolder.encouragements = (TextView) rowView.findViewById(R.id.encouragements);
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
			viewHolder.authorLayout = (RelativeLayout)rowView.findViewById(R.id.authorLayout);
			viewHolder.authorImage = (RemoteImageView) rowView.findViewById(R.id.authorImage);
			viewHolder.authorName = (TextView) rowView.findViewById(R.id.authorName);
			viewHolder.authorName.setTypeface(quickSandBold);
			viewHolder.authorFollowers = (TextView) rowView.findViewById(R.id.authorFollowers);
			viewHolder.authorFollowers.setTypeface(quickSandBold);
			rowView.setTag(viewHolder);
		}
		
		// Clears every field and restores placeholder images, so a recycled row never shows the
		// previous record's text or pictures while unfilled.
		ViewHolder journal = (ViewHolder) rowView.getTag();
		journal.encouragements.setText("");
		journal.prayers.setText("");
		journal.whenPosted.setText("");
		journal.journalImage.setImageResource(R.drawable.gray_null_image);
		journal.journalEntry.setText("");
		journal.tag1.setText("");
		journal.tag2.setText("");
		journal.tag3.setText("");
		journal.authorName.setText("");
		journal.authorFollowers.setText("");
		journal.authorImage.setImageResource(R.drawable.anonymous);
		
		// Rows are filled only in full-load mode; otherwise they stay blank.
		if (fullLoadNeeded) {
			populateView(position, rowView);
		}
		return rowView;
	}
	
	/**
	 * Fills one row from names.get(pos). The whole body is wrapped in a catch-all, so a missing
	 * attribute stops binding at that point and leaves whatever was set before it.
	 */
	public void populateView(final int pos, View inView) {
        try {
            View rowView = inView;
            ViewHolder journal = (ViewHolder) rowView.getTag();
            final Map<String, AttributeValue> item = names.get(pos);

            //Journal Image
            if (ints.contains(pos)) {
                // Cached path: the position already has a bitmap, so the URL is recorded and the
                // stored bitmap is drawn with no network load.
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag3");
                journal.journalImage.setImageUrl(generateJournalURL(item.get("timestamptime").getN()).toString());
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag4");
                journal.journalImage.setType("journal");
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag5");
                // ints.indexOf finds the first entry equal to pos, and bitmaps at that same index
                // is the matching picture.
                journal.journalImage.setImageExternallyWithBitmap(bitmaps.get(ints.indexOf(pos)));
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag6");
            } else {
                // Uncached path: resets the image view for this record before deciding whether to
                // load remotely.
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag7");
                journal.journalImage.destroyDrawingCache();
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag8");
                journal.journalImage.setInstanceID(item.get("timestamptime").getN());
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag9");
                journal.journalImage.initialize(context, generateJournalURL(item.get("timestamptime").getN()).toString(), null, null, false);
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag10");
                // Tags are gathered only on this path, for the tag-based fallback image below.
                ArrayList<String> tagList = new ArrayList<String>();
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag11");
                if (item.get("tagIDs") != null) {
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag12");
                    for (String tag : item.get("tagIDs").getSS()) {
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag13");
                        tagList.add(tag);
                    }
                }
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag14");
                // Loads remotely only when filePath is not exactly 12 characters long and the URL
                // just set contains this record's timestamp; otherwise a tag image or the default
                // wallpaper is shown.
                if (item.get("filePath").getS().length() != 12 && journal.journalImage.getImageUrl().contains(item.get("timestamptime").getN())) {
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag15");
                    // Position and adapter are set before loadImage so the view knows which row
                    // and which adapter the image belongs to.
                    journal.journalImage.setPosition(pos);
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag16");
                    journal.journalImage.setAdapter(this);
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag17");
                    journal.journalImage.setType("journal");
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag18");
                    journal.journalImage.loadImage();
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag19");
                    journal.journalImage.setLoadID(item.get("timestamptime").getN());
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag20");
                } else {
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag21");
                    // The first tag with a bundled drawable wins; -1 means none matched.
                    int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
                    Log.i("StudyTheoreticalLag", "StudyTheoreticalLag22");
                    if (possibleTagImageResourceID != -1) {
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag23");
                        journal.journalImage.setImageResource(possibleTagImageResourceID);
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag24");
                    } else {
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag25");
                        journal.journalImage.setImageResource(R.drawable.default_wallpaper_and_journal);
                    }
                }
            }
            Log.i("StudyTheoreticalLag", "StudyTheoreticalLag26");
            //Profile Pic
            if (authorInts.contains(pos)) {
                // Cached author photo: sets the URL and draws the stored bitmap directly.
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag27");
                generateAuthorURL(item.get("author").getS().toString());
                journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag28");
                journal.authorImage.setType("author");
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag29");
                journal.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(pos)), true);
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag30");
            } else {
                // Uncached author: shows the anonymous image, and starts a remote load only when
                // profilepic exists and contains "@".
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag31");
                journal.authorImage.initialize(context, null, null, null, false, journal.authorImage.getAttributeSet(), true);
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag32");
                journal.authorImage.setImageResource(R.drawable.anonymous);
                Log.i("StudyTheoreticalLag", "StudyTheoreticalLag33");
                if (item.get("profilepic") != null) {
                    if (item.get("profilepic").getS().indexOf("@") != -1) {
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag34");
                        journal.authorImage.setAdapter(this);
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag35");
                        journal.authorImage.setType("author");
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag36");
                        journal.authorImage.setPosition(pos);
                        generateAuthorURL(item.get("author").getS().toString());
                        journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag37");
                        journal.authorImage.loadImage();
                        Log.i("StudyTheoreticalLag", "StudyTheoreticalLag38");
                    }
                }
            }

            //End Profile Pic
            if (item.get("numberOfEncouragementsTwo") == null) {
                // The "Two" count attribute takes priority over the original when present.
                journal.encouragements.setText(item.get("numberOfEncouragements").getN());
            } else {
                journal.encouragements.setText(item.get("numberOfEncouragementsTwo").getN());
            }
            journal.encouragementsText.setText(" ENCOURAGEMENTS");
            // The count is the set size minus one, so a set of 4 strings shows 3 prayers;
            // prayersTwo replaces the value when present.
            int numberOfPrayers = item.get("prayers").getSS().size() - 1;
            if (item.get("prayersTwo") != null) {
                numberOfPrayers = item.get("prayersTwo").getSS().size() - 1;
            }
            journal.prayers.setText("" + numberOfPrayers);
            journal.prayersText.setText(" PRAYERS");

            //get current time
            Date currentTime = new Date();

            //Process journal entry's timestamp
            String timePosted = item.get("timestamptime").getN();
            // Parses the digits as milliseconds, the same digit-by-digit method the click
            // listeners use.
            long timePostedInLongFormat = 0;
            for (int counter = 0; counter < timePosted.length(); counter++) {
                timePostedInLongFormat += (timePosted.charAt(counter) - 48) * (long) Math.pow(10, timePosted.length() - 1 - counter);
            }

            // Elapsed milliseconds between now and the post; a future timestamp makes this
            // negative.
            long calculateWhenPosted = currentTime.getTime() - timePostedInLongFormat;
            String whenPosted = "";
            String whenPostedInHumanReadableFormat = "";

            // Picks the largest unit the elapsed time strictly exceeds and truncates: 90,000,000
            // ms is over a day (86,400,000) and prints "1 days ago", while exactly 86,400,000
            // falls through and prints "24 hours ago". One second or less, or a negative value,
            // leaves the text empty.
            if (calculateWhenPosted > DateUtils.DAY_IN_MILLIS) {
                whenPosted += calculateWhenPosted / DateUtils.DAY_IN_MILLIS;
                whenPostedInHumanReadableFormat += " days ago";
            } else if (calculateWhenPosted > DateUtils.HOUR_IN_MILLIS) {
                whenPosted += calculateWhenPosted / DateUtils.HOUR_IN_MILLIS;
                whenPostedInHumanReadableFormat += " hours ago";
            } else if (calculateWhenPosted > DateUtils.MINUTE_IN_MILLIS) {
                whenPosted += calculateWhenPosted / DateUtils.MINUTE_IN_MILLIS;
                whenPostedInHumanReadableFormat += " minutes ago";
            } else if (calculateWhenPosted > DateUtils.SECOND_IN_MILLIS) {
                whenPosted += calculateWhenPosted / DateUtils.SECOND_IN_MILLIS;
                whenPostedInHumanReadableFormat += " seconds ago";
            }

            //print whenPosted
            journal.whenPosted.setText(whenPosted + whenPostedInHumanReadableFormat);

            // Reapplies the entry's existing layout params unchanged.
            RelativeLayout.LayoutParams journalEntryParams = (RelativeLayout.LayoutParams) journal.journalEntry.getLayoutParams();
            journal.journalEntry.setLayoutParams(journalEntryParams);

            // Entries over 100 characters are shortened and end with "...": with the last space in
            // the first 99 characters at index 95, the text is cut to its first 95 characters.
            if (item.get("entry").getS().length() > 100) {
                // indexOf(" ") > 0 fails when the first space is at index 0, and then the cut
                // falls at 99 characters even if later spaces exist.
                if (item.get("entry").getS().substring(0, 99).indexOf(" ") > 0) { //If there are spaces in the first 99 characters
                    journal.journalEntry.setText(item.get("entry").getS().substring(0, item.get("entry").getS().substring(0, 99).lastIndexOf(" ")) + "...");
                    //cut the text at the last space within the first 99 characters
                } else {
                    journal.journalEntry.setText(item.get("entry").getS().substring(0, 99) + "...");
                }
            } else {
                journal.journalEntry.setText(item.get("entry").getS());
            }
            // Shows up to three tags; a first tag of "none" is hidden, but the second and third
            // are shown whenever present. Null or short tag sets are caught here so the rest of
            // the row still fills.
            try {
                if (item.get("tagIDs") != null) {
                    if (item.get("tagIDs").getSS().get(0) != null && !item.get("tagIDs").getSS().get((0)).equals("none")) {
                        journal.tag1.setText("#" + (item.get("tagIDs").getSS().get((0))));
                        // The content description carries the "#tag" text that tagButton strips
                        // back to the bare tag.
                        journal.tag1.setContentDescription(journal.tag1.getText());
                    }
                    if (item.get("tagIDs").getSS().size() > 1) {
                        journal.tag2.setText("#" + (item.get("tagIDs").getSS().get((1))));
                        journal.tag2.setContentDescription(journal.tag2.getText());
                    }
                    if (item.get("tagIDs").getSS().size() > 2) {
                        journal.tag3.setText("#" + (item.get("tagIDs").getSS().get((2))));
                        journal.tag3.setContentDescription(journal.tag3.getText());
                    }
                }
            } catch (NullPointerException error) {
            } catch (IndexOutOfBoundsException error) {
            }
            // Screens above 240 dpi horizontally get sizes about 1.15 times larger, such as 9 to
            // 10.35 and 14 to 16.1; the two label texts stay at 11 either way.
            if (metrics.xdpi > 240) {
                //set larger textSizes for high-density screens
                journal.whenPosted.setTextSize(10.35f);
                journal.prayersText.setTextSize(11f);
                journal.prayers.setTextSize(13.8f);
                journal.encouragementsText.setTextSize(11f);
                journal.encouragements.setTextSize(13.8f);
                journal.journalEntry.setTextSize(16.1f);
                journal.tag1.setTextSize(16.1f);
                journal.tag2.setTextSize(16.1f);
                journal.tag3.setTextSize(16.1f);
                journal.authorName.setTextSize(12.65f);
                journal.authorFollowers.setTextSize(12.65f);

            } else {
                journal.whenPosted.setTextSize(9f);
                journal.prayersText.setTextSize(11f);
                journal.prayers.setTextSize(12f);
                journal.encouragementsText.setTextSize(11f);
                journal.encouragements.setTextSize(12f);
                journal.journalEntry.setTextSize(14f);
                journal.tag1.setTextSize(14f);
                journal.tag2.setTextSize(14f);
                journal.tag3.setTextSize(14f);
                journal.authorName.setTextSize(12f);
                journal.authorFollowers.setTextSize(12f);
            }

            // The layout's id becomes the record's index in names, which journalButton reads back;
            // indexOf returns the first equal map, so this equals pos unless an earlier map is
            // equal to this one.
            journal.journalLayout.setId(names.indexOf(item));
            journal.journalLayout.setOnClickListener(journalButton);
            // The author name comes from the "additional" attribute and the follower count from
            // "followers"; each is left blank when absent.
            if (item.get("additional") != null) {
                journal.authorName.setText(item.get("additional").getS());
            }
            if (item.get("followers") != null) {
                journal.authorFollowers.setText(item.get("followers").getN() + " FOLLOWERS");
            }
        } catch(Exception e){}
	}

	/**
	 * Scans the tags in order and stops at the first whose name matches a bundled drawable. An
	 * empty list or no match returns -1, which populateView replaces with the default wallpaper.
	 */
	private int setImageResourceBasedOnTagList(ArrayList<String> tagList) {
		//adds convenient image resources for specified tags
		int resourceID = -1;
		int size = tagList.size();
		int counter = 0;
		while (counter < size && resourceID == -1) {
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
			} else if (tagList.get(counter).equals("school")) {
				resourceID = R.drawable.school;
			}
			counter++;
		}
		return resourceID;
	}

	/**
	 * Child views of one inflated row, looked up once and stored as the row's tag.
	 */
	static class ViewHolder {
		public RelativeLayout journalLayout;
	    public TextView encouragements;
	    public TextView encouragementsText;
	    public TextView prayers;
	    public TextView prayersText;
	    public TextView whenPosted;
	    public TextView journalEntry;
	    public RemoteImageView journalImage;
	    public TextView tag1;
	    public TextView tag2;
	    public TextView tag3;
	    public RelativeLayout authorLayout;
	    public RemoteImageView authorImage;
	    public TextView authorName;
	    public TextView authorFollowers;
	    public RelativeLayout adViewLayout;
	    public TextView adViewMessage;
	  }
	
	/**
	 * Signs a URL for the journal picture keyed by the entry timestamp plus ".bmp", using the
	 * shared client and override; 1000*60*60 = 3,600,000 ms makes it valid for one hour.
	 */
	private URL generateJournalURL(String timestamptime) {
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", timestamptime + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + (1000*60*60))); //Expire in 1 hour
		urlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		return url;
	}
	/**
	 * Same as the journal URL but keyed by username in the profile photo path.
	 */
	private URL generateAuthorURL(String username) {
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + (1000*60*60))); //Expire in 1 hour
		urlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		return url;
	}

	/**
	 * Builds a one-hour presigned URL for a user's profile photo, with its own override that sets
	 * the content type to image/bmp and a new client from freshly read credentials. It then
	 * creates a centered image view with the anonymous placeholder, starts loading, adds it to the
	 * given layout and returns it.
	 */
	public RemoteImageView loadAuthorImage(String username, RelativeLayout layoutForImage) {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + (1000*60*60))); //Expire in 1 hour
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

	/**
	 * Creates a journal image view from a one-hour presigned URL, with the default wallpaper shown
	 * both before loading and on error, adds it to the layout at full width and 56 dp tall, and
	 * returns it.
	 */
	public RemoteImageView loadJournalImage(String journalImage, RelativeLayout layoutForImage) {
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", journalImage+".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + (1000*60*60))); //Expire in 1 hour
		urlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(urlRequest);

		RemoteImageView journalImageView = new RemoteImageView(context, url.toString(), true);
		journalImageView.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
		journalImageView.setErrorDrawable(context.getResources().getDrawable(R.drawable.default_wallpaper_and_journal));
		journalImageView.loadImage();
		// Converts 56 dp to pixels rounded to nearest: at density 2.0, 2.0*56 + 0.5 = 112.5,
		// truncated to 112 px.
		RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(metrics.density*56.0f+0.5f));
		journalImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		layoutForImage.addView(journalImageView, journalImageParams);
		return journalImageView;
	}
}
