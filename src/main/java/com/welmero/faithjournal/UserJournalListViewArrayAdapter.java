/*
 * Turns a list of DynamoDB item maps into journal cards for a BlockingListView, one card per item.
 * getView inflates or reuses a card and blanks it, and fills it through populateView only while
 * fullLoadNeeded is true. Journal and author pictures are fetched from S3 through one-hour
 * presigned URLs. Bitmaps handed back through updateBitmaps and updateAuthorBitmaps are kept per
 * position, pruned to the visible range, so a redraw can reuse them instead of fetching again. The
 * click listeners pass their selection to other screens by writing static fields on
 * EditJournalEntry, DetailView, MainActivity and MyJournal rather than through intent extras.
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

public class UserJournalListViewArrayAdapter extends
		DefaultArrayAdapter {
	private final Activity context;
	private final ArrayList<Map<String, AttributeValue>> names;
	/**
	 * Read by the two bitmap caches to find the visible range. If it is still null when a bitmap
	 * arrives, the resulting exception is swallowed and that bitmap is not cached.
	 */
	private BlockingListView parentListView = null;
	/**
	 * Read on every getView call; while false, rows come back blank with placeholder images and no
	 * item data.
	 */
	boolean fullLoadNeeded=false;
	/**
	 * bitmaps and ints are parallel lists: ints.get(i) is the list position whose journal picture
	 * is bitmaps.get(i), so they must always be added to and removed from together. authorBitmaps
	 * and authorInts pair up the same way for profile pictures.
	 */
	private ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
	private ArrayList<Bitmap> authorBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Integer> ints = new ArrayList<Integer>();
	private ArrayList<Integer> authorInts = new ArrayList<Integer>();
	/**
	 * Credentials are read once at construction, so this client keeps them for the adapter's
	 * lifetime; generateJournalURL and generateAuthorURL sign with it.
	 */
	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
    AmazonS3Client s3Client = new AmazonS3Client(credentials);
    ArrayList<String> stringArray = new ArrayList<String>();
    String whenPosted = "";
    String whenPostedInHumanReadableFormat = "";
    Date currentTime = new Date();
    String timePosted = "";
	/**
	 * Shared by generateJournalURL and generateAuthorURL. Unlike the local overrides in
	 * loadAuthorImage and loadJournalImage, no content type is set on it.
	 */
	ResponseHeaderOverrides override = new ResponseHeaderOverrides();
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	/**
	 * xdpi picks the text-size set in populateView, and density converts the 56dp image height in
	 * loadJournalImage.
	 */
	DisplayMetrics metrics;

	static class ViewHolder {
		public RelativeLayout adViewLayout;
		public TextView adViewMessage;
		public RelativeLayout journalLayout;
		public TextView encouragements;
		public TextView encouragementsText;
		public TextView prayers;
		public TextView prayersText;
		public TextView whenPosted;
		public RemoteImageView journalImage;
		public TextView journalEntry;
		public TextView tag1;
		public TextView tag2;
		public TextView tag3;
		public RelativeLayout authorLayout;
		public RemoteImageView authorImage;
		public TextView authorName;
		public TextView authorFollowers;
		public RelativeLayout editLayout;
		public ImageView editIcon;
		public TextView editText;
	}

	/**
	 * The three typefaces are created from assets once per adapter and then reused on every
	 * inflated row.
	 */
	public UserJournalListViewArrayAdapter(Activity context,
			ArrayList<Map<String, AttributeValue>> names) {
		super(context, R.layout.user_journal_list_card, names);
		this.context = context;
		this.names = names;
		metrics = context.getResources().getDisplayMetrics();
		karla = Typeface.createFromAsset(context.getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_bold.ttf");
	}
	
	@Override
	public void setParentListView(BlockingListView blockingList)
	{
		parentListView = blockingList;
	}
	
	public void setFullLoadNeeded(boolean paraLoad)
	{
		fullLoadNeeded = paraLoad;
	}
	
	/**
	 * Drops cached entries whose position lies outside first-visible minus one through
	 * last-visible, then appends the new pair. Example: with rows 10 to 15 visible, entries for 8
	 * and 16 are removed and 9 to 15 stay. x is stepped back after each removal because the later
	 * elements shift left. A position already present gets a second entry, and populateView's
	 * indexOf finds the older one.
	 */
	@Override
	public void updateBitmaps(int position, Bitmap bitmap)
	{
		try
		{
		for (int x=0;x<ints.size();x++)
		{
			if (ints.get(x)<(parentListView.getFirstVisiblePosition()-1) || ints.get(x)>parentListView.getLastVisiblePosition())
			{
				bitmaps.remove(x);
				ints.remove(x);
				x--;
			}
		}
		ints.add(position);
		bitmaps.add(bitmap);
		}
		catch(Exception ex){}
	}
	
	/**
	 * Same pruning and append as updateBitmaps, applied to the author lists.
	 */
	@Override
	public void updateAuthorBitmaps(int position, Bitmap bitmap)
	{
		try
		{
		for (int x=0;x<authorInts.size();x++)
		{
			if (authorInts.get(x)<(parentListView.getFirstVisiblePosition()-1) || authorInts.get(x)>parentListView.getLastVisiblePosition())
			{
				authorBitmaps.remove(x);
				authorInts.remove(x);
				x--;
			}
		}
		authorInts.add(position);
		authorBitmaps.add(bitmap);
		}
		catch(Exception ex){}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// populateView replaces journalLayout's id with the item index, so a recycled row that was
		// filled no longer finds R.id.journalLayout and is inflated afresh. Rows that stayed blank
		// are reused.
		if (rowView == null || rowView.findViewById(R.id.journalLayout) == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.user_journal_list_card, null);
			// Configure the view holder
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.journalLayout = (RelativeLayout) rowView
					.findViewById(R.id.journalLayout);
			viewHolder.encouragements = (TextView) rowView
					.findViewById(R.id.encouragements);
			viewHolder.encouragements.setTypeface(quickSandBold);
			viewHolder.encouragementsText = (TextView) rowView
					.findViewById(R.id.encouragementsText);
			viewHolder.encouragementsText.setTypeface(quickSandBold);
			viewHolder.prayers = (TextView) rowView.findViewById(R.id.prayers);
			viewHolder.prayers.setTypeface(quickSandBold);
			viewHolder.prayersText = (TextView) rowView
					.findViewById(R.id.prayersText);
			viewHolder.prayersText.setTypeface(quickSandBold);
			viewHolder.whenPosted = (TextView) rowView
					.findViewById(R.id.whenPosted);
			viewHolder.whenPosted.setTypeface(quickSandBold);
			viewHolder.journalImage = (RemoteImageView) rowView
					.findViewById(R.id.journalImage);
			viewHolder.journalEntry = (TextView) rowView
					.findViewById(R.id.journalEntry);
			viewHolder.journalEntry.setTypeface(karla);
			viewHolder.tag1 = (TextView) rowView.findViewById(R.id.tag1);
			viewHolder.tag1.setTypeface(quickSandBold);
			viewHolder.tag2 = (TextView) rowView.findViewById(R.id.tag2);
			viewHolder.tag2.setTypeface(quickSandBold);
			viewHolder.tag3 = (TextView) rowView.findViewById(R.id.tag3);
			viewHolder.tag3.setTypeface(quickSandBold);
			viewHolder.authorLayout = (RelativeLayout) rowView
					.findViewById(R.id.authorLayout);
			viewHolder.authorImage = (RemoteImageView) rowView
					.findViewById(R.id.authorImage);
			viewHolder.authorName = (TextView) rowView
					.findViewById(R.id.authorName);
			viewHolder.authorName.setTypeface(quickSandBold);
			viewHolder.authorFollowers = (TextView) rowView
					.findViewById(R.id.authorFollowers);
			viewHolder.authorFollowers.setTypeface(quickSandBold);
			viewHolder.editLayout = (RelativeLayout) rowView
					.findViewById(R.id.editLayout);
			viewHolder.editIcon = (ImageView) rowView
					.findViewById(R.id.editIcon);
			viewHolder.editText = (TextView) rowView
					.findViewById(R.id.editText);
			viewHolder.editText.setTypeface(quickSandBold);
			rowView.setTag(viewHolder);
		}

		// fill data
		final ViewHolder journal = (ViewHolder) rowView.getTag();
		// Every field is reset first so a reused row never shows the previous item's text or
		// images, including while fullLoadNeeded is false.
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
		if (fullLoadNeeded==true)
		{
			populateView(position,rowView);
		}
		return rowView;
	}
	
	/**
	 * Everything runs inside one catch-all, so a missing attribute such as prayers or entry stops
	 * the fill at that step and leaves the card partly populated.
	 */
	public void populateView(int position, View convertView)
	{
		try
		{
			View rowView = convertView;
			ViewHolder journal = (ViewHolder) rowView.getTag();
			final Map<String,AttributeValue> item = names.get(position);
			// A cached bitmap for this position is pushed straight into the view after its URL and
			// type are set, with no new download.
			if (ints.contains(position))
			{
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag3");
				journal.journalImage.setImageUrl(generateJournalURL(item.get("timestamptime").getN()).toString());
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag4");
				journal.journalImage.setType("journal");
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag5");
				journal.journalImage.setImageExternallyWithBitmap(bitmaps.get(ints.indexOf(position)));
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag6");
			}
			else
			{
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag7");
				journal.journalImage.destroyDrawingCache();
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag8");
				// Uncached path: the view is reinitialised with this item's timestamp and a fresh
				// presigned URL, and tags are collected for the fallback picture.
				journal.journalImage.setInstanceID(item.get("timestamptime").getN());
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag9");
				journal.journalImage.initialize(context, generateJournalURL(item.get("timestamptime").getN()).toString(),null,null,false);
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag10");
				ArrayList<String> tagList = new ArrayList<String>();
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag11");
				if (item.get("tagIDs")!=null)
				{
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag12");
				for (String tag : item.get("tagIDs").getSS())
				{
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag13");
					tagList.add(tag);
				}
				}
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag14");
				// A remote load starts only when filePath's length is not 12 and the view's URL
				// contains this item's timestamp. Otherwise a tag drawable or the default picture
				// is shown.
				if (item.get("filePath").getS().length()!=12 && journal.journalImage.getImageUrl().contains(item.get("timestamptime").getN()))
				{
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag15");
					// The position and this adapter are handed to the view before loadImage is
					// called.
					journal.journalImage.setPosition(position);
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag16");
					journal.journalImage.setAdapter(this);
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag17");
					journal.journalImage.setType("journal");
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag18");
					journal.journalImage.loadImage();
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag19");
					journal.journalImage.setLoadID(item.get("timestamptime").getN());
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag20");
				}
				else
				{
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag21");
					// Returns -1 when no tag matches, which selects the default wallpaper
					// drawable.
					int possibleTagImageResourceID = setImageResourceBasedOnTagList(tagList);
					Log.i("StudyTheoreticalLag","StudyTheoreticalLag22");
					if (possibleTagImageResourceID!=-1)
					{
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag23");
						journal.journalImage.setImageResource(possibleTagImageResourceID);
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag24");
					}
					else
					{
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag25");
						journal.journalImage.setImageResource(R.drawable.default_wallpaper_and_journal);
					}
				}
			}
			Log.i("StudyTheoreticalLag","StudyTheoreticalLag26");
			// Author pictures follow the same cache-or-load split. Uncached rows show the
			// anonymous drawable, and a download is attempted only when profilepic contains "@".
			if (authorInts.contains(position))
			{
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag27");
				journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag28");
				journal.authorImage.setType("author");
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag29");
				journal.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(position)),true);
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag30");
			}
			else
			{
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag31");
				journal.authorImage.initialize(context, null,null,null,false,journal.authorImage.getAttributeSet(),true);
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag32");
				journal.authorImage.setImageResource(R.drawable.anonymous);
				Log.i("StudyTheoreticalLag","StudyTheoreticalLag33");
				if (item.get("profilepic")!=null)
				{
					if (item.get("profilepic").getS().indexOf("@")!=-1)
					{
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag34");
						journal.authorImage.setAdapter(this);
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag35");
						journal.authorImage.setType("author");
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag36");
						journal.authorImage.setPosition(position);
						journal.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag37");
						journal.authorImage.loadImage();
						Log.i("StudyTheoreticalLag","StudyTheoreticalLag38");
					}
				}
			}
			// numberOfEncouragementsTwo takes precedence over numberOfEncouragements when present.
			if (item.get("numberOfEncouragementsTwo")==null)
			{
			journal.encouragements.setText(item.get("numberOfEncouragements").getN());
			}
			else
			{
				journal.encouragements.setText(item.get("numberOfEncouragementsTwo").getN());
			}
			journal.encouragementsText.setText(" ENCOURAGEMENTS");
			// The count shown is the string set's size minus one, e.g. a set of 4 shows 3.
			// prayersTwo replaces prayers when present.
			int numberOfPrayers = (item.get("prayers").getSS().size()-1);
			if (item.get("prayersTwo")!=null)
			{
				numberOfPrayers = (item.get("prayersTwo").getSS().size()-1);
			}
			journal.prayers.setText(""+numberOfPrayers);
			journal.prayersText.setText(" PRAYERS");

			// Set when journal was posted
			Date currentTime = new Date();
			String timePosted = item.get("timestamptime").getN();
			long timePostedInLongFormat = 0;
			// Parses the decimal digit string by hand: each character minus '0' is multiplied by
			// the power of ten for its place, e.g. "1234" gives 1000+200+30+4. A non-digit
			// character yields a wrong number rather than an exception.
			for (int x = 0; x < timePosted.length(); x++) {
				timePostedInLongFormat = timePostedInLongFormat
						+ (((long) timePosted.charAt(x) - 48)
								* (long) Math.pow(10, timePosted.length() - 1
										- x));
			}
			long calculateWhenPosted = (currentTime.getTime() - timePostedInLongFormat);
			String whenPosted = "";
			String whenPostedInHumanReadableFormat = "";
			// The largest unit the elapsed time strictly exceeds is used, with integer division.
			// Example: 90,000,000 ms gives "1 days ago", and exactly 86,400,000 ms falls through
			// to "24 hours ago". One second or less, or a future timestamp, leaves the text empty.
			if (calculateWhenPosted > DateUtils.DAY_IN_MILLIS) {
				whenPosted = "" + (calculateWhenPosted / DateUtils.DAY_IN_MILLIS);
				whenPostedInHumanReadableFormat = " days ago";
			} else if (calculateWhenPosted > DateUtils.HOUR_IN_MILLIS) {
				whenPosted = "" + (calculateWhenPosted / DateUtils.HOUR_IN_MILLIS);
				whenPostedInHumanReadableFormat = " hours ago";
			} else if (calculateWhenPosted > DateUtils.MINUTE_IN_MILLIS) {
				whenPosted = "" + (calculateWhenPosted / DateUtils.MINUTE_IN_MILLIS);
				whenPostedInHumanReadableFormat = " minutes ago";
			} else if (calculateWhenPosted > DateUtils.SECOND_IN_MILLIS) {
				whenPosted = "" + (calculateWhenPosted / DateUtils.SECOND_IN_MILLIS);
				whenPostedInHumanReadableFormat = " seconds ago";
			}
			journal.whenPosted.setText(whenPosted
					+ whenPostedInHumanReadableFormat);

			RelativeLayout.LayoutParams journalEntryParams = (RelativeLayout.LayoutParams) journal.journalEntry
					.getLayoutParams();
			journal.journalEntry.setLayoutParams(journalEntryParams);

			// Shorten long entries, cutting at the last space where possible
			if (item.get("entry").getS().length() > 100) {
				if (item.get("entry").getS().substring(0, 99).indexOf(" ") > 0) {
					journal.journalEntry.setText(item
							.get("entry")
							.getS()
							.substring(
									0,
									item.get("entry").getS()
											.substring(0, 99)
											.lastIndexOf(" "))
							+ "...");
				} else {
					journal.journalEntry.setText(item
							.get("entry")
							.getS()
							.substring(0, 99)
							+ "...");
				}
			} else {
				journal.journalEntry.setText(item.get("entry").getS());
			}

			// Add tags underneath the journal entry
			try {
				// Up to three tags are shown. The first is skipped when it is "none". Each content
				// description keeps the leading "#" that tagButton strips. An empty tag set throws
				// IndexOutOfBoundsException here, caught so the rest of the card still fills.
				if (item.get("tagIDs")!=null) {
					if (item.get("tagIDs").getSS().get(0)!=null && !item.get("tagIDs").getSS().get(0).equals("none")) {
						journal.tag1.setText("#"
								+ item.get("tagIDs").getSS().get(0));
						journal.tag1.setContentDescription(journal.tag1.getText());
						journal.tag1.setClickable(true);
						journal.tag1.setOnClickListener(tagButton);
					}
					if (item.get("tagIDs").getSS().size() > 1) {
						journal.tag2.setText("#"
								+ item.get("tagIDs").getSS().get(1));
						journal.tag2.setContentDescription(journal.tag2.getText());
						journal.tag2.setClickable(true);
						journal.tag2.setOnClickListener(tagButton);
					}
					if (item.get("tagIDs").getSS().size() > 2) {
						journal.tag3.setText("#"
								+ item.get("tagIDs").getSS().get(2));
						journal.tag3.setContentDescription(journal.tag3.getText());
						journal.tag3.setClickable(true);
						journal.tag3.setOnClickListener(tagButton);
					}
				}
			} catch (NullPointerException | IndexOutOfBoundsException nullPointerException) {
			}

			// Screens above 240 xdpi get the larger sizes; setTextSize with a bare number uses
			// scaled pixels.
			if (metrics.xdpi > 240) {
				journal.whenPosted.setTextSize(10.35f);
				journal.prayersText.setTextSize(11);
				journal.prayers.setTextSize(13.80f);
				journal.encouragementsText.setTextSize(11);
				journal.encouragements.setTextSize(13.80f);
				journal.journalEntry.setTextSize(16.10f);
				journal.tag1.setTextSize(16.10f);
				journal.tag2.setTextSize(16.10f);
				journal.tag3.setTextSize(16.10f);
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

			// the layout id holds the item's index, read back by journalButton
			journal.journalLayout.setId(names.indexOf(item));
			journal.journalLayout.setOnClickListener(journalButton);
			// set the username
			if (item.get("additional") != null) {
				journal.authorName.setText(item.get("additional").getS());
			}

			if (item.get("followers") != null) {
				journal.authorFollowers.setText(item.get("followers").getN()
						+ " FOLLOWERS");
			}

			// The timestamp string stored here is what editButton parses when the edit area is
			// tapped.
			journal.editLayout.setContentDescription(item.get("timestamptime").getN());
			journal.editLayout.setOnClickListener(editButton);
		}
		catch (Exception ex)
		{
			
		}
	}

	/**
	 * Parses the tapped view's content description, which populateView set to the item timestamp,
	 * the same way as populateView. Both the string and the long are stored on EditJournalEntry,
	 * and MyJournal.needToReset is raised. This listener starts no activity itself.
	 */
	View.OnClickListener editButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String contentDesc = (String) v.getContentDescription();
			long timePostedInLongFormat = 0;

			// convert a contentDesc string to a long integer
			for (int y = 0; y < contentDesc.length(); y++) {
				timePostedInLongFormat = timePostedInLongFormat
						+ (((long) contentDesc.charAt(y) - 48) * (long) Math
								.pow(10, contentDesc.length() - 1 - y));
			}
			EditJournalEntry.timeStampTimeString = contentDesc;
			EditJournalEntry.timestamptime = timePostedInLongFormat;
			MyJournal.needToReset = true;
		}

	};

	/**
	 * The content description is "#tag", so substring(1) turns "#grace" into "grace" for
	 * MainActivity.tagForFiltering. idOfDetailViewEntered is reset to -1 before MainActivity is
	 * started.
	 */
	View.OnClickListener tagButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainActivity.idOfDetailViewEntered = -1;
			String selectedTag = v.getContentDescription().toString()
					.substring(1, v.getContentDescription().toString().length());
			MainActivity.tagForFiltering = selectedTag;
			Intent mainActivity = new Intent(context, MainActivity.class);
			context.startActivity(mainActivity);
		}

	};

	/**
	 * v.getId() is the item index that populateView wrote into journalLayout's id. It selects the
	 * item in names, whose parsed timestamp and index are stored on DetailView along with a reset
	 * flag for MyJournal.
	 */
	View.OnClickListener journalButton = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DetailView.indexForJournalTimeStampTime = v.getId();
			DetailView.returning=false;
			String timePosted = names.get(v.getId()).get(
					"timestamptime").getN();
			long timePostedInLongFormat = 0;
			// convert the string to a long integer
			for (int x = 0; x < timePosted.length(); x++) {
				timePostedInLongFormat = timePostedInLongFormat
						+ (((long) timePosted.charAt(x) - 48) * (long) Math
								.pow(10, timePosted.length() - 1 - x));
			}
			DetailView.timestamptime = timePostedInLongFormat;
			MyJournal.needsToResetArrays = true;

		}

	};

	/**
	 * Walks the tags in list order and stops at the first one matching any of the twenty names,
	 * e.g. ["work","grief","love"] gives R.drawable.grief. An empty or unmatched list returns -1.
	 */
	private int setImageResourceBasedOnTagList(ArrayList<String> tagList) {
		int resourceID = -1;
		for (int x = 0; x < tagList.size() && resourceID == -1; x++) {
			if (tagList.get(x).equals("addiction")) {
				resourceID = R.drawable.addiction;
			} else if (tagList.get(x).equals("boundaries")) {
				resourceID = R.drawable.boundaries;
			} else if (tagList.get(x).equals("depression")) {
				resourceID = R.drawable.depression;
			} else if (tagList.get(x).equals("divorce")) {
				resourceID = R.drawable.divorce;
			} else if (tagList.get(x).equals("family")) {
				resourceID = R.drawable.family;
			} else if (tagList.get(x).equals("forgive")) {
				resourceID = R.drawable.forgive;
			} else if (tagList.get(x).equals("friends")) {
				resourceID = R.drawable.friends;
			} else if (tagList.get(x).equals("grace")) {
				resourceID = R.drawable.grace;
			} else if (tagList.get(x).equals("grateful")) {
				resourceID = R.drawable.grateful;
			} else if (tagList.get(x).equals("grief")) {
				resourceID = R.drawable.grief;
			} else if (tagList.get(x).equals("health")) {
				resourceID = R.drawable.health;
			} else if (tagList.get(x).equals("infidelity")) {
				resourceID = R.drawable.infidelity;
			} else if (tagList.get(x).equals("intimacy")) {
				resourceID = R.drawable.intimacy;
			} else if (tagList.get(x).equals("loneliness")) {
				resourceID = R.drawable.loneliness;
			} else if (tagList.get(x).equals("love")) {
				resourceID = R.drawable.love;
			} else if (tagList.get(x).equals("money")) {
				resourceID = R.drawable.money;
			} else if (tagList.get(x).equals("parenting")) {
				resourceID = R.drawable.parenting;
			} else if (tagList.get(x).equals("pregnancy")) {
				resourceID = R.drawable.pregnancy;
			} else if (tagList.get(x).equals("relationships")) {
				resourceID = R.drawable.relationships;
			} else if (tagList.get(x).equals("school")) {
				resourceID = R.drawable.school;
			}
		}
		return resourceID;
	}

	/**
	 * Signs a URL for "<timestamp>.bmp" under faithapps/journalpictures, valid for 60*60*1000 =
	 * 3,600,000 ms, one hour from now. A new signature is made on each call.
	 */
	private URL generateJournalURL(String journalString) {
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
				"faithapps/journalpictures",
				journalString + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis()+ (60 * 60 * 1000)));
		urlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		return url;
	}
	
	/**
	 * Same as generateJournalURL, for "<author>.bmp" under faithapps/profilephotos.
	 */
	private URL generateAuthorURL(String authorString) {
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
				"faithapps/profilephotos",
				authorString + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis()+ (60 * 60 * 1000)));
		urlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		return url;
	}

	/**
	 * Builds its own override with content type image/bmp and its own S3 client from freshly read
	 * credentials. It then creates a RemoteImageView for the profile picture, starts the load,
	 * adds the view to the given layout and returns it. The picture is centred without scaling,
	 * and the anonymous drawable is shown when there is no image.
	 */
	public RemoteImageView loadAuthorImage(String name, RelativeLayout layoutForImage)
	{
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");

		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
				"faithapps/profilephotos",
				name + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis()+ (60 * 60 * 1000)));
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		RemoteImageView authorImageView = new RemoteImageView(
				context, url.toString(),true,true);
		authorImageView
		.setNoImageDrawable(R.drawable.anonymous);
		authorImageView.setScaleType(ImageView.ScaleType.CENTER);
		authorImageView.loadImage();
		layoutForImage.addView(authorImageView);
		return authorImageView;
	}

	/**
	 * Same flow as loadAuthorImage for a journal picture, with the default wallpaper as both the
	 * no-image and the error drawable. The view is centre-cropped to full width.
	 */
	public RemoteImageView loadJournalImage(String name, RelativeLayout layoutForImage)
	{
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");

		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
				"faithapps/journalpictures",
				name + ".bmp");
		urlRequest.setExpiration(new Date(System.currentTimeMillis()+ (60 * 60 * 1000)));
		urlRequest.setResponseHeaders(override);

		AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		RemoteImageView journalImageView = new RemoteImageView(
				context, url.toString(),true);
		journalImageView
		.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
		journalImageView.setErrorDrawable(context.getResources()
		.getDrawable(R.drawable.default_wallpaper_and_journal));
		journalImageView.loadImage();
		// 56dp is converted to pixels with +0.5 before truncation to round, e.g. density 2.0 gives
		// 112 and density 1.5 gives (int)84.5 = 84.
		RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, (int) (56 * metrics.density + 0.5f));
		journalImageView
		.setScaleType(ImageView.ScaleType.CENTER_CROP);
		layoutForImage.addView(journalImageView, journalImageParams);
		return journalImageView;
	}

}
