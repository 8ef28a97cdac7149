/*
 * Binds notification records, each a map of attribute values, to list rows, and fills every row
 * with a bold author name, the rest of the message, an author picture and an elapsed-time label.
 * getView is the main path: for an ordinary record it reuses or inflates a notification card,
 * fills it, and attaches a click listener chosen by the wording of the message. Records that carry
 * a "moPubAd" key get a freshly inflated ad card instead. Author bitmaps are cached in two
 * parallel lists keyed by list position, and updateAuthorBitmaps trims that cache to the rows the
 * parent list currently shows. The click listeners pass their selection on through static fields
 * of other screens. Picture URLs are presigned S3 requests that last one hour.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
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
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class NotificationsListViewArrayAdapter extends DefaultArrayAdapter {
	/**
	 * Set through setParentListView; updateAuthorBitmaps reads its visible range, so that method
	 * must not run before this is set.
	 */
	private BlockingListView parentListView = null;
	/**
	 * authorBitmaps.get(i) is the bitmap for list position authorInts.get(i); the two lists are
	 * always changed together so these indexes stay paired.
	 */
	private ArrayList<Bitmap> authorBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Integer> authorInts = new ArrayList<Integer>();
	private final Activity context;
	/**
	 * This is the same list handed to the superclass, so a row position, a view id used by
	 * journalButton and an index here all refer to the same record.
	 */
	private final ArrayList<Map<String, AttributeValue>> names;
	/**
	 * Used only to turn dp into pixels in loadJournalImage.
	 */
	DisplayMetrics metrics;
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	Typeface karlaItalic;
	
	public NotificationsListViewArrayAdapter(Activity context,
			ArrayList<Map<String, AttributeValue>> names) {
		super(context, R.layout.notification_card, names);
		this.context = context;
		this.names = names;
		metrics = context.getResources().getDisplayMetrics();
		// The typefaces are loaded from assets once here, so getView does not reload them for
		// every row.
		karla = Typeface.createFromAsset(context.getAssets(),
				"fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(context.getAssets(),
				"fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/quicksand_bold.ttf");
		karlaItalic = Typeface.createFromAsset(context.getAssets(),
				"fonts/karla_italic.ttf");
	}
	
	@Override
	public void setParentListView(BlockingListView blockingList) {
		parentListView = blockingList;
	}
	
	@Override
	public void updateAuthorBitmaps(int position, Bitmap bitmap) {
		// Let's try to remove any views in the array outside of the visible range here...
		try {
			for (int counter = 0; counter < authorInts.size(); counter++) {
				// An entry is kept if its position lies in the range from one row above the first
				// visible row through the last visible row. For example, with rows 10 to 15
				// visible, positions 9 to 15 stay and 8 or 16 are dropped.
				if (authorInts.get(counter) < parentListView.getFirstVisiblePosition() - 1 || authorInts.get(counter) > parentListView.getLastVisiblePosition()) {
					authorBitmaps.remove(counter);
					authorInts.remove(counter);
					// After a removal the next element shifts into this index, so the counter
					// steps back and that element is checked too.
					counter--;
				}
			}
			// The new entry is appended after the trim, so it stays even when its own position is
			// outside the visible range.
			authorInts.add(position);
			authorBitmaps.add(bitmap);
		} catch (Exception e) {
			
		}
	}
	
	View.OnClickListener linkToGenericUserButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// The row's content description holds the author name set in getView. This listener
        	// only records the selection and a reset flag; it starts no activity itself.
        	GenericUser.selectedUser = v.getContentDescription().toString();
			Notifications.needToReset = true;
        }
     };
     
     View.OnClickListener linkToJournalEntryButton = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
        	 DetailView.returning = false;
     		 String timePosted = v.getContentDescription().toString();
     		 long timePostedInLongFormat = 0;
     		 for (int i = 0; i < timePosted.length(); i++) {
     			 // This loop reads the content description as decimal digits, one place value at a
     			 // time. For example, "1500" gives 1*1000 + 5*100 + 0*10 + 0*1 = 1500.
     			 timePostedInLongFormat += (long)(timePosted.charAt(i)-'0')*(long)Math.pow(10,timePosted.length()-1-i);
     		 }
        	 DetailView.timestamptime = timePostedInLongFormat;
        	 Notifications.needsToResetArrays = true;
         }
      };
	
	View.OnClickListener tagButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	MainActivity.idOfDetailViewEntered = -1;
			// The first character of the description is dropped, so a description of length 6
			// yields its last 5 characters as the filter tag.
			String selectedTag = v.getContentDescription().toString().substring(1,v.getContentDescription().toString().length());
			MainActivity.tagForFiltering = selectedTag;
			Intent mainActivity = new Intent(context, MainActivity.class);
			context.startActivity(mainActivity);
         }
     };
     
     View.OnClickListener journalButton = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
			 // The view id is used as an index into names, so the id must have been set to the
			 // record's list position.
			 DetailView.indexForJournalTimeStampTime = v.getId();
			 DetailView.returning = false;
	 		 String timePosted = names.get(v.getId()).get("timestamptime").getN();
	 		 long timePostedInLongFormat = 0;
	 		 for (int i = 0; i < timePosted.length(); i++) {
	 			 timePostedInLongFormat += (long)(timePosted.charAt(i)-'0')*(long)Math.pow(10,timePosted.length()-1-i);
	 		 }
        	 DetailView.timestamptime = timePostedInLongFormat;
        	 MainActivity.idOfDetailViewEntered = v.getId();
        	 MainActivity.needToResetArrays = true;
         }
      };

	static class ViewHolder {
		public RelativeLayout notificationLayout;
		public RelativeLayout authorImageLayout;
		public RemoteImageView authorImage;
		public TextView entry;
		public TextView whenPosted;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// reuse views
		View rowView = convertView;
		// Ad records skip the ViewHolder path entirely. Their card is inflated on every call and
		// ignores convertView, and it loads a new ad request each time.
		if (names.get(position).get("moPubAd") == null) {
			// A recycled view without notificationLayout has no ViewHolder tag, so it is inflated
			// again rather than cast.
			if (rowView == null ||  rowView.findViewById(R.id.notificationLayout) == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(
						R.layout.notification_card, null);
				// configure view holder
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.notificationLayout = (RelativeLayout) rowView.findViewById(R.id.notificationLayout);
				viewHolder.authorImageLayout = (RelativeLayout) rowView.findViewById(R.id.authorImageLayout);
				viewHolder.authorImage = (RemoteImageView) rowView.findViewById(R.id.authorImage);
				viewHolder.entry = (TextView) rowView.findViewById(R.id.entry);
				viewHolder.entry.setTypeface(quickSand);
				viewHolder.whenPosted = (TextView) rowView.findViewById(R.id.whenPosted);
				viewHolder.whenPosted.setTypeface(karlaItalic);
				rowView.setTag(viewHolder);
			}
	
			// fill data
			ViewHolder notification = (ViewHolder) rowView.getTag();
			Map<String, AttributeValue> item = names.get(position);
			
			notification.authorImage.getAttributeSet();
			// A cached bitmap for this position is shown at once. Otherwise the view is
			// re-initialized with the anonymous picture, and a remote load starts only when
			// profilepic contains "@".
			if (authorInts.contains(position)) {
				// generateAuthorURL builds a new presigned URL on every bind, so the URL string
				// changes each time even for the same author.
				notification.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
				notification.authorImage.setType("author");
				notification.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(position)), true);
			} else {
				notification.authorImage.destroyDrawingCache();
				notification.authorImage.initialize(context, generateAuthorURL(item.get("author").getS()).toString(), null, null, false, notification.authorImage.getAttributeSet(), true);
				notification.authorImage.setImageResource(R.drawable.anonymous);
				if (item.get("profilepic") != null && item.get("profilepic").getS().indexOf("@") != -1) {
					// The view is given this adapter, the type "author" and this position before
					// loadImage.
					notification.authorImage.setAdapter(this);
					notification.authorImage.setType("author");
					notification.authorImage.setPosition(position);
					notification.authorImage.loadImage();
				} else {
					notification.authorImage.setImageResource(R.drawable.anonymous);
				}
			}
			// A recycled row drops the link of the notification it showed before.
			notification.notificationLayout.setContentDescription(null);
			notification.notificationLayout.setOnClickListener(null);
			// The author name is the text before the first known phrase. The encouragement phrase
			// is tried first, then the praying phrase, then the following phrase. Each phrase
			// index also marks where the bold span ends.
			int entryAuthorEndIndex = item.get("entry").getS().indexOf(" left you some encouragement:");
			if (entryAuthorEndIndex < 0) {
				entryAuthorEndIndex = item.get("entry").getS().indexOf(" is praying for you");
				if (entryAuthorEndIndex < 0) {
					// Any message without the first two phrases is treated as a follow and links
					// to the author's profile, whether or not the following phrase is found.
					entryAuthorEndIndex = item.get("entry").getS().indexOf(" is following you");
					notification.notificationLayout.setContentDescription(item.get("author").getS());
					notification.notificationLayout.setOnClickListener(linkToGenericUserButton);
				} else if (item.get("journaltimestamp") != null) {
					notification.notificationLayout.setContentDescription(item.get("journaltimestamp").getN());
					notification.notificationLayout.setOnClickListener(linkToJournalEntryButton);
				}
			} else  if (item.get("journaltimestamp") != null) {
				notification.notificationLayout.setContentDescription(item.get("journaltimestamp").getN());
				notification.notificationLayout.setOnClickListener(linkToJournalEntryButton);
			}
			SpannableString s = new SpannableString(item.get("entry").getS());
			// The spans split the text at the phrase index. For "Ann is praying for you" the index
			// is 3, so "Ann" (0 to 3) is bold and colored, and the Karla span runs from 4, after
			// the space, to the end.
			s.setSpan(new CustomTypefaceSpan(context,"fonts/quicksand_bold.ttf"), 0, entryAuthorEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new ForegroundColorSpan(Color.rgb(0,108,145)), 0, entryAuthorEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			s.setSpan(new CustomTypefaceSpan(context,"fonts/karla_regular.ttf"), entryAuthorEndIndex+1, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			notification.entry.setText(s);
			String whenPosted = "";
			String whenPostedInHumanReadableFormat = "";
			Date currentTime = new Date();
			String timePosted = item.get("timestamp").getN();
			long calculateWhenPosted = 0;
			long timePostedInLongFormat = 0;
			// The timestamp's digits are parsed in the same way as in the click listeners; the
			// result is milliseconds compared against the current clock.
			for (int i = 0; i < timePosted.length(); i++) {
				timePostedInLongFormat += (long)(timePosted.charAt(i)-'0')*(long)Math.pow(10,timePosted.length()-1-i);
			}
			calculateWhenPosted = currentTime.getTime() - timePostedInLongFormat;
			// The comparisons are strict, and each division truncates. For example, 90,000,000 ms
			// shows "1 days ago", while exactly 86,400,000 ms falls through to "24 hours ago".
			if (calculateWhenPosted > 24*60*60*1000) {
				whenPosted = "" + (calculateWhenPosted/(24*60*60*1000));
				whenPostedInHumanReadableFormat = " days ago";
			} else if (calculateWhenPosted > 60*60*1000) {
				whenPosted = "" + (calculateWhenPosted/(60*60*1000));
				whenPostedInHumanReadableFormat = " hours ago";
			} else if (calculateWhenPosted > 60*1000) {
				whenPosted = "" + (calculateWhenPosted/(60*1000));
				whenPostedInHumanReadableFormat = " minutes ago";
			} else if (calculateWhenPosted > DateUtils.SECOND_IN_MILLIS) {
				whenPosted = "" + (calculateWhenPosted/(1000));
				whenPostedInHumanReadableFormat = " seconds ago";
			}
			notification.whenPosted.setText(whenPosted + whenPostedInHumanReadableFormat);
		} else {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(
					R.layout.ad_card, null);
			PublisherAdView mAdView = (PublisherAdView) rowView.findViewById(R.id.adView);
		    PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		    mAdView.loadAd(adRequest);
		}

		return rowView;
	}
	
	/**
	 * Returns the drawable of the first tag in list order that matches one of 20 fixed names, or
	 * -1 for an empty list or no match. For ["work", "grief", "love"], "work" matches nothing,
	 * "grief" sets R.drawable.grief, and the loop stops before "love".
	 */
	private int setImageResourceBasedOnTagList(ArrayList<String> _tagList) {
		int resourceID = -1;
		int counter = 0;
		// The loop condition checks resourceID, so matching stops at the first hit instead of
		// letting later tags overwrite it.
		while (counter < _tagList.size() && resourceID == -1) {
			if (_tagList.get(counter).equals("addiction")) {
				resourceID = R.drawable.addiction;
			} else if (_tagList.get(counter).equals("boundaries")) {
				resourceID = R.drawable.boundaries;
			} else if (_tagList.get(counter).equals("depression")) {
				resourceID = R.drawable.depression;
			} else if (_tagList.get(counter).equals("divorce")) {
				resourceID = R.drawable.divorce;
			} else if (_tagList.get(counter).equals("family")) {
				resourceID = R.drawable.family;
			} else if (_tagList.get(counter).equals("forgive")) {
				resourceID = R.drawable.forgive;
			} else if (_tagList.get(counter).equals("friends")) {
				resourceID = R.drawable.friends;
			} else if (_tagList.get(counter).equals("grace")) {
				resourceID = R.drawable.grace;
			} else if (_tagList.get(counter).equals("grateful")) {
				resourceID = R.drawable.grateful;
			} else if (_tagList.get(counter).equals("grief")) {
				resourceID = R.drawable.grief;
			} else if (_tagList.get(counter).equals("health")) {
				resourceID = R.drawable.health;
			} else if (_tagList.get(counter).equals("infidelity")) {
				resourceID = R.drawable.infidelity;
			} else if (_tagList.get(counter).equals("intimacy")) {
				resourceID = R.drawable.intimacy;
			} else if (_tagList.get(counter).equals("loneliness")) {
				resourceID = R.drawable.loneliness;
			} else if (_tagList.get(counter).equals("love")) {
				resourceID = R.drawable.love;
			} else if (_tagList.get(counter).equals("money")) {
				resourceID = R.drawable.money;
			} else if (_tagList.get(counter).equals("parenting")) {
				resourceID = R.drawable.parenting;
			} else if (_tagList.get(counter).equals("pregnancy")) {
				resourceID = R.drawable.pregnancy;
			} else if (_tagList.get(counter).equals("relationships")) {
				resourceID = R.drawable.relationships;
			} else if (_tagList.get(counter).equals("school")) {
				resourceID = R.drawable.school;
			}
			counter++;
		}
		return resourceID;
	}
	
	private URL generateJournalURL(String timestamptime) {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		// The override makes S3 answer the presigned request with Content-Type image/bmp, whatever
		// type the object was stored with.
		override.setContentType("image/bmp");

		// Request a pre-signed URL to picture that has been uploaded.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
                "faithapps/journalpictures", timestamptime + ".bmp");
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // Added an hour's worth of milliseconds to the current time.
        urlRequest.setResponseHeaders(override);
        AWSCredentials _credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
        // A new S3 client is built from the stored credentials on every call. The URL is signed
        // locally with those credentials and carries the one-hour expiry.
        AmazonS3Client s3Client = new AmazonS3Client(_credentials);
        URL url = s3Client.generatePresignedUrl(urlRequest);
        
        return url;
	}
	 
	/**
	 * Same request as generateJournalURL, but under the profilephotos prefix with the key username
	 * + ".bmp". getView calls it for every non-ad row.
	 */
	private URL generateAuthorURL(String username) {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");

		// Request a pre-signed URL to picture that has been uploaded.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
                "faithapps/profilephotos", username + ".bmp");
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // Added an hour's worth of milliseconds to the current time.
        urlRequest.setResponseHeaders(override);
        AWSCredentials _credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
        AmazonS3Client s3Client = new AmazonS3Client(_credentials);
        URL url = s3Client.generatePresignedUrl(urlRequest);
        
        return url;
	}
	
	/**
	 * Builds the same presigned profile URL as generateAuthorURL, then creates a new image view
	 * for it. The view falls back to the anonymous drawable, starts loading, and is added to the
	 * given layout, which must not already hold it.
	 */
	public RemoteImageView loadAuthorImage(String _username, RelativeLayout authorImageLayout) {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");

		// Request a pre-signed URL to picture that has been uploaded.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
                "faithapps/profilephotos", _username + ".bmp");
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // Added an hour's worth of milliseconds to the current time.
        urlRequest.setResponseHeaders(override);
        AWSCredentials _credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
        AmazonS3Client s3Client = new AmazonS3Client(_credentials);
        URL url = s3Client.generatePresignedUrl(urlRequest);
        
		RemoteImageView authorImage = new RemoteImageView(context, url.toString(), true, true);
		authorImage.setNoImageDrawable(R.drawable.anonymous);
		authorImage.setScaleType(ImageView.ScaleType.CENTER);
		authorImage.loadImage();
		authorImageLayout.addView(authorImage);
		
		return authorImage;
	}
	
	/**
	 * Builds a journal picture view from a presigned journalpictures URL. It uses the default
	 * wallpaper both as its placeholder and as its error image.
	 */
	public RemoteImageView loadJournalImage(String _journalImage, RelativeLayout authorImageLayout) {
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");

		// Request a pre-signed URL to picture that has been uploaded.
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
                "faithapps/journalpictures", _journalImage + ".bmp");
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS)); // Added an hour's worth of milliseconds to the current time.
        urlRequest.setResponseHeaders(override);
        AWSCredentials _credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
        AmazonS3Client s3Client = new AmazonS3Client(_credentials);
        URL url = s3Client.generatePresignedUrl(urlRequest);
        
		RemoteImageView journalImage = new RemoteImageView(context, url.toString(), true);
		journalImage.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
		journalImage.setErrorDrawable(context.getResources().getDrawable(R.drawable.default_wallpaper_and_journal));
		journalImage.loadImage();
		RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				(int)((56 * metrics.density) + 0.5f));
		journalImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The picture fills the layout's width at that fixed height, and CENTER_CROP scales it to
		// cover that area, cutting off whatever overflows.
		authorImageLayout.addView(journalImage,journalImageParams);
		
		return journalImage;
	}
}
