package com.welmero.faithjournal;

import android.app.Activity;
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
 * Adapter for follower and following user cards. A row whose map has a "moPubAd" key is shown as
 * an ad card instead. Downloaded author bitmaps are cached by row position.
 */
public class FollowersFollowingListViewArrayAdapter extends DefaultArrayAdapter {
	
	private BlockingListView parentListView = null;
	/**
	 * Parallel lists: the bitmap at index i belongs to position authorInts.get(i). Both must
	 * change together.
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
		public RelativeLayout userDataLayout;
		public RelativeLayout authorImageLayout;
		public RemoteImageView authorImage;
		public TextView authorName;
		public TextView authorBiography;
	}

	public FollowersFollowingListViewArrayAdapter(Activity context,
			ArrayList<Map<String, AttributeValue>> names) {
			super(context, R.layout.followers_following_card, names);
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
		// Any exception is swallowed, for example when parentListView is unset and the lists are
		// non-empty. The new bitmap is then not recorded.
		try {
			for(int i = 0; i < authorInts.size(); i++) {
				// Keeps positions from one above the first visible row to the last visible row.
				// Stepping i back after a removal avoids skipping the shifted element.
				if(authorInts.get(i) < parentListView.getFirstVisiblePosition() - 1 || authorInts.get(i) > parentListView.getLastVisiblePosition()) {
					authorBitmaps.remove(i);
					authorInts.remove(i);
					i--;
				}
			}
			
			authorInts.add(position);
			authorBitmaps.add(bitmap);
		} catch (Exception e) {}
	}
	
	/* This builds the view of the row.  This is the main part of this class. */
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		View rowView;
		ViewHolder userData;
		
		if(names.get(position).get("moPubAd") == null) {
		
			// reuse views
			rowView = view;
			// A recycled view without userDataLayout came from an ad row, so a new card is
			// inflated instead.
			if (rowView == null || rowView.findViewById(R.id.userDataLayout) == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.followers_following_card, null);
	
				userData = new ViewHolder();
				userData.userDataLayout = (RelativeLayout) rowView.findViewById(R.id.userDataLayout);
				userData.authorImageLayout = (RelativeLayout) rowView.findViewById(R.id.authorImageLayout);
				userData.authorImage = (RemoteImageView) rowView.findViewById(R.id.authorImage);
				userData.authorName = (TextView) rowView.findViewById(R.id.authorName);
				userData.authorName.setTypeface(quickSandBold);
				userData.authorBiography = (TextView) rowView.findViewById(R.id.authorBiography);
				userData.authorBiography.setTypeface(karla);
	
				rowView.setTag(userData);
			} 
				
			// fill data
			userData = (ViewHolder) rowView.getTag();
			Map<String, AttributeValue> item = names.get(position);
			userData.authorImage.getAttributeSet();
				
			// Used to download an author photo for the list view.
			if(authorInts.contains(position)) {
				userData.authorImage.setImageUrl(generateAuthorURL(item.get("username").getS()).toString());
				userData.authorImage.setType("author");
				userData.authorImage.setImageExternallyWithBitmap(authorBitmaps.get(authorInts.indexOf(position)), true);
			} else {
				userData.authorImage.destroyDrawingCache();
				userData.authorImage.initialize(context, generateAuthorURL(item.get("username").getS()).toString(), null, null, false, userData.authorImage.getAttributeSet(), true, 56);
				
				// Resets to the placeholder so a recycled view never keeps the previous row's
				// photo.
				userData.authorImage.setImageResource(R.drawable.anonymous);
	
				if(item.get("profilepic") != null) {
					// Only a profilepic value containing "@" starts a download; otherwise the
					// anonymous placeholder stays.
					if(item.get("profilepic").getS().indexOf("@") != -1) {
						userData.authorImage.setAdapter(this);
						userData.authorImage.setType("author");
						userData.authorImage.setPosition(position);
						userData.authorImage.loadImage();
					} else {
						userData.authorImage.setImageResource(R.drawable.anonymous);
					}
				} else {
					userData.authorImage.setImageResource(R.drawable.anonymous);
				}
			}
			
			// Sets the author's name.
			String authorName = item.get("additional").getS();
			String authorBiography = "";
			
			if(item.get("biography") != null){
				// "Not available" is treated the same as having no biography.
				if(!item.get("biography").getS().equals("Not available")) {
					authorBiography = item.get("biography").getS();
				}
			}
			// Suppose a 150-character biography has its last space before index 119 at index 110.
			// It becomes its first 110 characters plus "...", 113 in all. With no space, the cut
			// is at 119.
			if(authorBiography.length() > 120) {
				int cutIndex = authorBiography.substring(0,  119).lastIndexOf(" ");
				if(cutIndex < 0) {
					cutIndex = 119;
				}
				authorBiography = authorBiography.substring(0, cutIndex) + "...";
			}
			
			// Sets the action for the user card. It links to the generic user (their profile).
			userData.userDataLayout.setContentDescription(item.get("username").getS());
			userData.userDataLayout.setOnClickListener(linkToGenericUserButton);
	
			userData.authorName.setText(authorName.toUpperCase());
			userData.authorBiography.setText(authorBiography);
		} else {
			LayoutInflater inflater = context.getLayoutInflater();
	        rowView = inflater.inflate(R.layout.ad_card, null);
            
	        PublisherAdView mAdView = (PublisherAdView) rowView.findViewById(R.id.adView);

	        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
	        mAdView.loadAd(adRequest);
		}
		
		return rowView;
	}
	
	/* Selects the user whose card was tapped, so their profile can be shown. */
	View.OnClickListener linkToGenericUserButton = new View.OnClickListener() {
		public void onClick(View v) {	
			// Flags both follower lists to reset, since either one may have shown this card.
			GenericUser.selectedUser = v.getContentDescription().toString();
			MyFollowers.needToResetArrays = true;
			PeopleIFollow.needToResetArrays = true;
		}
	};
	
	/* Creates the URL needed for author profile photos. */
	private URL generateAuthorURL(String username) {
		/* Ensure the resource is interpreted as a bitmap for browsers. */
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("image/bmp");
		
		GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", username + ".bmp");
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
