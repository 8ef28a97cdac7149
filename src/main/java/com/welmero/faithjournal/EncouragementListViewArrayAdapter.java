package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Adapter for encouragement cards. A row whose map has a "moPubAd" key is shown as an ad card
 * instead. Downloaded author bitmaps are kept for rows near the visible range, so scrolling back
 * can reuse them.
 */
public class EncouragementListViewArrayAdapter extends DefaultArrayAdapter {
	
	private BlockingListView parentListView = null;
	/**
	 * authorBitmaps and authorInts are parallel lists: the bitmap at index i belongs to list
	 * position authorInts.get(i). They must always be added to and removed from together.
	 */
	private ArrayList<Bitmap> authorBitmaps = new ArrayList<Bitmap>();
	private ArrayList<Integer> authorInts = new ArrayList<Integer>();
	
	private final Activity context;
	private final ArrayList<Map<String, AttributeValue>> names;
	DisplayMetrics metrics;
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	Typeface karlaItalic;

	static class ViewHolder {
		public RelativeLayout encouragementLayout;
		public RelativeLayout authorImageLayout;
		public RemoteImageView authorImage;
		public TextView authorName;
		public TextView encouragementText;
		public TextView whenPosted;
	}
	
	public EncouragementListViewArrayAdapter(Activity context,
			ArrayList<Map<String, AttributeValue>> names) {
		super(context, R.layout.encouragement_card, names);
		this.context = context;
		this.names = names;

		metrics = context.getResources().getDisplayMetrics();
		
		karla = Typeface.createFromAsset(context.getAssets(), "fonts/karla_regular.ttf");
		quickSand = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_regular.ttf");
		quickSandBold = Typeface.createFromAsset(context.getAssets(), "fonts/quicksand_bold.ttf");
		karlaItalic = Typeface.createFromAsset(context.getAssets(), "fonts/karla_italic.ttf");
	}
	
	/* This sets the parent ListView within this class so that cached bitmaps can be pruned based on what position the user is scrolled to. */
	@Override
	public void setParentListView(BlockingListView blockingList) {
		parentListView = blockingList;
	}

	/* This updates the arrays that keep track of all the downloaded Bitmaps and the position they're at. This allows us to stick them in the cells if the user scrolls away from them and back. */
	@Override
	public void updateAuthorBitmaps(int position, Bitmap bitmap) {
		// Any exception is swallowed, for example when parentListView is not yet set and the lists
		// are non-empty. In that case the new bitmap is not recorded.
		try {
			for(int i = 0; i < authorInts.size(); i++) {
				// Keeps entries from one row above the first visible row through the last visible
				// row. With rows 10 to 15 visible, positions 9 to 15 survive.
				if(authorInts.get(i) < parentListView.getFirstVisiblePosition() - 1 || authorInts.get(i) > parentListView.getLastVisiblePosition()) {
					authorBitmaps.remove(i);
					authorInts.remove(i);
					// Steps back so the element that shifted into index i after the removal is not
					// skipped.
					i--;
				}
			}
			
			// There is no duplicate check. A position already present is added again, and indexOf
			// in getView returns the earlier entry.
			authorInts.add(position);
			authorBitmaps.add(bitmap);
		} catch (Exception e) {}
	}
	
	/* This builds the view of the row.  This is the main part of this class. */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		View rowView;
		ViewHolder encouragement;
		
		// Ad rows are inflated fresh every time and never reuse the recycled view.
		if(names.get(position).get("moPubAd") == null) {
		
			// reuse views
			rowView = view;
			// A recycled view without encouragementLayout came from an ad row, so a new card is
			// inflated instead.
			if (rowView == null || rowView.findViewById(R.id.encouragementLayout) == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.encouragement_card, null);
	
				encouragement = new ViewHolder();
				encouragement.encouragementLayout = (RelativeLayout) rowView.findViewById(R.id.encouragementLayout);
				encouragement.authorImageLayout = (RelativeLayout) rowView.findViewById(R.id.authorImageLayout);
				encouragement.authorImage = (RemoteImageView) rowView.findViewById(R.id.authorImage);
				encouragement.authorName = (TextView) rowView.findViewById(R.id.authorName);
				encouragement.authorName.setTypeface(karla);
				encouragement.encouragementText = (TextView) rowView.findViewById(R.id.encouragementText);
				encouragement.encouragementText.setTypeface(karla);
				encouragement.whenPosted = (TextView) rowView.findViewById(R.id.whenPosted);
				encouragement.whenPosted.setTypeface(karla);
				rowView.setTag(encouragement);
				
			} 
				
			// fill data
			encouragement = (ViewHolder) rowView.getTag();
			Map<String, AttributeValue> item = names.get(position);
			encouragement.authorImage.getAttributeSet();
				
			// Used to download an author photo for the list view.
			if(authorInts.contains(position)) {
				// This position already has a cached bitmap, so it is shown directly instead of
				// being downloaded again.
				encouragement.authorImage.setImageUrl(generateAuthorURL(item.get("author").getS()).toString());
				encouragement.authorImage.setType("author");
				encouragement.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(position)), true);
			} else {
				encouragement.authorImage.destroyDrawingCache();
				encouragement.authorImage.initialize(context, generateAuthorURL(item.get("author").getS()).toString(), null, null, false, encouragement.authorImage.getAttributeSet(), true, 56);
				
				// Resets to the placeholder first so a recycled view never keeps the previous
				// row's photo.
				encouragement.authorImage.setImageResource(R.drawable.anonymous);
	
				if(item.get("profilepic") != null) {
					// Only a profilepic value containing "@" starts a download. Any other value,
					// or no value, keeps the anonymous placeholder.
					if(item.get("profilepic").getS().indexOf("@") != -1) {
						encouragement.authorImage.setAdapter(this);
						encouragement.authorImage.setType("author");
						encouragement.authorImage.setPosition(position);
						encouragement.authorImage.loadImage();
					} else {
						encouragement.authorImage.setImageResource(R.drawable.anonymous);
					}
				} else {
					encouragement.authorImage.setImageResource(R.drawable.anonymous);
				}
			}
			
			// Sets the author's name.
			int indexOfFirstSpace = item.get("additional").getS().indexOf(" ");
			if(indexOfFirstSpace < 0) {
				indexOfFirstSpace = item.get("additional").getS().length();
			}
			encouragement.authorName.setText(item.get("additional").getS().substring(0, indexOfFirstSpace).toUpperCase());
			
			// Sets the action for the journal card. It links to the generic user (their profile).
			encouragement.authorImageLayout.setContentDescription(item.get("author").getS());
			encouragement.authorImageLayout.setOnClickListener(linkToGenericUserButton);
	
			// Sets the text for the displayed part of the journal entry.
			encouragement.encouragementText.setText(item.get("entry").getS());
			
			String whenPosted = "";			//the displayed number of X days/hours/minutes ago.
			String whenPostedInHumanReadableFormat = "";		//The displayed string ( days/hours/minutes )
			Date currentTime = new Date();
			String timePosted = item.get("encouragementtimestamp").getN();
			long timePostedInLongFormat = 0;
			
			// Converts the timePosted (a String) into long format so that it can be manipulated.
			for(int i = 0; i < timePosted.length(); i++) {
				timePostedInLongFormat += (timePosted.charAt(i) - '0') * (long)Math.pow(10, timePosted.length() - 1 - i);
			}
			
			long calculateWhenPosted = currentTime.getTime() - timePostedInLongFormat;
			
			// Picks the largest unit the elapsed time exceeds and truncates. For example,
			// 90,000,000 ms is over 86,400,000 and shows "1 days ago". A value exactly on a
			// boundary falls to the smaller unit.
			if(calculateWhenPosted > 24 * 60 * 60 * 1000) {
				whenPosted += calculateWhenPosted / (24 * 60 * 60 * 1000);
				whenPostedInHumanReadableFormat = " days ago";
			} else if(calculateWhenPosted > 60 * 60 * 1000) {
				whenPosted += calculateWhenPosted / (60 * 60 * 1000);
				whenPostedInHumanReadableFormat = " hours ago";
			} else if(calculateWhenPosted > 60 * 1000) {
				whenPosted += calculateWhenPosted / (60 * 1000);
				whenPostedInHumanReadableFormat = " minutes ago";
			} else if(calculateWhenPosted > 1000) {
				whenPosted += calculateWhenPosted / 1000;
				whenPostedInHumanReadableFormat = " seconds ago";
			}
			
			// An elapsed time of 1000 ms or less, or a timestamp in the future, leaves both
			// strings empty, so the label is blank.
			encouragement.whenPosted.setText(whenPosted + whenPostedInHumanReadableFormat);
		}
		else {
			/* google ad view */
			LayoutInflater inflater = context.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.ad_card, null);
	        PublisherAdView mAdView = (PublisherAdView) rowView.findViewById(R.id.adView);

	        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
		}
		
		return rowView;
	}
	
	/* Maps the first recognized tag to its drawable resource ID. */
	private int setImageResourceBasedOnTagList(ArrayList<String> tagList) {
		// Returns -1 when the list is empty or no tag matches. The loop stops at the first match,
		// so earlier tags win.
		int resourceID = -1;
		
		for(int counter = 0; counter < tagList.size() && resourceID == -1; ++counter) {
			if(tagList.get(counter).equals("addiction")) {
				resourceID = R.drawable.addiction;
			} else if(tagList.get(counter).equals("boundaries")) {
				resourceID = R.drawable.boundaries;
			} else if(tagList.get(counter).equals("depression")) {
				resourceID = R.drawable.depression;
			} else if(tagList.get(counter).equals("divorce")) {
				resourceID = R.drawable.divorce;
			} else if(tagList.get(counter).equals("family")) {
				resourceID = R.drawable.family;
			} else if(tagList.get(counter).equals("forgive")) {
				resourceID = R.drawable.forgive;
			} else if(tagList.get(counter).equals("friends")) {
				resourceID = R.drawable.friends;
			} else if(tagList.get(counter).equals("grace")) {
				resourceID = R.drawable.grace;
			} else if(tagList.get(counter).equals("grateful")) {
				resourceID = R.drawable.grateful;
			} else if(tagList.get(counter).equals("grief")) {
				resourceID = R.drawable.grief;
			} else if(tagList.get(counter).equals("health")) {
				resourceID = R.drawable.health;
			} else if(tagList.get(counter).equals("infidelity")) {
				resourceID = R.drawable.infidelity;
			} else if(tagList.get(counter).equals("intimacy")) {
				resourceID = R.drawable.intimacy;
			} else if(tagList.get(counter).equals("loneliness")) {
				resourceID = R.drawable.loneliness;
			} else if(tagList.get(counter).equals("love")) {
				resourceID = R.drawable.love;
			} else if(tagList.get(counter).equals("money")) {
				resourceID = R.drawable.money;
			} else if(tagList.get(counter).equals("parenting")) {
				resourceID = R.drawable.parenting;
			} else if(tagList.get(counter).equals("pregnancy")) {
				resourceID = R.drawable.pregnancy;
			} else if(tagList.get(counter).equals("relationships")) {
				resourceID = R.drawable.relationships;
			} else if(tagList.get(counter).equals("school")) {
				resourceID = R.drawable.school;
			}
		}
		
		return resourceID;
	}
	
	View.OnClickListener linkToGenericUserButton = new View.OnClickListener() {
		public void onClick(View v) {	
			// Only records the selected user and flags DetailView to reset its arrays; no activity
			// is started here.
			GenericUser.selectedUser = v.getContentDescription().toString();
			DetailView.needsToResetArrays = true;
		}
	};
	
	/* Launches the detail view for the journal card they are viewing. */
	View.OnClickListener linkToJournalEntryButton = new View.OnClickListener() {
		public void onClick(View v) {
			DetailView.returning = false;
			String timePosted = v.getContentDescription().toString();
			long timePostedInLongFormat = 0;
			for(int i = 0; i < timePosted.length(); i++) {
				timePostedInLongFormat += (timePosted.charAt(i) - '0') * (long)Math.pow(10, timePosted.length() - 1 - i);
			}
			DetailView.timestamptime = timePostedInLongFormat;
			Intent detailView = new Intent(context, DetailView.class);
			context.startActivity(detailView);
		}
	};
	
	/* Launches the main view filtered by the selected tag (stored as tagForFiltering in MainActivity). */
	View.OnClickListener tagButton = new View.OnClickListener() {
		public void onClick(View v) {
			MainActivity.idOfDetailViewEntered = -1;

			//need to remove first character--#
			String selectedTag = v.getContentDescription().toString().substring(1, v.getContentDescription().toString().length());
			MainActivity.tagForFiltering = selectedTag;
			Intent mainActivity = new Intent(context, MainActivity.class);
			context.startActivity(mainActivity);
		}
	};

	/* Records the journal card they selected for the detail view. */
	View.OnClickListener journalButton = new View.OnClickListener() {
		public void onClick(View v) {
			// The view's id doubles as the index into names, so it has to equal the row position.
			DetailView.indexForJournalTimeStampTime = v.getId();
			DetailView.returning = false;

			/* We get the timestamptime from the current cell and send it to the DetailView and MainActivity classes. */
			String timePosted = names.get(v.getId()).get("timestamptime").getN();
			long timePostedInLongFormat = 0;
			for(int i = 0; i < timePosted.length(); i++) {
				timePostedInLongFormat += (timePosted.charAt(i) - '0') * (long)Math.pow(10, timePosted.length() - 1 - i);
			}
			
			DetailView.timestamptime = timePostedInLongFormat;
			MainActivity.idOfDetailViewEntered = v.getId();
			MainActivity.needToResetArrays = true;
		}
	};
	
	/* Creates the URL needed for journal pictures. */
	private URL generateJournalURL(String timestamptime) {
		/* Ensure the resource is interpreted as a bitmap for browsers. */
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures", timestamptime + ".bmp");
		// 3600000 ms is one hour, so the link stops working an hour after it is made. A new S3
		// client is built on every call.
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
		urlRequest.setResponseHeaders(override);
		
		//Get the user's token
    	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
    	/* Initialize an AmazonS3Client with those credentials.
    	 * Then, assign it a presigned url for accessing only the specified image in a bucket. */
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		
		return url;
	}

	/* Creates the URL needed for author profile photos. */
	private URL generateAuthorURL(String username) {
		/* Ensure the resource is interpreted as a bitmap for browsers. */
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
		// The object key is the username plus ".bmp". The link lasts 3600000 ms, one hour, and a
		// new S3 client is built on every call.
		urlRequest.setExpiration(new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS));
		urlRequest.setResponseHeaders(override);
		
		//Get the user's token
    	AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
		
    	/* Initialize an AmazonS3Client with those credentials.
    	 * Then, assign it a presigned url for accessing only the specified image in a bucket. */
		AmazonS3Client s3Client = new AmazonS3Client(credentials);
		URL url = s3Client.generatePresignedUrl(urlRequest);
		
		return url;
	}
}
