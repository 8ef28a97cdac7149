/*
 * Shows a scrolling feed of journal entries by the authors the current user follows, paged in from
 * DynamoDB and shown in a list view with optional stage-of-life and tag filters. QueryAndLoad
 * fetches each followed author's next page, merges the entries newest-first into the static
 * authorQueryDataLoaded, and releases the next ten into queryDataLoaded. A self-restarting
 * ScrollTimer copies newly released entries that pass the filters into queryDataLoadedForListView,
 * inserts "moPubAd" placeholder rows, keeps the scroll position and starts the next QueryAndLoad
 * when the user nears the end. Static fields keep page keys, loaded entries and the tapped entry's
 * position across a trip to DetailView, so onCreate can rebuild the list from them. The navigation
 * handlers cancel background work or reset that shared state before finishing.
 */
package com.welmero.faithjournal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Activity whose static fields outlive each instance: a new MyCommunity started from this one (tag
 * tap, reset path) or after DetailView picks up the same page keys, filters and loaded entries.
 */
public class MyCommunity extends Activity {
	
	//For debugging purposes
	public static String rMessage = "notNull";
	/**
	 * Receives the message and cause of a NullPointerException or IndexOutOfBoundsException caught
	 * while adding tag views in generateListEntry; rMessage above likewise receives an
	 * ExecutionException message from subQuery.
	 */
	public static String exceptionTextMessage = "notNull";
	/**
	 * Rebuilt as "B" plus instanceIdInt in every onCreate. Each QueryAndLoad copies the reference
	 * at construction and later compares it with ==, so a task begun by an earlier screen instance
	 * stops adding entries once a newer instance has started.
	 */
	private static String instanceId = "B";
    /**
     * Counts onCreate calls in this process; it starts at 0, so the first screen gets "B1".
     */
    private static int instanceIdInt = 0;
	
	//Searching and filtering by tags
	public static String tagForFiltering = "none";
	
	//Filters out different stages of life
	private static String stageOfLifeFilter = "";
	
	//Variables associated with Query
	private static Map<String, AttributeValue> lastEvaluatedKey = null;
	/**
	 * One exclusive-start key per followed author, at the same index as that author in
	 * User.currentFollowing. A null slot means the next query starts at the newest entry or, after
	 * a query, that the author has no further page. onCreate resizes the list to match the
	 * following list, and queryAuthorJournalEntriesTable replaces slots in place.
	 */
	private static ArrayList<Map<String, AttributeValue>> lastEvaluatedKeysForAuthorTable = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Page key for the FindJournalEntryByTag query; set back to null whenever the query state is
	 * reset.
	 */
	private static Map<String, AttributeValue> lastEvaluatedKeyForTagTable = null;
	/**
	 * Number of days before today that subQuery last queried; queryJournalEntriesTable starts its
	 * fill-in one day past it, so 0 means the next fill-in asks for yesterday.
	 */
	private static long overallCounter = 0;
	/**
	 * List position of the entry whose card was tapped, taken from the card's id; -1 means no
	 * detail view is pending. A value other than -1 in onCreate selects the restore path that
	 * rebuilds the list from authorQueryDataLoaded and scrolls back to it.
	 */
	public static int idOfDetailViewEntered = -1;
	/**
	 * Every fetched entry of the followed authors, kept in descending timestamptime order by
	 * addToAuthorArray. It is static so it survives the trip to DetailView, and the menu buttons
	 * clear it.
	 */
	private static ArrayList<Map<String, AttributeValue>> authorQueryDataLoaded = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Measured card heights by position, filled by resetArrayLists before the cards are discarded;
	 * it only grows, one contiguous index at a time.
	 */
	private static ArrayList<Integer> persistentJournalHeights = new ArrayList<Integer>();
	
	//Variables for general screen functionality -------------------------------
	public static boolean shouldRecreate = false;
	/**
	 * When set, the next ScrollTimer completion resets the list state and reopens DetailView or
	 * this screen instead of scheduling another timer.
	 */
	public static boolean needToResetArrays = false;
    /**
     * Source of the density used by every dp-to-pixel conversion here, in the form
     * (int)(dp*density+0.5f); at density 2.0, 24dp gives 48.5 and truncates to 48 px.
     */
    DisplayMetrics metrics;
	private Context thisInstance;
	Typeface karla;
	Typeface quickSand;
	Typeface quickSandBold;
	/**
	 * The currently scheduled ScrollTimer. Each run replaces it with a fresh one in onPostExecute,
	 * so cancelling through this field stops only the latest link of the chain.
	 */
	ScrollTimer nextScrollTimer;
	/**
	 * The "parent" extra of the starting intent; decideDestinationAndExecute maps it to a screen.
	 */
	private String intendedDestination = "";
	private int oldScrollViewHeight = 0;
	// ----------------------------------------------------------------------
	
	//Banner views
	private ImageView filterByStageOfLifeIcon;
	/**
	 * The stage-of-life picker and its dimmed backdrop. The filter icon shows both, and a backdrop
	 * tap or any filter run hides them together.
	 */
	private LinearLayout banner;
	LinearLayout bannerGrayBackground;
	
	//Master listview and adapter
	private BlockingListView listview = null;
    /**
     * Built in instantiateAdapter over queryDataLoadedForListView. It stays null until the first
     * QueryAndLoad finishes or the restore path in onCreate runs, so most callers check it before
     * use.
     */
    private ListViewArrayAdapter adapter = null;
	
    //Control variables for query
    private Set<String> authorsLoadedFromLastTimeHashSet = new LinkedHashSet<String>();
    /**
     * Parallel per-author records filled by retrieveMultipleItemsBatchGet: index k of
     * authorsLoaded, authorFollowersLoaded, authorNamesLoaded and authorStageOfLifeLoaded describe
     * the same user. generateListEntry looks an author up with indexOf, which returns the first
     * record for a repeated author.
     */
    private ArrayList<String> authorsLoaded = new ArrayList<String>();
    private ArrayList<String> authorFollowersLoaded = new ArrayList<String>();
    /**
     * Gets an entry only when the user item has filePath or profilepic, so its indexes need not
     * line up with authorsLoaded.
     */
    private ArrayList<String> authorImagesLoaded = new ArrayList<String>();
    private ArrayList<String> authorNamesLoaded = new ArrayList<String>();
    private ArrayList<String> authorStageOfLifeLoaded = new ArrayList<String>();
    ArrayList<Map<String, AttributeValue>> testMap = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Rows the adapter actually shows: entries that passed the current filters, plus a "moPubAd"
	 * placeholder map inserted whenever the list's size is 3 modulo 10 before the next entry is
	 * added. This puts placeholders at indexes 3, 13, 23 and so on.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoadedForListView = new ArrayList<Map<String, AttributeValue>>();
	/**
	 * Every QueryAndLoad started by this instance, kept so the navigation listeners can cancel
	 * them all.
	 */
	private ArrayList<QueryAndLoad> queryAndLoadRequests = new ArrayList<QueryAndLoad>();
	/**
	 * The part of authorQueryDataLoaded that has been released for display; each QueryAndLoad
	 * appends up to ten more entries to it.
	 */
	private ArrayList<Map<String, AttributeValue>> queryDataLoaded = new ArrayList<Map<String, AttributeValue>>();
	private ArrayList<MainActivity.GenerateListEntryAsync> generateListEntryRequests = new ArrayList<MainActivity.GenerateListEntryAsync>();
	/**
	 * Counts the cards built by generateListEntry since queryJournalEntriesTable last set it back
	 * to 0.
	 */
	private int journalBatchCounter = 0;
	/**
	 * Target list length, raised by 10 each time another load is requested.
	 */
	private int journalListSizeObjective = 10;
	/**
	 * Gate for scroll-driven loading. QueryAndLoad.onPostExecute opens it, and ScrollTimer or
	 * onScrollChanged closes it before starting another load, so a new scroll-triggered load waits
	 * for the previous one to finish.
	 */
	private boolean mayBeTriggered = false;
	private boolean mayBeTriggeredForGoingUpwards = false;
	private boolean goingUpwards = false;
	private boolean idOfDetailViewHasBeenReached = false;
	private boolean returningFromDetailView = false; // TODO: May not be used
	private boolean firstScroll = true;
	private int sumOfY = 0;  // TODO: May not be used
	private int persistentQueryAndLoadStartPoint = 0;  // TODO: May not be used
	private int listViewLinearLayoutHeightBeforeDetailViewIdAdded = 0;  // TODO: May not be used
	/**
	 * Set once the user leaves; while it is true, QueryAndLoad.onPostExecute does not mark the
	 * feed finished.
	 */
	private boolean canceling = false;
	/**
	 * Set when every author page key is null after a load. Once it is set, ScrollTimer stops
	 * starting loads when queryDataLoaded has caught up with authorQueryDataLoaded, and it removes
	 * the footer when the displayed entries match.
	 */
	private boolean noMoreQueries = false;
	private ArrayList<Integer> visibleJournals = new ArrayList<Integer>();  // TODO: May not be used
    /**
     * Size of queryDataLoaded at the last sync into queryDataLoadedForListView. It starts at 0
     * because queryDataLoaded is empty when this field initialises, and a sync runs only once
     * queryDataLoaded has grown past it.
     */
    int queryDataLoadedSize = queryDataLoaded.size();
    /**
     * When true, the next card built gets an extra 15dp top margin and the flag is cleared.
     */
    boolean adViewJustAdded = false;
    /**
     * Lets ScrollTimer show the no-internet dialog at most once per instance.
     */
    private boolean offlineDecisionMade = false;
    
    //Footer list view refresh for queries
    View footer = null;
    //Footer list view is used to show that more list entries are coming
    
    //Scroll position tracking
    private int firstVisibleIndex = 0;
    /**
     * ScrollTimer's dwell tracking: firstVisibleIndex holds the position seen on the last tick,
     * howLongOnSameSlide counts ticks without movement, and alreadyPublished prevents a second
     * full populate until the user scrolls.
     */
    private boolean alreadyPublished = false;
    int howLongOnSameSlide = 0;
    
    
    //Listeners -- Basic Menu --------------------------------------------------
    //Recap like a home button
    View.OnClickListener homeButton = new View.OnClickListener() {
		// Leaves for the main screen. It cancels this instance's queries and entry builders, then
		// clears the static detail position, author entries, page keys and both filters, so the
		// next visit starts a fresh feed.
		@Override
			public void onClick(View v) {
						//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
						
						for (QueryAndLoad item : queryAndLoadRequests){
							item.cancel(true);
						}
						
						for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
							item.cancel(true);
						} 
						
						// Tells a QueryAndLoad that still completes not to mark the feed finished.
						canceling = true;
						idOfDetailViewEntered = -1;
						authorQueryDataLoaded.clear();
						lastEvaluatedKeysForAuthorTable.clear();
						tagForFiltering = "none";
						stageOfLifeFilter = "";
						// Each destination gets "parent" set to "MyCommunity", the same extra that
						// onCreate reads into intendedDestination.
						Intent mainActivity = new Intent (MyCommunity.this, MainActivity.class).putExtra("parent", "MyCommunity");
						startActivity(mainActivity);
						finish();
			}
			};
			
			//Brings user to my journal
			View.OnClickListener myJournalButton = new View.OnClickListener() {
				// Same teardown as the home button, then opens MyJournal.
				@Override

					public void onClick(View v) {
						
							//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
							
							for (QueryAndLoad item : queryAndLoadRequests){
								item.cancel(true);
							}
							
							for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
								item.cancel(true);
							}

							canceling = true;
							idOfDetailViewEntered = -1;
							authorQueryDataLoaded.clear();
							lastEvaluatedKeysForAuthorTable.clear();
							tagForFiltering = "none";
							stageOfLifeFilter = "";
							Intent myJournal = new Intent (MyCommunity.this, MyJournal.class).putExtra("parent", "MyCommunity");
							startActivity(myJournal);
							finish();
					}
				};
				
				//Notifications
				View.OnClickListener notificationsButton = new View.OnClickListener() {
					// Same teardown as the home button, then opens Notifications.
					@Override

						public void onClick(View v) {
						
							//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
							
							for (QueryAndLoad item : queryAndLoadRequests){
								item.cancel(true);
							}
							
							for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
								item.cancel(true);
							}

							canceling = true;
							idOfDetailViewEntered = -1;
							authorQueryDataLoaded.clear();
							lastEvaluatedKeysForAuthorTable.clear();
							tagForFiltering = "none";
							stageOfLifeFilter = "";
							Intent notifications = new Intent (MyCommunity.this, Notifications.class).putExtra("parent", "MyCommunity");
							startActivity(notifications);
							finish();
					}
				};

				//People I Follow
				View.OnClickListener peopleIFollowListener = new View.OnClickListener() {
					// Wired by instantiateAdapter to the following count in the list header. It
					// tears down like the menu buttons before opening PeopleIFollow.
					@Override

						public void onClick(View v) {
								
								//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
								
								for (QueryAndLoad item : queryAndLoadRequests){
									item.cancel(true);
								}
								
								for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
									item.cancel(true);
								} 

								canceling = true;
								idOfDetailViewEntered = -1;
								authorQueryDataLoaded.clear();
								lastEvaluatedKeysForAuthorTable.clear();
								tagForFiltering = "none";
								stageOfLifeFilter = "";
								Intent peopleIFollow = new Intent (MyCommunity.this, PeopleIFollow.class).putExtra("parent", "MyCommunity");
								startActivity(peopleIFollow);
								finish();
					}
				};
				
				//My Followers
				View.OnClickListener myFollowersListener = new View.OnClickListener() {
					// Wired by instantiateAdapter to the followers count in the list header. It
					// tears down like the menu buttons before opening MyFollowers.
					@Override

						public void onClick(View v) {
								
								//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
								
								for (QueryAndLoad item : queryAndLoadRequests){
									item.cancel(true);
								}
								
								for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
									item.cancel(true);
								}

								canceling = true;
								idOfDetailViewEntered = -1;
								authorQueryDataLoaded.clear();
								lastEvaluatedKeysForAuthorTable.clear();
								tagForFiltering = "none";
								stageOfLifeFilter = "";
								Intent myFollowers = new Intent (MyCommunity.this, MyFollowers.class).putExtra("parent", "MyCommunity");
								startActivity(myFollowers);
								finish();
					}
				};
				
				//---------------Basic Menu End--------------------------------------
				
				//All Stages of Life selection and Individual Stage of Life selection
				View.OnClickListener filterByStageOfLifeListener = new View.OnClickListener() {
					// Only reveals the picker. The per-stage listeners below apply the choice, and
					// a tap on the backdrop hides the picker again.
					@Override
						
					//Will bring up a banner to select the appropriate icon...
						public void onClick(View v) {

							bannerGrayBackground.setVisibility(View.VISIBLE);
							banner.setVisibility(View.VISIBLE);
						}
					};
				
				//-------Onclick Listeners for indvidual Stages of Life
				View.OnClickListener allListener = new View.OnClickListener() {
					// Shows every stage: filter with an empty stage keeps all entries that pass
					// the tag test. The icon returns to the 24dp circle with 2dp and 3dp vertical
					// margins, the same layout setStageOfLifeIcon uses for the empty filter.
					@Override
							
						public void onClick(View v) {
									
							filter("", thisInstance);
							// Kept in the static field so that later ScrollTimer batches apply the
							// same stage and the next onCreate restores the icon.
							stageOfLifeFilter = "";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(24*metrics.density +0.5f), (int)(24*metrics.density +0.5f));
							stageOfLifeIconParams.topMargin = (int)(2*metrics.density +0.5f);
							stageOfLifeIconParams.bottomMargin = (int)(3*metrics.density +0.5f);
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_circle);
								
						}
				};
										
				/**
				 * Each stage listener rebuilds the shown rows for its stage string, records the
				 * string for later batches and for setStageOfLifeIcon, and swaps in a 30dp icon.
				 * The string must equal the stageOfLife values copied from the User table and the
				 * literals tested in setStageOfLifeIcon.
				 */
				View.OnClickListener teenListener = new View.OnClickListener() {
					@Override
										
						public void onClick(View v) {
												
							filter("TEEN", thisInstance);
							stageOfLifeFilter = "TEEN";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_teen);
										}
									};
												
				/**
				 * Same pattern for "SINGLE".
				 */
				View.OnClickListener singleListener = new View.OnClickListener() {
					@Override
									
						public void onClick(View v) {
												
							filter("SINGLE", thisInstance);
							stageOfLifeFilter = "SINGLE";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_single);
										}
									};
												
				/**
				 * Same pattern for "MARRIED".
				 */
				View.OnClickListener marriedListener = new View.OnClickListener() {
					@Override
									
						public void onClick(View v) {
												
							filter("MARRIED", thisInstance);
							stageOfLifeFilter = "MARRIED";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married);
										}
									};					
												
				/**
				 * Same pattern for "MARRIED WITH KIDS".
				 */
				View.OnClickListener marriedWithKidsListener = new View.OnClickListener() {
					@Override
									
						public void onClick(View v) {
												
							filter("MARRIED WITH KIDS", thisInstance);
							stageOfLifeFilter = "MARRIED WITH KIDS";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married_with_kids);
									}
								};
				
				/**
				 * Same pattern for "EMPTY NESTER", which setStageOfLifeIcon reaches through its
				 * final else.
				 */
				View.OnClickListener emptyNesterListener = new View.OnClickListener() {
					@Override
							
						public void onClick(View v) {
										
							filter("EMPTY NESTER", thisInstance);
							stageOfLifeFilter = "EMPTY NESTER";
							LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
							filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
							filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_empty_nester);
									}
								};	
				//---------------------- end list ------------------------------------
				
				//Clear tag button, allows user to clear tagIDs button and everything under it. Returns to basic screen.
				View.OnClickListener clearTagButton = new View.OnClickListener() {

		                // Drops the tag filter without reloading. It resets overallCounter and the
		                // detail position, reruns filter with the current stage over the entries
		                // already loaded, and hides the tag bar.
		                @Override
		                public void onClick(View v) 
		                {
		                	
		                	overallCounter = 0;
		                	idOfDetailViewEntered = -1;
		                	tagForFiltering = "none";
		                	filter(stageOfLifeFilter, thisInstance);
		                	RelativeLayout tagDisplay = (RelativeLayout) findViewById(R.id.tagDisplay);
		                	tagDisplay.setVisibility(View.GONE);
		                	ImageView shadow = (ImageView) findViewById(R.id.titleBarShadow);
			 				FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadow.getLayoutParams();
			 				// Moves the title shadow back to 50dp, the offset onCreate uses
			 				// without the tag bar (92dp with it).
			 				shadowParams.topMargin = (int) (50*metrics.density + 0.5f);
		                	TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
		                	noDataExceptionText.setVisibility(View.GONE);
		                }
		            };                           
		            
    View.OnClickListener bannerGrayBackgroundButton = new View.OnClickListener() {
		                
		                // Tapping outside the picker closes it without changing the filter.
		                @Override
		                public void onClick(View v) 
		                {
		                	bannerGrayBackground.setVisibility(View.GONE);
			                banner.setVisibility(View.GONE);
		                }
		            };
		            
		    View.OnClickListener exceptionTextListener = new View.OnClickListener() {

	               // Debug readout on a view that instantiateAdapter binds and hides. It writes
	               // both list sizes, the trigger gate, the detail position and the adapter count
	               // into the text.
	               @Override
	               public void onClick(View v) 
	               {
	            	   TextView exceptionText = (TextView) findViewById(R.id.exceptionText);
	            	   exceptionText.setText("author: " + authorQueryDataLoaded.size() + 
	            			   "query: " + queryDataLoaded.size() + "maybetriggered: " + mayBeTriggered + 
	            			   "idOfDetailView" + idOfDetailViewEntered + "adapter.getCount:" + adapter.getCount());
	               }
	                                 
		     };    
		            
		            
		    View.OnClickListener genericUserButton = new View.OnClickListener() {

		                // Opens the profile of the author held in the tapped view's content
		                // description. generateListEntry sets that description to the author's
		                // username on both the author row and the thumbnail.
		                @Override
		                public void onClick(View v) 
		                {
		                	
		                	//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
							
							for (QueryAndLoad item : queryAndLoadRequests){
								item.cancel(true);
							}
							
							for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
								item.cancel(true);
							}

		                	canceling = true;
		                	idOfDetailViewEntered = -1;
		                	// Runs after idOfDetailViewEntered is set to -1, so resetArrayLists
		                	// also clears the feed page key, the tag page key and the day counter.
		                	resetArrayLists();
		                	GenericUser.selectedUser = v.getContentDescription().toString();
		                	Intent genericUserJournal = new Intent (MyCommunity.this, GenericUser.class).putExtra("parent", "MyCommunity");
		                	startActivity(genericUserJournal);
		                	finish();
		                }
		            };
		                
      View.OnClickListener tagButton = new View.OnClickListener() {

		                // Restarts this screen filtered by the tapped tag. Unlike the menu buttons
		                // it does not clear authorQueryDataLoaded or the per-author page keys.
		                @Override
		                 public void onClick(View v) 
		                  {
		                	
		                	canceling = true;
		                	idOfDetailViewEntered = -1;
		                	resetArrayLists();
		                	// The description is the tag with a leading "#" (see
		                	// generateListEntry), so substring(1) strips it: "#hope" becomes
		                	// "hope".
		                	String selectedTag = v.getContentDescription().toString().substring(1, v.getContentDescription().toString().length());
		                	tagForFiltering = selectedTag;
		                	Intent myCommunity = new Intent (MyCommunity.this, MyCommunity.class).putExtra("parent", "MyCommunity");
		                	startActivity(myCommunity);
		                	finish();
		                }
		            };
		            
		            //Opens up detail view
		            View.OnClickListener journalButton = new View.OnClickListener() {

		                // Opens the detail view for the tapped card. The card id is its position
		                // (see generateListEntry), and it becomes both the static restore position
		                // and DetailView's index.
		                @Override
		                public void onClick(View v)
		                {
		                	// While idOfDetailViewEntered still holds -1, resetArrayLists clears
		                	// the feed page keys. The static author entries are kept, and the
		                	// restore path in onCreate uses them.
		                	resetArrayLists();
		                	idOfDetailViewEntered = v.getId();
		                	DetailView.indexForJournalTimeStampTime = v.getId();
		                	DetailView.returning = false;
		                	Intent journalDetailView = new Intent (MyCommunity.this, DetailView.class).putExtra("parent", "MyCommunity");
		                	startActivity(journalDetailView);
		                	finish();
		                } 
		            };
		            
		            //Filters by tag
		            View.OnClickListener filterByTagButton = new View.OnClickListener() {

		                // Leaves for tag search. It discards the static card lists, resets and
		                // cancels like the menu buttons, and records this screen in
		                // SearchByTag.whichViewCalled before opening it.
		                @Override
		                public void onClick(View v) 
		                {
		                	
		                	// Releases each card's drawing cache before the static lists are
		                	// emptied.
		                	for (RelativeLayout journal : JournalEntries.journals){
		       		  		journal.destroyDrawingCache();
		       		  	}
		       		  
		       			for (int i = 0; i < JournalEntries.tagIDs.size(); i++){
		       				JournalEntries.tagIDs.get(i).clear();
		       				JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
		       				JournalEntries.stageOfLife.remove(i);
		       			}
		       			JournalEntries.journals.clear();
		       			JournalEntries.tagIDs.clear();
		       			JournalEntries.stageOfLife.clear();
		                	
		                	resetArrayLists();
		                	//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
							
		                	for (QueryAndLoad item : queryAndLoadRequests){
		                		item.cancel(true);
		                	}
							
		                	for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
		                		item.cancel(true);
		                	}

		                	canceling = true;
		                	idOfDetailViewEntered = -1;
		                	authorQueryDataLoaded.clear();
		                	lastEvaluatedKeysForAuthorTable.clear();
		                	tagForFiltering = "none";
		                	SearchByTag.whichViewCalled = "MyCommunity";
		                	Intent searchByTag = new Intent (MyCommunity.this, SearchByTag.class).putExtra("parent", "MyCommunity");
		                	startActivity(searchByTag);
		                	finish();
		                }
		            };
		            
		    View.OnClickListener offlineDialogMessageButton = new View.OnClickListener() {
		                                
	        // Leaves for AddNewJournalEntry after the usual cancel and reset.
	        @Override

		        public void onClick(View v) {
		        	
		        	//Stops all background processes from queries that were running when the user leaves...Preventing potential crashes
					
		        	for (QueryAndLoad item : queryAndLoadRequests){
		        		item.cancel(true);
		        	}
					
		        	for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
		        		item.cancel(true);
		        	}

		        	canceling = true;
		        	idOfDetailViewEntered = -1;
		        	resetArrayLists();
		        	Intent addNewEntryOffline = new Intent (MyCommunity.this, AddNewJournalEntry.class).putExtra("parent", "MyCommunity");
		        	startActivity(addNewEntryOffline);
		        	finish();
		        	}
		     };     
		            
//Methods for DynamoDB Queries...Back end interaction

		     //Queries additional information based on available data

		     private ArrayList<Map<String, AttributeValue>> retrieveEncouragementsAndPrayersBatchGet(ArrayList<String> timestamptimeArray, ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {

		     // Adds each entry's current encouragement and prayer data from the JournalEntries
		     // table under new keys "numberOfEncouragementsTwo" and "prayersTwo". It changes the
		     // given maps in place and returns the same list. A failure is printed, and whatever
		     // had been copied before it stays.
		     try {

		     //
		     // Create a key schema object that corresponds to the table's key
		     // schema. Key schemas can be up to two items in
		     // length. In this example, the key contains a hash and a range
		     // key.
		     //

		     String table1Name = "JournalEntries";
		     // Create a map to hold the items that are retrieved. Map the items to the corresponding table name.
		     Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

		     //
		     // HASH KEY
		     // Because we are using hash keys and range keys, the items must be listed as such.
		     //

		     // Create a list to hold the items that are retrieved. Map the items to the corresponding table name.
		     List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String,AttributeValue>>();

		     //
		     // RETRIEVE DATA
		     // Converts the timestamps into long values for the keys
		     //

		     Set<Long> timestampHashSet = new LinkedHashSet<Long>();

		     // Turns each numeric string into a long, digit by digit; for "1234" the loop adds
		     // 1*1000, 2*100, 3*10 and 4. The set removes repeated timestamps, since BatchGetItem
		     // rejects a request that lists the same key twice.
		     for (String timestamptime : timestamptimeArray){

		     long timePostedInLongFormat = 0;
		     for(int i = 0; i < timestamptime.length(); i ++){
		     timePostedInLongFormat += (long) (timestamptime.charAt(i) - '0')*(long) Math.pow(10, (timestamptime.length()-1) - i);
		     }
		     timestampHashSet.add(timePostedInLongFormat); 
		     }


		     //
		     // SETTING THE HASH KEY AND RANGE KEYS FOR THE FIELDS
		     //                        
		     // Iterate through and add the desired fields to be retrieved.
		     for (long timestamptime : timestampHashSet){
		         // Create a new map object. This will be added to the List tableKeys later on.
		         tableKeys.add(new HashMap<String, AttributeValue>());
		         // The hash key is the whole-day number since the epoch; for example, 172800000 ms
		         // divided by 86400000 gives day 2.
		         long timestampdate = timestamptime / DateUtils.DAY_IN_MILLIS;
		         // Set the timestampdate. This is the field we are searching by.
		         tableKeys.get(tableKeys.size()-1).put("timestampdate", new AttributeValue().withN("" + timestampdate));
		         //The range key is the timestamp 
		         tableKeys.get(tableKeys.size()-1).put("timestamptime", new AttributeValue().withN("" + timestamptime));
		         }

		     //
		     // KEYS AND ATTRIBUTES FOR EACH ITEM
		     // Build the map for the table.
		     requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));
		     // Create the BatchGetItemRequest.
		     BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
		     BatchGetItemResult result;
		     // The do while loop repeats the request until no unprocessed keys are left.
		     do {
		         System.out.println("Making the request.");
		         // Use the map.
		         batchGetItemRequest.withRequestItems(requestItems);
		         // Waits for the batch result by blocking on the Future.
		         Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
		         // Retrieve the response.
		         result = futureResult.get(); 
		         //
		         // PROCESS RESPONSE
		         List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
		        
		         
		         // Matches returned rows to entries by comparing the timestamptime numbers as
		         // strings. Every entry with that timestamp gets the values, and an entry without
		         // timestamptime is skipped.
		         if (table1Results != null) {
			 			for (Map<String, AttributeValue> item : table1Results){
			 				
			 			     for (int i = 0; i < realTimeResultGetItems.size(); i++){
			 			     
			 			     	if ((realTimeResultGetItems.get(i).get("timestamptime") != null) && (realTimeResultGetItems.get(i).get("timestamptime").getN().equals(item.get("timestamptime").getN()))){
			 			     		
			 			     		realTimeResultGetItems.get(i).put("numberOfEncouragementsTwo", item.get("numberOfEncouragements"));
			 			     		realTimeResultGetItems.get(i).put("prayersTwo", item.get("prayers"));
			 			     		
			 			     	}
			 			     }
			 			}
			 		}         
		         
		         // Check for unprocessed keys which could happen if you exceed the cursor limit.
		         for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()){
		             System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
		         }
		         // The next pass sends only the leftover keys, not the full key list.
		         requestItems = result.getUnprocessedKeys();
		          
		     } while (result.getUnprocessedKeys().size() > 0);
		     } catch (AmazonServiceException e) {
		     // An AmazonServiceException only logs a line and any other exception prints a stack
		     // trace; neither is rethrown, so the caller always gets the list back.
		     System.err.println("Failed to retrieve items.");
		     } catch (Exception e) {
		     e.printStackTrace();
		     }
		     
		     return realTimeResultGetItems;
		     }


		     //More methods/////////////////////////////////////////////////
		     public static void resetStatics(){
		             // Clears the static feed state that instances share: author entries, every
		             // page key, the day counter and the detail position. The filters are left as
		             // they are.
		             lastEvaluatedKeysForAuthorTable.clear();
		             authorQueryDataLoaded.clear();
		             lastEvaluatedKey = null;
		             lastEvaluatedKeyForTagTable = null;
		             overallCounter = 0L;
		             idOfDetailViewEntered = -1;
		     }

		     /**
		      * Reports a screen view named "My Community" to the app's Google Analytics tracker
		      * each time the screen starts.
		      */
		     @Override
		    public void onStart() {
		         super.onStart();
		         //Google Analytics
		         Tracker t = ((App)getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		            t.setScreenName("My Community");
		            t.send(new HitBuilders.AppViewBuilder().build());
		         
		     }

		     @Override
		     public void onStop() {
		         super.onStop();
		     }


		     /**
		      * Builds the screen and then takes one of two loading paths. If idOfDetailViewEntered
		      * is set, it rebuilds the feed at once from the static author entries after a detail
		      * view; otherwise it clears the feed page key and starts the first QueryAndLoad. The
		      * ScrollTimer chain starts first and handles later batches on either path.
		      */
		     @SuppressWarnings("deprecation")
		     @Override
		     protected void onCreate(Bundle savedInstanceState) {
		         super.onCreate(savedInstanceState);
		         System.gc();
		         Bundle extras = getIntent().getExtras();
		          if(extras != null){
		          // Stays empty when the intent has no extras; Bundle.getString yields null when
		          // the extras lack "parent".
		          intendedDestination = extras.getString("parent");
		          }
		         setContentView(R.layout.my_community);
		         karla = Typeface.createFromAsset(getAssets(), "fonts/karla_regular.ttf");
		      quickSand = Typeface.createFromAsset(getAssets(), "fonts/quicksand_regular.ttf");
		      quickSandBold = Typeface.createFromAsset(getAssets(), "fonts/quicksand_bold.ttf");
		      // The first timer of the chain; each onPostExecute schedules the next.
		      nextScrollTimer = new ScrollTimer();
		      // The pool executor lets the timer and the QueryAndLoad tasks run side by side. On
		      // Android 3.0 and later, plain execute would queue them one after another on a
		      // single thread.
		      if (!Utilities.isVersionBelowHoneyComb()){
		              nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		      } else {
		              nextScrollTimer.execute(0); 
		      }
		      
		      if (User.userIsLoggedIn == false){
		              Utilities.persistentLogIn(this);
		      }
		      
		      metrics = getResources().getDisplayMetrics();
		      TextView titleText = (TextView) findViewById(R.id.screenTitle);
		      titleText.setText("my community");
		      
		      // In this class tagForFiltering holds either the literal "none" or a tag cut from a
		      // tapped view by tagButton, which is a separate string object, so this reference
		      // test tells the two apart. With a tag, the tag bar is shown and the title shadow
		      // moves down to 92dp to clear it.
		      if (tagForFiltering != "none"){
		              RelativeLayout tagDisplay = (RelativeLayout) findViewById(R.id.tagDisplay);
		              tagDisplay.setVisibility(View.VISIBLE);
		              TextView tagName = (TextView) findViewById(R.id.tagName);
		              tagName.setText("#" + tagForFiltering);
					tagName.setTypeface(quickSand);
					ImageView exitIcon = (ImageView) findViewById(R.id.tagExitIcon);
					exitIcon.setOnClickListener(clearTagButton);
					ImageView shadow = (ImageView) findViewById(R.id.titleBarShadow);
					FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadow.getLayoutParams();
					shadowParams.topMargin = (int) (92*metrics.density + 0.5f);
		      }else{
		              RelativeLayout tagDisplay = (RelativeLayout) findViewById(R.id.tagDisplay);
		              tagDisplay.setVisibility(View.GONE);
		              ImageView shadow = (ImageView) findViewById(R.id.titleBarShadow);
					FrameLayout.LayoutParams shadowParams = (FrameLayout.LayoutParams) shadow.getLayoutParams();
					shadowParams.topMargin = (int) (50*metrics.density + 0.5f);
		      }
		      
		      //----------------------------------------------
		      
		      titleText.setTypeface(quickSand);
			
			// Gives this instance a new identity string. QueryAndLoad tasks still running for an
			// earlier instance compare against it and stop contributing.
			instanceIdInt++;
			instanceId = "B" + instanceIdInt;
			
		      bannerGrayBackground = (LinearLayout) findViewById(R.id.stageOfLifeBannerBackgroundLinearLayout);
			bannerGrayBackground.setVisibility(View.GONE);
			bannerGrayBackground.setOnClickListener(bannerGrayBackgroundButton);
			banner = (LinearLayout) findViewById(R.id.banner);
			banner.setVisibility(View.GONE);
		      
			filterByStageOfLifeIcon = (ImageView) findViewById(R.id.stageOfLifeSelection);
			filterByStageOfLifeIcon.setOnClickListener(filterByStageOfLifeListener);
			// Restores the icon for the stage kept in the static filter by the previous instance.
			setStageOfLifeIcon();
			
			RelativeLayout all = (RelativeLayout) findViewById(R.id.stageOfLifeAll);
			all.setOnClickListener(allListener);
			
			RelativeLayout teen = (RelativeLayout) findViewById(R.id.stageOfLifeTeen);
			teen.setOnClickListener(teenListener);
			
			RelativeLayout single = (RelativeLayout) findViewById(R.id.stageOfLifeSingle);
			single.setOnClickListener(singleListener);
			
			RelativeLayout married = (RelativeLayout) findViewById(R.id.stageOfLifeMarried);
			married.setOnClickListener(marriedListener);
			
			RelativeLayout marriedWithKids = (RelativeLayout) findViewById(R.id.stageOfLifeMarriedWithKids);
			marriedWithKids.setOnClickListener(marriedWithKidsListener);
			
			RelativeLayout emptyNester = (RelativeLayout) findViewById(R.id.stageOfLifeEmptyNester);
			emptyNester.setOnClickListener(emptyNesterListener);
			
			ImageView filterByTagIcon = (ImageView) findViewById(R.id.tagFilterSelection);
			filterByTagIcon.setOnClickListener(filterByTagButton);
			
			emptyNester.setOnClickListener(emptyNesterListener);
			TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
			noDataExceptionText.setVisibility(View.GONE);
			
			TextView allText = (TextView) findViewById(R.id.stageOfLifeAllText);
			TextView teenText = (TextView) findViewById(R.id.stageOfLifeTeenText);
			TextView singleText = (TextView) findViewById(R.id.stageOfLifeSingleText);
			TextView marriedText = (TextView) findViewById(R.id.stageOfLifeMarriedText);
			TextView marriedWithKidsText = (TextView) findViewById(R.id.stageOfLifeMarriedWithKidsText);
			TextView emptyNesterText = (TextView) findViewById(R.id.stageOfLifeEmptyNesterText);
			
			allText.setTypeface(quickSandBold);
			teenText.setTypeface(quickSandBold);
			singleText.setTypeface(quickSandBold);
			marriedText.setTypeface(quickSandBold);
			marriedWithKidsText.setTypeface(quickSandBold);
			emptyNesterText.setTypeface(quickSandBold);
		      
		    ImageView myJournal = (ImageView) findViewById(R.id.menuMyJournal);
		      myJournal.setOnClickListener(myJournalButton);

		      ImageView listView = (ImageView) findViewById(R.id.menuListView);
		      listView.setOnClickListener(homeButton);

		      ImageView myNotifications = (ImageView) findViewById(R.id.menuNotifications);
		      myNotifications.setOnClickListener(notificationsButton);

		      ImageView myCommunity = (ImageView) findViewById(R.id.menuMyCommunity);
		      // Marks this screen's menu item as active and underlines it with a red line pinned
		      // to the bottom of its layout.
		      myCommunity.setImageResource(R.drawable.menu_my_community_active);

		      RelativeLayout menuMyCommunityLayout = (RelativeLayout) findViewById(R.id.menuMyCommunityLayout);
		      ImageView redLine = new ImageView(this);
		      redLine.setImageResource(R.drawable.menu_red_line);
		      RelativeLayout.LayoutParams redLineParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		      redLineParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		      menuMyCommunityLayout.addView(redLine, redLineParams);
		      //----------------------------------------------------------------------------------
		      
		      if (lastEvaluatedKeysForAuthorTable.size() != User.currentFollowing.size()){
		              // Keeps one page-key slot per followed author. If the following count
		              // changed, every slot restarts at null, so each author's next query begins
		              // at the newest entry.
		              lastEvaluatedKeysForAuthorTable.clear();
		              for (int i = 0; i < User.currentFollowing.size(); i++){
		                      lastEvaluatedKeysForAuthorTable.add(null);
		              }
		      }
		      
		      // Restore path after DetailView: the static author entries are reused, their author
		      // details and counts are fetched again, and the whole list is rebuilt so the tapped
		      // position exists again.
		      if (idOfDetailViewEntered != -1){
		              
		              returningFromDetailView = true;
		              
		              // Records which authors already contributed entries, so that QueryAndLoad
		              // can skip authors whose page key is null.
		              for (int i = 0; i < authorQueryDataLoaded.size(); i++){
		                      authorsLoadedFromLastTimeHashSet.add(authorQueryDataLoaded.get(i).get("author").getS());
		                      
		              }
		              
		              ArrayList<String> authorArray = new ArrayList<String>();
		              for (Map<String, AttributeValue> item : authorQueryDataLoaded){
		                      authorArray.add(item.get("author").getS());        
		              }
		              
		              // Both batch gets run here on the main thread and block until DynamoDB
		              // answers. This call also refills authorsLoaded and its parallel lists,
		              // which start empty in the new instance and which generateListEntry needs to
		              // look authors up.
		              retrieveMultipleItemsBatchGet(authorArray, authorQueryDataLoaded);
		              ArrayList<String> timestamptimeArray = new ArrayList<String>();
		              
		              for (Map<String, AttributeValue> item : authorQueryDataLoaded){
		                      timestamptimeArray.add(item.get("timestamptime").getN());
		              }

		              authorQueryDataLoaded = retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray, authorQueryDataLoaded);
		          
		              // Copies every stored entry, not just a window of ten, so the restored list
		              // reaches the tapped position; later QueryAndLoad windows start from this
		              // size.
		              for(int i = 0; i < authorQueryDataLoaded.size(); i++){
		                      queryDataLoaded.add(i, authorQueryDataLoaded.get(i));
		              }
		              
		            // The adapter and the list header must exist before rows are copied in.
		            instantiateAdapter();
		      if (adapter != null){
		          // Without a stage filter, entries pass on the tag test alone; with one, the else
		          // branch also requires a matching stageOfLife. Both branches skip entries
		          // already shown (indexOf on the row list) and insert placeholder rows at the
		          // usual positions.
		          if (queryDataLoaded.size() > queryDataLoadedSize && stageOfLifeFilter.length() < 1){
		            for(int i = 0; i < queryDataLoaded.size(); i ++){
		              if (queryDataLoadedForListView.indexOf(queryDataLoaded.get(i)) == -1){
		                if (tagForFiltering.equals("none") || (!tagForFiltering.equals("none") && 
		                                queryDataLoaded.get(i).get("tagIDs").getSS().contains(tagForFiltering))){
		                  // Example: after three entries the size is 3, so a placeholder becomes
		                  // row 3 and the fourth entry row 4; the next placeholder comes when the
		                  // size reaches 13.
		                  if (queryDataLoadedForListView.size() % 10 == 3){
		                    HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
		                    moPubAd.put("moPubAd", new AttributeValue().withS("true"));
		                    queryDataLoadedForListView.add(moPubAd);
		                  }
		                  
		                  queryDataLoadedForListView.add(queryDataLoaded.get(i));
		                  
		                }
		              }
		            }
		            
		            adapter.notifyDataSetChanged();
		            // Marks everything as synced so ScrollTimer does not copy the same entries
		            // again.
		            queryDataLoadedSize = queryDataLoaded.size();
		              
		      }else if (queryDataLoaded.size() > queryDataLoadedSize){ //THIS IS FOR IF ONE OF THE STAGE OF LIFE ICONS IS SELECTED
		              for(int i = 0; i < queryDataLoaded.size(); i ++){
		                      if (queryDataLoadedForListView.indexOf(queryDataLoaded.get(i)) == -1){
		                              if (queryDataLoaded.get(i).get("stageOfLife").getS().equals(stageOfLifeFilter) &&
		                                              (tagForFiltering.equals("none") || 
		                                              		(!tagForFiltering.equals("none") && 
					                                                      queryDataLoaded.get(i).get("tagIDs").getSS().contains(tagForFiltering)))){
		                                      if (queryDataLoadedForListView.size() % 10 == 3){
		                                      		HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
		                                      		moPubAd.put("moPubAd", new AttributeValue().withS("true"));
		                                      		queryDataLoadedForListView.add(moPubAd);
		                                      }
		                                      queryDataLoadedForListView.add(queryDataLoaded.get(i));
		                              }
		                      }
		              }
		              
		      adapter.notifyDataSetChanged();
		      queryDataLoadedSize = queryDataLoaded.size();
		      }

		}
		      
		      listview.setSelection(idOfDetailViewEntered);
		      ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
		      progress.setVisibility(View.GONE);
		      // Rounds the position down to a multiple of ten; for example, 27 becomes 20.
		      persistentQueryAndLoadStartPoint = idOfDetailViewEntered - (idOfDetailViewEntered)%10;
		      
		              
		      }else{
		              
		              //Prepopulates the adapter
		        lastEvaluatedKey = null;
		        // Normal path: the first load is kept in queryAndLoadRequests so that the
		        // navigation buttons can cancel it, and it runs on the pool for the same reason as
		        // the timer.
		        queryAndLoadRequests.add(new QueryAndLoad());
		               if (!Utilities.isVersionBelowHoneyComb()){
		                      (queryAndLoadRequests.get(queryAndLoadRequests.size()-1)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
		              } else {
		                      queryAndLoadRequests.get(queryAndLoadRequests.size()-1).execute(0);
		              }
		              
		      }
		     }
		     /**
		      * Each call records this screen with HierarchyControl and stops the timer chain.
		      * activityEnding is set before cancel so that a timer whose onPostExecute still runs
		      * neither shows the offline dialog nor schedules a successor.
		      */
		     @Override
		     public void finish(){
		     
		     HierarchyControl.addToBackStack("MyCommunity", "MyCommunity");
		     if (nextScrollTimer != null){
		     nextScrollTimer.activityEnding = true;
		     nextScrollTimer.cancel(true);
		     }
		     super.finish();

		     }


		     //SetStageOfLifeIcon
		     private void setStageOfLifeIcon(){

		         // Compares by reference, which matches here because stageOfLifeFilter is only
		         // ever assigned these same literals in this class. Any value not listed,
		         // including "EMPTY NESTER", falls through to the empty-nester icon.
		         if (stageOfLifeFilter == ""){
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_circle);     
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(24*metrics.density +0.5f), (int)(24*metrics.density +0.5f));
		             stageOfLifeIconParams.topMargin = (int)(2*metrics.density +0.5f);
		             stageOfLifeIconParams.bottomMargin = (int)(3*metrics.density +0.5f);
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }else if (stageOfLifeFilter == "TEEN"){
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_teen);
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }else if (stageOfLifeFilter == "SINGLE"){
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_single);
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }else if (stageOfLifeFilter == "MARRIED"){
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married);
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }else if (stageOfLifeFilter == "MARRIED WITH KIDS"){
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_married_with_kids);
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }else{
		             filterByStageOfLifeIcon.setImageResource(R.drawable.list_view_stage_empty_nester);
		             LinearLayout.LayoutParams stageOfLifeIconParams = new LinearLayout.LayoutParams((int)(30*metrics.density +0.5f), (int)(30*metrics.density +0.5f));
		             filterByStageOfLifeIcon.setLayoutParams(stageOfLifeIconParams);
		         }
		     
		     }



		     //If the user selects filter by stage of life, then it will add those journal entries to the list
		      private void filterByStageOfLife(String stageOfLife, Context context){
		      
		      // Rebuilds the shown rows from queryDataLoaded, keeping only entries of the given
		      // stage, with placeholder rows at the usual positions. An empty stage keeps nothing,
		      // because the test also requires a non-empty stage. The footer and the no-data text
		      // follow whether anything matched, and the picker closes.
		      ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
		      progress.setVisibility(View.VISIBLE);
		      queryDataLoadedForListView.clear();

		      for(int i = 0; i < queryDataLoaded.size(); i ++){
		           if ((queryDataLoaded.get(i).get("stageOfLife").getS().equals(stageOfLife)) && stageOfLife != ""){
		
		              if (queryDataLoadedForListView.size() % 10 == 3){
		                HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
		                moPubAd.put("moPubAd", new AttributeValue().withS("true"));
		                queryDataLoadedForListView.add(moPubAd);
		              }

		              queryDataLoadedForListView.add(queryDataLoaded.get(i));
		             
		              }  
		      }
		                      
		      // adapter is not null-checked here, so instantiateAdapter must already have run.
		      adapter.notifyDataSetChanged();
		                      
		      if (queryDataLoadedForListView.isEmpty()){
		              TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
		              noDataExceptionText.setVisibility(View.VISIBLE);
		              progress.setVisibility(View.GONE);
		              if(footer != null){
		                      footer.setVisibility(View.GONE);
		              }
		      }else{
		              TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
		              noDataExceptionText.setVisibility(View.GONE);
		              if(footer != null){
		                      footer.setVisibility(View.VISIBLE);
		              }
		      }
		      
		      bannerGrayBackground.setVisibility(View.GONE);
		      banner.setVisibility(View.GONE);
		      progress.setVisibility(View.GONE);
		      }
		      
		      @Override
		      public void onPause(){
		         Utilities.updatePreferences(this);
		     super.onPause();
		      }

		      /**
		       * Main filter for the stage and tag controls. It rebuilds queryDataLoadedForListView
		       * from every loaded entry that matches the stage (an empty stage accepts all) and
		       * the tag filter, inserting placeholder rows at sizes 3, 13, 23 and so on. It
		       * tolerates a missing adapter and sets the list's bottom margin to 55dp whether or
		       * not anything matched.
		       */
		      private void filter(String stageOfLife, Context context){
		              
		              ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
		              progress.setVisibility(View.VISIBLE);
		              
		              
		             //New array to display all listed journal entries...after request from the user
						queryDataLoadedForListView.clear();

						//Check the filter conditions for both the tagIDs test and Stage of Life test
						for(int i = 0; i < queryDataLoaded.size(); i ++){
							// stageOfLife == "" compares references. Callers pass either a literal
							// or stageOfLifeFilter, which holds literals, so the All choice
							// matches here. When a tag is set, each entry needs tagIDs, because
							// the test calls getSS on it.
							if ((queryDataLoaded.get(i).get("stageOfLife").getS().equals(stageOfLife) || stageOfLife == "") && 
					                	(tagForFiltering.equals("none") || (!tagForFiltering.equals("none") && 
					                		queryDataLoaded.get(i).get("tagIDs").getSS().contains(tagForFiltering)))){
 
								//Add new ad
							    if (queryDataLoadedForListView.size() % 10 == 3){
							     HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
							     moPubAd.put("moPubAd", new AttributeValue().withS("true"));
							     queryDataLoadedForListView.add(moPubAd);
							    }
							
							queryDataLoadedForListView.add(queryDataLoaded.get(i));
						
					               }  
						}
						
						//Refreshes the list
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
						
						//If there are journal entries that meet the filter criteria--STage of Life and/or Tag
						if (queryDataLoadedForListView.isEmpty()){

							TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
							noDataExceptionText.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
							if (listview != null){
								FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) (listview.getLayoutParams());
								listViewParams.bottomMargin = (int) (55*metrics.density + 0.5f);
							}
						}else{
							TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
							noDataExceptionText.setVisibility(View.GONE);
						}
						
						bannerGrayBackground.setVisibility(View.GONE);
						banner.setVisibility(View.GONE);
						progress.setVisibility(View.GONE);
						if (listview != null){
							FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) (listview.getLayoutParams());
							listViewParams.bottomMargin = (int) (55*metrics.density + 0.5f);
						}
		     
		    
			}

			/**
			 * Inserts an entry into authorQueryDataLoaded and keeps the list newest-first. It
			 * walks from the front and puts the item before the first entry with a strictly older
			 * timestamptime, or appends it if none is older. With times 300, 200, 100 a new 250
			 * lands at index 1, and a tie with 200 lands after the existing 200.
			 */
			private void addToAuthorArray(Map<String, AttributeValue> item){
						int internalCounter = 0;
						boolean itemAdded = false;
						//This is the case where it's the first entry to be added to the array list
						if (authorQueryDataLoaded.size() == 0){
							
							authorQueryDataLoaded.add(item);
							
						} else {
							
							String timePostedForItem = item.get("timestamptime").getN();
							long timePostedForItemInLongFormat = 0;
				            
				            	// Timestamps are compared as numbers, not strings, so "99" sorts
				            	// below "100".
				            	for(int i = 0; i < timePostedForItem.length(); i ++){
				            		timePostedForItemInLongFormat += (long) (timePostedForItem.charAt(i) - '0')*(long) Math.pow(10, (timePostedForItem.length()-1) - i);
				            	}
				            	
				            	while (internalCounter < authorQueryDataLoaded.size() && !(itemAdded)){
								String timePosted = authorQueryDataLoaded.get(internalCounter).get("timestamptime").getN();
								long timePostedInLongFormat = 0;
					            
					            	for(int i = 0; i < timePosted.length(); i ++){
					            		timePostedInLongFormat += (long) (timePosted.charAt(i) - '0')*(long) Math.pow(10, (timePosted.length()-1) - i);
					            	}
								if (timePostedForItemInLongFormat > timePostedInLongFormat){
										authorQueryDataLoaded.add(internalCounter, item);
										itemAdded = true;
								}

								internalCounter++;
								
				            	}
					            	
					            	if (!(itemAdded)){
					            		authorQueryDataLoaded.add(authorQueryDataLoaded.size(), item);
					            	}
						}
	     
					}

					@Override
					public void onResume(){
						super.onResume();
					}

					@Override
					public boolean onCreateOptionsMenu(Menu menu) {
						// Inflate the menu; this adds items to the action bar if it is present.
						getMenuInflater().inflate(R.menu.my_community, menu);
						return true;
					}

					private void filterByTag(String tag){
							//If the arrays of tag matches, then display the journal...
							//Else, then make sure it's invisible
							for (int i = 0; i < JournalEntries.journals.size(); i++){
					            
					            // Walks the static card list by index. A card with no tag list or
					            // an empty one stays visible, as does one containing the tag; the
					            // rest are hidden. tagIDs must be at least as long as journals.
					            if (JournalEntries.tagIDs.get(i) == null || JournalEntries.tagIDs.get(i).size() == 0 || JournalEntries.tagIDs.get(i).indexOf(tag) != -1){
					            
					            JournalEntries.journals.get(i).setVisibility(View.VISIBLE);
					   
					            }else{
					            	
					            JournalEntries.journals.get(i).setVisibility(View.GONE);
					   
					            }
					                
						}
					}

					/**
					 * Hides each static card whose author, at the same index in
					 * JournalEntries.author, is not in User.currentFollowing. Cards past the end
					 * of the author list, or with a null author, are left as they are.
					 */
					private void filterByFollowedAuthors(){
						
						for(int i = 0; i < JournalEntries.journals.size(); i++){
							
							 
		                if (!JournalEntries.author.isEmpty() && i < JournalEntries.author.size() && JournalEntries.author.get(i) != null && User.currentFollowing.indexOf(JournalEntries.author.get(i)) == -1){
		                    JournalEntries.journals.get(i).setVisibility(View.GONE);
		                }
		            }
		
					}

					//Checks to see whether or not it's time to query and load more
					public void onScrollChanged(){  

					// Starts the next batch: closes the trigger gate until that QueryAndLoad
					// finishes, raises the target length by ten, and runs the task on the pool,
					// keeping it in queryAndLoadRequests for cancellation.
					mayBeTriggered = false;
					journalListSizeObjective += 10;
					queryAndLoadRequests.add(new QueryAndLoad());
						if (!Utilities.isVersionBelowHoneyComb()){
							(queryAndLoadRequests.get(queryAndLoadRequests.size()-1)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
					} else {
					queryAndLoadRequests.get(queryAndLoadRequests.size()-1).execute(0);
					} 
					}    

					 /**
					  * Records an upward load: closes its own gate, raises the target length by
					  * ten and sets goingUpwards; it starts no query.
					  */
					 public void onScrollChangedForGoingUpwards(int idAsStartingPoint){
						 				
					mayBeTriggeredForGoingUpwards = false;
					journalListSizeObjective += 10;
					goingUpwards = true;   
					} 

					//Query for journal entries--Main table
					private List<Map<String, AttributeValue>> queryJournalEntriesTable(long dayHashKey, String tableName, 
					                    String forumName, String threadSubject, int limit) {
					    //
					    // CREATE REQUEST
					    // Create and run a query request and return the result.
					    //

					    QueryResult realTimeResult = null;

					    // Queries the JournalEntries table for one day's entries, newest first,
					    // resuming at the shared lastEvaluatedKey. A failed request leaves the
					    // result null, and the NullPointerException catch below then clears the
					    // page key and yields an empty list.
					    Condition hashKeyCondition = new Condition()
					            .withComparisonOperator(ComparisonOperator.EQ.toString())
					            .withAttributeValueList(new AttributeValue().withN("" + dayHashKey));

					    Map<String,Condition> keyConditions = new HashMap<String,Condition>();
					    keyConditions.put("timestampdate",hashKeyCondition);

					    QueryRequest queryRequest = new QueryRequest()
					                                        .withTableName("JournalEntries")
					                                        .withKeyConditions(keyConditions)
					                                        .withAttributesToGet(Arrays.asList("timestampdate", "timestamptime", "author", "tagIDs", 
					                                                        "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
					                                        .withLimit(limit)
					                                        .withExclusiveStartKey(lastEvaluatedKey)
					                                        .withScanIndexForward(false);
					    
					                    //Gets return item in asynchronous fashion...future result
					                    Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);

					                    try{
					                    	realTimeResult = result.get();
					                    }catch (Exception e){
					                    	
					                    }

					        ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
					try{
					for (Map<String, AttributeValue> item : realTimeResult.getItems()){
					         realTimeResultGetItems.add(item);
					}
					
					// A null page key here means the day has no further entries, which is the
					// condition that lets the fill-in below run.
					lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
					
					} catch (NullPointerException n){
						lastEvaluatedKey = null;
					}

					    // The fill-in starts one day before the last day subQuery reached; with
					    // overallCounter at 0 it begins with yesterday.
					    long counter = overallCounter + 1;

					        // Runs only when the day's results are short, non-empty and exhausted.
					        // subQuery keeps stepping back a day until it returns at least the
					        // missing count, so one pass brings the list to at least limit.
					        while (realTimeResultGetItems.size() < limit && realTimeResultGetItems.size() != 0 && lastEvaluatedKey == null){
					        long dayHashKeyForSubQuery = (new Date().getTime()-DateUtils.DAY_IN_MILLIS*(counter))/DateUtils.DAY_IN_MILLIS;
					        for (Map<String, AttributeValue> item : subQuery(dayHashKeyForSubQuery, limit - realTimeResultGetItems.size(), counter)){
					        realTimeResultGetItems.add(item);
					        }
					        }

					        ArrayList<String> authorArray = new ArrayList<String>();
					        // Iterates over a copy so that entries without an author can be
					        // removed from the real list during the loop; the User table join
					        // below needs an author on every entry.
					        for (Map<String, AttributeValue> item : new ArrayList<Map<String, AttributeValue>>(realTimeResultGetItems)){
					        if (item.get("author") != null){
					        authorArray.add(item.get("author").getS());        
					        } else {
					        realTimeResultGetItems.remove(item);
					        }
					        }

					        retrieveMultipleItemsBatchGet(authorArray, realTimeResultGetItems);
					        ArrayList<String> timestamptimeArray = new ArrayList<String>();

					        for (Map<String, AttributeValue> item : new ArrayList<Map<String, AttributeValue>>(realTimeResultGetItems)){
					        if (item.get("timestamptime") != null){
					        timestamptimeArray.add(item.get("timestamptime").getN());
					        } else {
					        realTimeResultGetItems.remove(item);
					        }

					        }

					        // Counts are fetched again by timestamp and added under the "Two"
					        // keys, and journalBatchCounter then restarts for the cards of this
					        // batch.
					        realTimeResultGetItems = retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray, realTimeResultGetItems);
					        journalBatchCounter = 0;
					        return realTimeResultGetItems;

					}

					       //Query the tag journal entries table

					 private List<Map<String, AttributeValue>> queryTagJournalEntriesTable(String tag, int limit) {


					// Queries the FindJournalEntryByTag table for one tag, newest first, from
					// lastEvaluatedKeyForTagTable, then joins author details only; it does not
					// fetch the encouragement and prayer counts again. A failed request is
					// replaced by an empty QueryResult.
					QueryResult realTimeResult = null;

					    Condition hashKeyCondition = new Condition()
					            .withComparisonOperator(ComparisonOperator.EQ.toString())
					            .withAttributeValueList(new AttributeValue().withS(tag));

					    Map<String,Condition> keyConditions = new HashMap<String,Condition>();
					    keyConditions.put("tag",hashKeyCondition);

					    QueryRequest queryRequest = new QueryRequest()
					                                        .withTableName("FindJournalEntryByTag")
					                                        .withKeyConditions(keyConditions)
					                                        .withAttributesToGet(Arrays.asList("timestamptime", "author", "tagIDs", "entry", 
					                                                        "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
					                                        .withLimit(limit)
					                                        .withExclusiveStartKey(lastEvaluatedKeyForTagTable)
					                                        .withScanIndexForward(false);
					    
					                    //Gets return item in asynchronous fashion
					                    Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
					                    try{
					                            realTimeResult = result.get();
					                    } catch(Exception e){
					                            realTimeResult = new QueryResult();
					                    }

					        ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
					for (Map<String, AttributeValue> item : realTimeResult.getItems()){         
					         realTimeResultGetItems.add(item);
					}

					// Stores the next page key, which DynamoDB leaves null once the tag has no
					// more entries.
					lastEvaluatedKeyForTagTable = realTimeResult.getLastEvaluatedKey();

					ArrayList<String> authorArray = new ArrayList<String>();
					for (Map<String, AttributeValue> item : new ArrayList<Map<String, AttributeValue>>(realTimeResultGetItems)){
					        if (item.get("author") != null){
					authorArray.add(item.get("author").getS()); 
					} else {
					realTimeResultGetItems.remove(item);
					}
					}

					retrieveMultipleItemsBatchGet(authorArray, realTimeResultGetItems);

					        return realTimeResultGetItems;
					}

					        //This is for filtering by author
					 private List<Map<String, AttributeValue>> queryAuthorJournalEntriesTable(String username, int indexForLastEvaluatedKey, int limit) {

					    // Fetches up to limit of one author's entries, newest first, from
					    // FindJournalEntryByUser, resuming at that author's slot in
					    // lastEvaluatedKeysForAuthorTable. indexForLastEvaluatedKey must be a
					    // valid slot, and onCreate ensures this by sizing the list to the
					    // following count.
					    QueryResult realTimeResult = null;

					    Condition hashKeyCondition = new Condition()
					            .withComparisonOperator(ComparisonOperator.EQ.toString())
					            .withAttributeValueList(new AttributeValue().withS(username));

					    Map<String,Condition> keyConditions = new HashMap<String,Condition>();
					    keyConditions.put("username",hashKeyCondition);

					    QueryRequest queryRequest = new QueryRequest()
					                                        .withTableName("FindJournalEntryByUser")
					                                        .withKeyConditions(keyConditions)
					                                        .withAttributesToGet(Arrays.asList("timestamptime", "author", "tagIDs", "entry", 
					                                                        "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
					                                        .withLimit(limit)
					                                        .withExclusiveStartKey(lastEvaluatedKeysForAuthorTable.get(indexForLastEvaluatedKey))
					                                        .withScanIndexForward(false);
					    
					                    //Gets return item in asynchronous fashion
					                    Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
					                    try{
					                            realTimeResult = result.get();
					                    } catch(Exception e){
					                            // A failed or cancelled query leaves the author's page key as it was.
					                            return new ArrayList<Map<String, AttributeValue>>();
					                    }

					        ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();
					for (Map<String, AttributeValue> item : realTimeResult.getItems()){         
					         realTimeResultGetItems.add(item);
					}

					// Replaces the slot in place: add at the index, then remove the shifted old
					// value, so [a, b, c] with new key k at index 1 becomes [a, k, b, c] and then
					// [a, k, c]. A null result key marks the author as exhausted.
					lastEvaluatedKeysForAuthorTable.add(indexForLastEvaluatedKey, realTimeResult.getLastEvaluatedKey());
					lastEvaluatedKeysForAuthorTable.remove(indexForLastEvaluatedKey+1);

					ArrayList<String> authorArray = new ArrayList<String>();
					for (Map<String, AttributeValue> item : new ArrayList<Map<String, AttributeValue>>(realTimeResultGetItems)){
					        if (item.get("author") != null){
					authorArray.add(item.get("author").getS());        
					} else {
					realTimeResultGetItems.remove(item);
					}
					}

					// Adds author name, stage of life, picture and follower count, then the
					// current counts below, changing the same maps.
					retrieveMultipleItemsBatchGet(authorArray, realTimeResultGetItems);
					ArrayList<String> timestamptimeArray = new ArrayList<String>();

					for (Map<String, AttributeValue> item : new ArrayList<Map<String, AttributeValue>>(realTimeResultGetItems)){
					        if (item.get("timestamptime") != null){
					        timestamptimeArray.add(item.get("timestamptime").getN());
					        } else {
					        realTimeResultGetItems.remove(item);
					        }

					        }

					        realTimeResultGetItems = retrieveEncouragementsAndPrayersBatchGet(timestamptimeArray, realTimeResultGetItems);

					        return realTimeResultGetItems;

					}

					/**
					 * Collects at least limit entries from whole days, going backwards.
					 * counterInput is how many days before today to start; each pass queries that
					 * day for the remaining count and then steps one day further back. Both
					 * lastEvaluatedKey and overallCounter are shared with queryJournalEntriesTable
					 * and are updated on every pass.
					 */
					private List<Map<String, AttributeValue>> subQuery(long dayHashKey, int limit, long counterInput) {
					    QueryResult realTimeResult = null;

					    long counter = counterInput;
					    ArrayList<Map<String, AttributeValue>> realTimeResultGetItems = new ArrayList<Map<String, AttributeValue>>();

					    // Day number of the moment counter days before now; with counter 1 it is
					    // the day number of the time 24 hours ago.
					    long dayHashKeyForSubQuery = (new Date().getTime()-DateUtils.DAY_IN_MILLIS*(counter))/DateUtils.DAY_IN_MILLIS;
					    do {
					            Condition hashKeyCondition = new Condition().withComparisonOperator(ComparisonOperator.EQ.toString())
					                    .withAttributeValueList(new AttributeValue().withN("" + dayHashKeyForSubQuery));

					            Map<String,Condition> keyConditions = new HashMap<String,Condition>();
					            keyConditions.put("timestampdate",hashKeyCondition);

					            QueryRequest queryRequest = new QueryRequest()
					                                                .withTableName("JournalEntries")
					                                                .withKeyConditions(keyConditions)
					                                                .withAttributesToGet(Arrays.asList("timestampdate", "timestamptime", "author", "tagIDs", 
					                                                                "entry", "encouragements", "prayers", "numberOfEncouragements", "numberOfPrayers", "ebenezerStone", "private", "filePath"))
					                                                        .withLimit(limit - realTimeResultGetItems.size())
					                                                .withExclusiveStartKey(lastEvaluatedKey)
					                                                .withScanIndexForward(false);
					            
					                            //Gets return item in asynchronous fashion...using Future object
					                            Future<QueryResult> result = MainActivity.clientManager.ddb().queryAsync(queryRequest);
					                            // On InterruptedException the message is shown as a
					                            // small text line in the join-community prompt; on
					                            // ExecutionException it goes to rMessage. In both
					                            // cases realTimeResult keeps its value from the
					                            // previous pass, or null on the first.
					                            try{ 
					                            realTimeResult = result.get();
					                            }catch(InterruptedException e){
					                            	LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
					            					TextView exceptionText = new TextView(this);
					            					exceptionText.setText(e.getMessage());
					            					exceptionText.setTextSize(10);
					            					joinCommunityPrompt.addView(exceptionText);
					            					e.printStackTrace();
					                                
					                            }catch(ExecutionException e){
					                            	LinearLayout joinCommunityPrompt = (LinearLayout) findViewById(R.id.joinCommunityPrompt);
					            					TextView exceptionText = new TextView(this);
					            					exceptionText.setText(e.getMessage());
					            					exceptionText.setTextSize(10);
					            					rMessage = e.getMessage();
					            					
					            					e.printStackTrace();
					                                
					                            }
					            
					            if (realTimeResult != null){
					                    for (Map<String, AttributeValue> item : realTimeResult.getItems()){
					                            realTimeResultGetItems.add(item);
					                    }
					            }
					            lastEvaluatedKey = realTimeResult.getLastEvaluatedKey();
					            // Records the day just queried, so a later call resumes one day
					            // further back.
					            overallCounter = counter;
					            counter++;
					            dayHashKeyForSubQuery = (new Date().getTime()-DateUtils.DAY_IN_MILLIS*(counter))/DateUtils.DAY_IN_MILLIS;
					    } while (realTimeResultGetItems.size() < limit);
					  
					    return realTimeResultGetItems;

					}


					//BatchGet for author details
					private ArrayList<Map<String, AttributeValue>> retrieveMultipleItemsBatchGet(ArrayList<String> authorArray, ArrayList<Map<String, AttributeValue>> realTimeResultGetItems) {

					// Joins author details from the User table. It de-duplicates the usernames,
					// batch-gets those users, copies additional, stageOfLife, profilepic and a
					// follower count into every entry by that author, and appends each user to the
					// parallel author lists. The maps change in place and the same list is
					// returned; a failure prints a stack trace and stops the join.
					try {
					String table1Name = "User";
					// Create a map to hold the items that are retrieved. Map the items to the corresponding table name.
					Map<String, KeysAndAttributes> requestItems = new HashMap<String, KeysAndAttributes>();

					// Create a list to hold the items that are retrieved. Map the items to the corresponding table name.
					List<Map<String, AttributeValue>> tableKeys = new ArrayList<Map<String,AttributeValue>>();

					//
					// RETRIEVE DATA
					// Create a container to hold the request key value pairs, User table - Authors
					//

					Set<String> authorHashSet = new LinkedHashSet<String>();

					// The LinkedHashSet drops repeated authors while keeping first-seen order, so
					// each username is requested once, as BatchGetItem requires.
					for (String author : authorArray){
					authorHashSet.add(author);
					}

					//
					// SETTING THE HASH KEY FOR THE FIELDS
					//                        
					// Iterate through and add the desired fields to be retrieved.

					for (String userEmail : authorHashSet){
					// Create a new map object. This will be added to the List tableKeys later on.
					tableKeys.add(new HashMap<String, AttributeValue>());

					// Set the username. This is the field we are searching by.
					tableKeys.get(tableKeys.size()-1).put("username", new AttributeValue().withS(userEmail));
					}

					//
					// KEYS AND ATTRIBUTES FOR EACH ITEM
					// Build the map for the table.
					requestItems.put(table1Name, new KeysAndAttributes().withKeys(tableKeys));
					// Create the BatchGetItemRequest.
					BatchGetItemRequest batchGetItemRequest = new BatchGetItemRequest();
					BatchGetItemResult result;

					do {
					System.out.println("Making the request.");
					// Use the map.
					batchGetItemRequest.withRequestItems(requestItems);
					Future<BatchGetItemResult> futureResult = MainActivity.clientManager.ddb().batchGetItemAsync(batchGetItemRequest);
					// Retrieve the response.
					 result = futureResult.get(); 
					//
					// PROCESS RESPONSE
					List<Map<String, AttributeValue>> table1Results = result.getResponses().get(table1Name);
					if (table1Results != null) {

					for (Map<String, AttributeValue> item : table1Results){
					//Set the item values

						for (int i = 0; i < realTimeResultGetItems.size(); i++){
							// Every entry needs an author here; the query methods remove entries
							// without one before calling.
							if (realTimeResultGetItems.get(i).get("author").getS().equals(item.get("username").getS())){
								realTimeResultGetItems.get(i).put("additional", item.get("additional"));
								realTimeResultGetItems.get(i).put("stageOfLife", item.get("stageOfLife"));
								if (item.get("profilepic") != null){
									realTimeResultGetItems.get(i).put("profilepic", item.get("profilepic"));
								}
								// Stores the followers set size minus one; for example, a set of
								// three usernames gives "2". authorFollowersLoaded below keeps the
								// full size, and the card's follower label reads from that list.
								realTimeResultGetItems.get(i).put("followers", new AttributeValue().withN("" + (item.get("followers").getSS().size()-1)));
							}
						}
						
						// One record per returned user per call, so an author fetched twice is
						// recorded twice; lookups by indexOf use the first record.
						authorsLoaded.add(item.get("username").getS());
						
						authorFollowersLoaded.add("" + item.get("followers").getSS().size());
						authorNamesLoaded.add(item.get("additional").getS());
						authorStageOfLifeLoaded.add(item.get("stageOfLife").getS());
						// filePath takes precedence over profilepic, and a user with neither adds
						// nothing to authorImagesLoaded.
						if (item.get("filePath") != null){
						authorImagesLoaded.add(item.get("filePath").getS());
						} else if (item.get("profilepic") != null){
						authorImagesLoaded.add(item.get("profilepic").getS());
						}
						
					}
					}

					// Check for unprocessed keys which could happen if you exceed the cursor limit.
					for (Map.Entry<String, KeysAndAttributes> pair : result.getUnprocessedKeys().entrySet()){
					System.out.println("Unprocessed key pair: " + pair.getKey() + ", " + pair.getValue());
					}
					// As in the timestamp batch get, only the leftover keys are sent again on the
					// next pass.
					requestItems = result.getUnprocessedKeys();

					} while (result.getUnprocessedKeys().size() > 0);
					} catch (Exception e) {

					e.printStackTrace();
					}
					
					return realTimeResultGetItems;
	      
	}

	 
	        //Note: this method will only be effective if used on the added journal entries...Not for all of them
	      private void filterByStageOfLife(String stageOfLife, int index){
	              // Shows or hides one static card by comparing its stage at the same index, then
	              // closes the picker; index must be valid for both static lists.
	              if (!(JournalEntries.stageOfLife.get(index).equals(stageOfLife))){
	                      JournalEntries.journals.get(index).setVisibility(View.GONE);
	              }else{
	                      JournalEntries.journals.get(index).setVisibility(View.VISIBLE);
	              }
	              banner.setVisibility(View.GONE);
	      
	       }

	      //Note: this method will only be effective if used on the added journal entries...Not for all of them
	                    private void filterByTag(String tag, int index){
	                            // Hides the card only when it has a non-empty tag list that lacks
	                            // the tag; cards with no tags, or past the end of the tag list,
	                            // stay as they are.
	                            if (JournalEntries.tagIDs.size() > index && JournalEntries.tagIDs.get(index) != null && JournalEntries.tagIDs.get(index).size() != 0 
	                                            && JournalEntries.tagIDs.get(index).indexOf(tag) == -1){ 
	                                    JournalEntries.journals.get(index).setVisibility(View.GONE);
	                            }
	                                                        
	                 }

	                 //Modularized the journal entry generation function
	                 private RelativeLayout generateListEntry(Map<String, AttributeValue> item){

	                // Builds one entry card in code: the counts row and posting age on top, an
	                // optional picture, the entry text cut to about a hundred characters, up to
	                // three tag links, and the author row. It then appends the card and its stage,
	                // tags and timestamp to the static JournalEntries lists together. The author
	                // must already be in authorsLoaded, because the name, follower count and stage
	                // are looked up by index there.
	                RelativeLayout journal = new RelativeLayout(this);

	    LinearLayout.LayoutParams journalParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    // A card built right after an ad view also gets a 15dp top margin, and the flag is cleared
	    // here.
	    if (!adViewJustAdded){
	    	journalParams.setMargins(0, 0, 0, (int)(15*metrics.density +0.5f));
	    }else{
	    	journalParams.setMargins(0, (int)(15*metrics.density +0.5f), 0, (int)(15*metrics.density +0.5f));
	    	adViewJustAdded = false;
	    }
	    journal.setBackgroundResource(R.drawable.corners);
	    journal.setLayoutParams(journalParams);

	    TextView encouragements = new TextView(this);
	    RelativeLayout.LayoutParams encouragementsParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    encouragementsParams.setMargins ((int)(12*metrics.density + 0.5f), (int)(10*metrics.density + 0.5f), 0, (int)(8*metrics.density + 0.5f));
	    encouragementsParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    encouragementsParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    encouragements.setLayoutParams(encouragementsParams);
	    encouragements.setTypeface(quickSandBold);
	    // The counts, their labels and the posted label take 88888, 88889, 88890 and 88891 plus
	    // the number of cards built so far; for the sixth card, encouragements gets 88888 + 5 =
	    // 88893.
	    encouragements.setId(88888 + JournalEntries.journals.size());

	    TextView encouragementsText = new TextView(this);
	    RelativeLayout.LayoutParams encouragementsTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    encouragementsTextParams.setMargins (0, (int)(13*metrics.density + 0.5f), 0, (int)(8*metrics.density + 0.5f));
	    encouragementsTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    encouragementsTextParams.addRule(RelativeLayout.RIGHT_OF, encouragements.getId());
	    encouragementsText.setLayoutParams(encouragementsTextParams);
	    encouragementsText.setTypeface(quickSandBold);
	    encouragementsText.setId(88889 + JournalEntries.journals.size());

	    TextView prayers = new TextView(this);
	    RelativeLayout.LayoutParams prayersParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    prayersParams.setMargins ((int)(14*metrics.density +0.5f), (int)(10*metrics.density + 0.5f), 0, (int)(8*metrics.density + 0.5f));
	    prayersParams.addRule(RelativeLayout.RIGHT_OF, encouragementsText.getId());
	    prayersParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    prayers.setLayoutParams(prayersParams);
	    prayers.setTypeface(quickSandBold);
	    prayers.setId(88890 + JournalEntries.journals.size());

	    TextView prayersText = new TextView(this);
	    RelativeLayout.LayoutParams prayersTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    prayersTextParams.setMargins (0, (int)(13*metrics.density + 0.5f), 0, (int)(8*metrics.density + 0.5f));
	    prayersTextParams.addRule(RelativeLayout.RIGHT_OF, prayers.getId());
	    prayersTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    prayersText.setLayoutParams(prayersTextParams);
	    prayersText.setTypeface(quickSandBold);
	    prayersText.setId(1111111);
	    //Add text and now the number for when it was posted
	    TextView whenPostedText = new TextView(this);
	    RelativeLayout.LayoutParams whenPostedTextParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    whenPostedTextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    whenPostedTextParams.setMargins (0, (int)(13*metrics.density + 0.5f), (int)(12*metrics.density + 0.5f), (int)(8*metrics.density + 0.5f));
	    whenPostedTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    whenPostedText.setId(88891 + JournalEntries.journals.size());
	    whenPostedText.setLayoutParams(whenPostedTextParams);
	    whenPostedText.setTypeface(quickSandBold);
	    whenPostedText.setTextColor(Color.rgb(161, 161, 161));

	    TextView whenPostedNumber = new TextView(this);
	    RelativeLayout.LayoutParams whenPostedParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    whenPostedParams.addRule(RelativeLayout.LEFT_OF, whenPostedText.getId());
	    whenPostedParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    whenPostedNumber.setMaxLines(1);
	    whenPostedParams.setMargins (0, (int)(13*metrics.density + 0.5f), 0, (int)(12*metrics.density + 0.5f));
	    whenPostedNumber.setLayoutParams(whenPostedParams);
	    whenPostedNumber.setTypeface(quickSandBold);
	    whenPostedNumber.setTextColor(Color.rgb(161, 161, 161));

	    RelativeLayout authorLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams authorParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);


	    //Note: Author's name needs to have generic user button

	    authorLayout.setContentDescription(item.get("author").getS()); 
	    authorLayout.setOnClickListener(genericUserButton);

	    // When a set exists, the number views get the fixed text set here, not the set's size.
	    if (item.get("encouragements") != null && item.get("encouragements").getSS() != null){
	            encouragements.setText("100");
	            encouragementsText.setText(" ENCOURAGEMENTS");
	    }
	    if (item.get("prayers") != null && item.get("prayers").getSS() != null){
	            prayers.setText("150");
	            prayersText.setText(" PRAYERS");
	    }

	    Date currentTime = new Date();
	    String timePosted = item.get("timestamptime").getN();
	    long timePostedInLongFormat = 0;

	    for(int i = 0; i < timePosted.length(); i ++){
	            timePostedInLongFormat += (long) (timePosted.charAt(i) - '0')*(long) Math.pow(10, (timePosted.length()-1) - i);
	    }

	    // Age of the entry in milliseconds; the card shows it in the largest unit it exceeds,
	    // rounded down.
	    long calculateWhenPosted = currentTime.getTime() - timePostedInLongFormat;

	    String whenPosted = "";
	    String whenPostedInHumanReadableFormat = "";

	    // Example: an age of 90,000,000 ms exceeds one day (86,400,000), so the card reads "1" and
	    // " days ago"; an age of 7,500,000 ms gives 2 hours. An age of one second or less leaves
	    // both texts empty.
	    if(calculateWhenPosted > DateUtils.DAY_IN_MILLIS){
	            whenPosted = "" + calculateWhenPosted/DateUtils.DAY_IN_MILLIS;
	            whenPostedInHumanReadableFormat = " days ago";
	    } else if (calculateWhenPosted > DateUtils.HOUR_IN_MILLIS){
	            whenPosted = "" + calculateWhenPosted/DateUtils.HOUR_IN_MILLIS;
	            whenPostedInHumanReadableFormat = " hours ago";
	    } else if (calculateWhenPosted > DateUtils.MINUTE_IN_MILLIS){
	            whenPosted = "" + calculateWhenPosted/DateUtils.MINUTE_IN_MILLIS;
	            whenPostedInHumanReadableFormat = " minutes ago";
	    } else if (calculateWhenPosted > DateUtils.SECOND_IN_MILLIS){
	            whenPosted = "" + calculateWhenPosted/DateUtils.SECOND_IN_MILLIS;
	            whenPostedInHumanReadableFormat = " seconds ago";
	    }

	    whenPostedNumber.setText(whenPosted);
	    whenPostedText.setText(whenPostedInHumanReadableFormat);

	    journal.addView(encouragements);
	    journal.addView(encouragementsText);
	    journal.addView(prayers);
	    journal.addView(prayersText);
	    journal.addView(whenPostedNumber);
	    journal.addView(whenPostedText);

	    //Add picture if it exists

	    RelativeLayout journalImageLayout = new RelativeLayout(this);
	    RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (56*metrics.density + 0.5f));
	    journalImageLayout.setLayoutParams(journalImageParams);
	    journalImageLayout.setId(2222222);
	    journalImageParams.addRule(RelativeLayout.BELOW, prayersText.getId());

	    journal.addView(journalImageLayout);

	    // The picture is fetched only when the entry has a filePath, but its S3 key is the entry's
	    // timestamptime, not the filePath value.
	    if(item.get("filePath") != null){

	    loadJournalImage(item.get("timestamptime").getN(), journalImageLayout);

	    }

	    TextView journalEntry = new TextView(this);
	    RelativeLayout.LayoutParams journalEntryParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    journalEntryParams.setMargins ((int) (12*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), 0);
	    journalEntry.setTypeface(karla);
	    journalEntry.setId(3333333);
	    journalEntryParams.addRule(RelativeLayout.BELOW, journalImageLayout.getId());

	    journalEntry.setLayoutParams(journalEntryParams);

	    TextView tag1 = new TextView(this);
	    RelativeLayout.LayoutParams tagParams1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    tagParams1.setMargins ((int) (12*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), (int) (5*metrics.density + 0.5f), 0);
	    tagParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    tagParams1.addRule(RelativeLayout.BELOW, journalEntry.getId());
	    tag1.setTypeface(quickSandBold);
	    tag1.setTextColor(Color.rgb(0, 108, 145));
	    tag1.setLayoutParams(tagParams1);

	    TextView tag2 = new TextView(this);
	    RelativeLayout.LayoutParams tagParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    tagParams2.setMargins ((int) (5*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), (int) (5*metrics.density + 0.5f), 0);
	    tagParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    tagParams2.addRule(RelativeLayout.BELOW, journalEntry.getId());
	    tag2.setTypeface(quickSandBold);
	    tag2.setTextColor(Color.rgb(0, 108, 145));
	    tag2.setLayoutParams(tagParams2);


	    TextView tag3 = new TextView(this);
	    RelativeLayout.LayoutParams tagParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    tagParams3.setMargins ((int) (5*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), (int) (12*metrics.density + 0.5f), 0);
	    tagParams3.addRule(RelativeLayout.BELOW, journalEntry.getId());
	    tagParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    tag3.setTypeface(quickSandBold);
	    tag3.setTextColor(Color.rgb(0, 108, 145));
	    tag3.setLayoutParams(tagParams3);

	    //Shows only the first 100 characters
	    if (item.get("entry").getS().length() > 100){

	            //Truncates at the last space within the first 99 characters when there is one
	            if (item.get("entry").getS().substring(0, 99).indexOf(" ") > 0){
	                  // Example: for a 150-character entry whose last space among the first 99
	                  // characters is at index 95, the card shows the first 95 characters plus
	                  // "...". Without such a space, or when the first space is at index 0, it
	                  // shows the first 99 characters plus "...".
	                  journalEntry.setText(item.get("entry").getS().substring(0, item.get("entry").getS().substring(0,99).lastIndexOf(" ")) + "...");         
	            }else{
	                  journalEntry.setText(item.get("entry").getS().substring(0, 99) + "...");
	            }

	    } else {
	            journalEntry.setText(item.get("entry").getS());       
	    }

	    journalEntry.setBackgroundColor(Color.WHITE);
	    journal.addView(journalEntry);

	    try {
	                    // Up to three tags become clickable "#tag" links placed left, centre and
	                    // right. A missing tagIDs or a null first value skips them, and an
	                    // IndexOutOfBoundsException from an empty set is caught and its message
	                    // saved.
	                    if (item.get("tagIDs") != null){
	                           if (item.get("tagIDs").getSS().get(0) != null){

	                                  tag1.setText("#" + item.get("tagIDs").getSS().get(0));
	                                  tag1.setContentDescription(tag1.getText());
	                                  tag1.setOnClickListener(tagButton);
	                                  journal.addView(tag1);      
	                                         
	                           }
	                           if (item.get("tagIDs").getSS().size() > 1 ){
	                                  tag2.setText("#" + item.get("tagIDs").getSS().get(1));
	                                  tag2.setContentDescription(tag2.getText());
	                                  tag2.setOnClickListener(tagButton);
	                                  // Only the second tag gets an id, and the author row is
	                                  // placed below that id.
	                                  tag2.setId(5555555);
	                                  journal.addView(tag2);
	                           }
	                           if (item.get("tagIDs").getSS().size() > 2){
	                                  tag3.setText("#" + item.get("tagIDs").getSS().get(2));
	                                  tag3.setContentDescription(tag3.getText());
	                                  tag3.setOnClickListener(tagButton);
	                                  journal.addView(tag3);
	                           }
	                           
	                    }
	    } catch (NullPointerException e){
	    	exceptionTextMessage = e.getMessage() + " Cause: " + e.getCause();
	    }catch(IndexOutOfBoundsException e){
	    	
	    	exceptionTextMessage = e.getMessage() + " Cause: " + e.getCause();
	    }

	    //Add elements here and you can now create the author display without worrying about the journal entry...

	    authorParams.addRule(RelativeLayout.BELOW, tag2.getId());
	    authorLayout.setLayoutParams(authorParams);

	    //Author image. This will be a thumbnail
	    //Loads the author's picture in
	    RemoteImageView authorImage = loadAuthorImage(item.get("author").getS(), authorLayout); 
	    // loadAuthorImage has already added the view to authorLayout; the id 10000 lets the name
	    // and follower labels sit left and right of it.
	    authorImage.setId(10000);
	    RelativeLayout.LayoutParams authorImageParams = new RelativeLayout.LayoutParams((int) (46*metrics.density + 0.5f), (int) (46*metrics.density + 0.5f));
	    authorImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    authorImageParams.bottomMargin = (int) (10*metrics.density + 0.5f);
	    authorImageParams.topMargin = (int) (12*metrics.density + 0.5f);
	    authorImage.setContentDescription(item.get("author").getS());
	    authorImage.setOnClickListener(genericUserButton);

	    View namelessViewForPadding = new View(this);
	    RelativeLayout.LayoutParams paddingParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    paddingParams.addRule(RelativeLayout.BELOW, authorImage.getId());
	    paddingParams.bottomMargin = (int)(8*metrics.density +0.5f);
	    authorLayout.addView(namelessViewForPadding, paddingParams);

	    authorImage.setLayoutParams(authorImageParams);

	    //Author's Name
	    RelativeLayout.LayoutParams authorNameParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams authorFollowersParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    RelativeLayout.LayoutParams authorAdditionalParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    TextView authorName = new TextView(this);
	    authorName.setTypeface(quickSandBold);
	    TextView authorFollowers = new TextView(this);
	    authorFollowers.setTypeface(quickSandBold);
	    authorFollowers.setId(999999);
	    TextView namelessViewForLocationPurposesOnly = new TextView(this);
	    // Finds the name through the author's first record in authorsLoaded; indexOf gives -1 for
	    // an author never loaded, and get then throws.
	    String namelessViewString = authorNamesLoaded.get( authorsLoaded.indexOf(item.get("author").getS())).toUpperCase();
	    
	    namelessViewForLocationPurposesOnly.setText(namelessViewString);
	    
	    namelessViewForLocationPurposesOnly.setTypeface(quickSandBold);
	    namelessViewForLocationPurposesOnly.setMaxLines(2);
	    namelessViewForLocationPurposesOnly.setGravity(Gravity.RIGHT);
	    // The id is 10001 plus the entry's index in queryDataLoaded; for example, 10004 for index
	    // 3.
	    namelessViewForLocationPurposesOnly.setId(10000 + (1 + queryDataLoaded.indexOf(item)));
	    RelativeLayout.LayoutParams namelessViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    namelessViewParams.addRule(RelativeLayout.LEFT_OF, authorImage.getId());
	    namelessViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    namelessViewParams.setMargins((int) (17*metrics.density + 0.5f), 0, (int) (17*metrics.density + 0.5f), 0);
	    
	    authorFollowersParams.setMargins((int) (17*metrics.density + 0.5f), 0, (int) (17*metrics.density + 0.5f), 0);

	    // Use the author's name and follower count to display this information 
	    authorLayout.addView(namelessViewForLocationPurposesOnly, namelessViewParams);
	    
	    authorFollowersParams.addRule(RelativeLayout.CENTER_VERTICAL);
	    authorFollowersParams.addRule(RelativeLayout.RIGHT_OF, authorImage.getId());
	    authorFollowers.setText(authorFollowersLoaded.get(authorsLoaded.indexOf(item.get("author").getS())) + " FOLLOWERS");
	    authorLayout.addView(authorFollowers, authorFollowersParams);

	    //Text sizes depend on the screen density
	    if (metrics.xdpi > 240){

	            // On screens above 240 dpi horizontally, most sizes are the lower-density sizes
	            // times 1.15: 9 becomes 10.35, 12 becomes 13.8 and 14 becomes 16.1. The labels of
	            // size 11 keep their size.
	            whenPostedNumber.setTextSize((float) 10.35);
	            whenPostedText.setTextSize((float) 10.35);
	            prayersText.setTextSize(11);
	            prayers.setTextSize((float) 13.8);
	            encouragementsText.setTextSize(11);
	            encouragements.setTextSize((float) 13.8);
	            journalEntry.setTextSize((float) 16.1);
	            tag1.setTextSize((float) 16.1);
	            tag2.setTextSize((float) 16.1);
	            tag3.setTextSize((float) 16.1);
	            authorName.setTextSize((float) 12.65);
	            authorFollowers.setTextSize((float) 12.65);
	            namelessViewForLocationPurposesOnly.setTextSize((float) 12.65);

	    }else{
	            whenPostedNumber.setTextSize(9);
	            whenPostedText.setTextSize(9);
	            prayersText.setTextSize(11);
	            prayers.setTextSize(12);
	            encouragementsText.setTextSize(11);
	            encouragements.setTextSize(12);
	            journalEntry.setTextSize(14);
	            tag1.setTextSize(14);
	            tag2.setTextSize(14);
	            tag3.setTextSize(14);
	            authorName.setTextSize(12);
	            authorFollowers.setTextSize(12);
	            namelessViewForLocationPurposesOnly.setTextSize(12);
	    }


	    journal.addView(authorLayout);
	    // The card id is what journalButton stores as the detail position. Normally it is the
	    // number of cards already recorded, so the first card gets 0; while restoring from a
	    // detail view it is the entry's index in queryDataLoaded.
	    if (idOfDetailViewEntered == -1){
	       	journal.setId(JournalEntries.timestamptime.size());
	     }else{
	        journal.setId(queryDataLoaded.indexOf(item));
	      }
	    journal.setOnClickListener(journalButton);
	    
	    journalBatchCounter++;
	      
	    // The four static lists are appended together, so one index describes one card.
	    JournalEntries.journals.add(journal);
	    JournalEntries.stageOfLife.add(authorStageOfLifeLoaded.get( authorsLoaded.indexOf(item.get("author").getS())));
	    JournalEntries.tagIDs.add((ArrayList<String>) item.get("tagIDs").getSS());
	    JournalEntries.timestamptime.add(timePostedInLongFormat);
	      
	    if (goingUpwards){
	    }
	    return(journal);
	 }

	                /**
	                 * Shows a user's profile picture. It builds an S3 presigned GET URL for the
	                 * object named after the username with a ".bmp" suffix, valid for one hour
	                 * (1000 * 60 * 60 = 3,600,000 ms), and asks S3 to answer with content type
	                 * image/bmp. A RemoteImageView loads the URL and falls back to the anonymous
	                 * drawable. The view is added to the given layout before it is returned, so
	                 * callers only set its layout params.
	                 */
	                public RemoteImageView loadAuthorImage(String username, RelativeLayout layoutForImage){
	                                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
	                                override.setContentType("image/bmp");
	                                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/profilephotos", 
	                                		username + ".bmp");
	                                urlRequest.setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 60));
	                                urlRequest.setResponseHeaders(override);
	                                //Convert the string representation of the URL in the remote image view...
	                                AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
	                                // Builds a new S3 client on each call from the credentials
	                                // stored in shared preferences; signing the URL happens
	                                // locally, with no network call.
	                                AmazonS3Client s3Client = new AmazonS3Client(credentials);
	                                URL url = s3Client.generatePresignedUrl(urlRequest);
	                                RemoteImageView authorImageView = new RemoteImageView(this, url.toString(), true, true);
	                                authorImageView.setNoImageDrawable(R.drawable.anonymous);
	                                authorImageView.setScaleType(ScaleType.CENTER);
	                                authorImageView.loadImage();
	                                layoutForImage.addView(authorImageView);
	                                return authorImageView;
	                                                
	                                                
	                }

	                //Loads the journal image in 
	    public RemoteImageView loadJournalImage(String journalImage, RelativeLayout layoutForImage){
	                                // Same presigned-URL scheme as loadAuthorImage, for the
	                                // journal picture named after the entry's timestamp. The view
	                                // shows the default wallpaper drawable both while the image is
	                                // missing and on error, fills a 56dp-high strip, and is
	                                // centre-cropped.
	                                ResponseHeaderOverrides override = new ResponseHeaderOverrides();
	                                override.setContentType("image/bmp");
	                                GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest("faithapps/journalpictures" 
	                                		, journalImage + ".bmp");
	                                urlRequest.setExpiration(new Date(System.currentTimeMillis() + 1000 * 60 * 60));
	                                urlRequest.setResponseHeaders(override);
	                                //Convert the string representation of the URL in the remote image view...
	                                AWSCredentials credentials = AmazonSharedPreferences.getCredentialsFromSharedPreferences(AmazonClientManager.sharedPreferences);
	                                AmazonS3Client s3Client = new AmazonS3Client(credentials);
	                                URL url = s3Client.generatePresignedUrl(urlRequest);
	                                RemoteImageView journalImageView = new RemoteImageView(this, url.toString(), true);
	                                journalImageView.setNoImageDrawable(R.drawable.default_wallpaper_and_journal);
	                                journalImageView.setErrorDrawable(getResources().getDrawable(R.drawable.default_wallpaper_and_journal));
	                                journalImageView.loadImage();
	                                
	                                RelativeLayout.LayoutParams journalImageParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int)(56*metrics.density + 0.5f));
	                                
	                                journalImageView.setScaleType(ScaleType.CENTER_CROP);
	                                layoutForImage.addView(journalImageView, journalImageParams);
	                                return journalImageView;
	                                                
	                                                
	                }


	 /**
	  * Stops the timer chain and the entry builders, saves card heights, clears the feed page keys
	  * unless a detail view is pending, then empties the four static JournalEntries lists. Callers
	  * that want the keys kept set idOfDetailViewEntered before calling.
	  */
	 private void resetArrayLists(){
	      

					      if (nextScrollTimer != null){
									nextScrollTimer.cancel(true);
							}
				
					                canceling = true;
					                for (MainActivity.GenerateListEntryAsync item : generateListEntryRequests){
					                        item.cancel(true);
					                }
					                
					                for (int i = 0; i < queryDataLoaded.size(); i++){
					                        // Appends a height only when position i is the next
					                        // free slot, so heights recorded by an earlier
					                        // instance are kept and the list never gets gaps. With
					                        // 12 heights stored and 20 cards, cards 12 to 19 are
					                        // added.
					                        if (i < JournalEntries.journals.size() && persistentJournalHeights.size() == i){
					                                persistentJournalHeights.add(i, JournalEntries.journals.get(i).getHeight());
					                        }
					                }
					                
					                
					                // With a detail view pending, the page keys and the day
					                // counter are kept, so loading resumes where it stopped after
					                // the return.
					                if (idOfDetailViewEntered == -1){
					          	  
					          	  lastEvaluatedKey = null;
					          	  lastEvaluatedKeyForTagTable = null;
					          	  overallCounter = 0L;
					            }
					                
					                //Repeats until all journal entry lists are empty
					                do{
					                try{
					                //Reset the instances of journal entries
					Iterator<RelativeLayout> iterator = JournalEntries.journals.iterator();
					while(iterator.hasNext()){
	                        RelativeLayout journal = iterator.next();
					  		  		journal.destroyDrawingCache();
					  		  		JournalEntries.journals.remove(journal);
	                }
					          
					    			for (int i = 0; i < JournalEntries.tagIDs.size(); i++){
					    				JournalEntries.tagIDs.get(i).clear();
					    				JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
					    				JournalEntries.stageOfLife.remove(i);
					    				JournalEntries.timestamptime.remove(i);
					    				JournalEntries.journals.remove(i);
					    			}
					                
					                JournalEntries.timestamptime.clear();
					    			JournalEntries.journals.clear();
					    			JournalEntries.tagIDs.clear();
					    			JournalEntries.stageOfLife.clear();
					                }catch (Exception e){
					                }
	                } while (JournalEntries.timestamptime.size() > 0 || JournalEntries.tagIDs.size() > 0 || JournalEntries.stageOfLife.size() > 0 || JournalEntries.journals.size() > 0);
	    }                      

	 /**
	  * On destruction, releases each card's drawing cache, empties the card, tag and stage lists,
	  * and stops the timer chain the same way finish does.
	  */
	 @Override
	    public void onDestroy(){
	    	
	            for (RelativeLayout journal : JournalEntries.journals){
	            journal.destroyDrawingCache();
	    	}

	            for (int i = 0; i < JournalEntries.tagIDs.size(); i++){
	    			JournalEntries.tagIDs.get(i).clear();
	    			JournalEntries.tagIDs.remove(JournalEntries.tagIDs.get(i));
	    			JournalEntries.stageOfLife.remove(i);
	    		}
	    	
	    	JournalEntries.journals.clear();
	    	JournalEntries.tagIDs.clear();
	    	JournalEntries.stageOfLife.clear();
	    	
	    	if (nextScrollTimer != null){
	    		nextScrollTimer.activityEnding = true;
	    		nextScrollTimer.cancel(true);
	    	}
	            super.onDestroy();
	    }

	 /**
	  * Back always opens the main screen and finishes this one, instead of returning to the
	  * previous activity.
	  */
	 @Override
	        public void onBackPressed(){
	    	Intent returnToMainActivity = new Intent (this, MainActivity.class);
	            startActivity(returnToMainActivity);
	            finish();
			}

	 //Opens the screen named in intendedDestination
	 private void decideDestinationAndExecute(){
	        // Stops the timer, then opens the screen named by intendedDestination; an unrecognised
	        // name opens MainActivity.
	        if (nextScrollTimer != null){
	                nextScrollTimer.cancel(true);
	        }
	        if (intendedDestination.equals("MainActivity")){
	                Intent mainActivity = new Intent (this, MainActivity.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("MyCommunity")){
	                Intent mainActivity = new Intent (this, MyCommunity.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("MyJournal")){
	                Intent mainActivity = new Intent (this, MyJournal.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("Notifications")){
	                Intent mainActivity = new Intent (this, Notifications.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("MyFollowers")){
	                Intent mainActivity = new Intent (this, MyFollowers.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("PeopleIFollow")){
	                Intent mainActivity = new Intent (this, PeopleIFollow.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("GenericUser")){
	                Intent mainActivity = new Intent (this, GenericUser.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("MyCommunity")){
	                Intent mainActivity = new Intent (this, MyCommunity.class);
	                startActivity(mainActivity);
	                finish();
	        } else if (intendedDestination.equals("SearchByTag")){
	                Intent mainActivity = new Intent (this, SearchByTag.class);
	                startActivity(mainActivity);
	                finish();
	        } else {
	                Intent mainActivity = new Intent (this, MainActivity.class);
	                startActivity(mainActivity);
	                finish();
	        }
	 }

	 /**
	  * True only when an active network exists and reports itself connected; no active network
	  * gives false.
	  */
	 public boolean isOnline() {
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        return netInfo != null && netInfo.isConnected();
	 }

	 //Builds the list header and attaches the adapter to the list view
	 private void instantiateAdapter(){
	        // Inflates the header with the following and followers counts, adds it to the list,
	        // and binds a ListViewArrayAdapter to queryDataLoadedForListView, so later changes to
	        // that list appear after notifyDataSetChanged. Each call adds another header view, and
	        // QueryAndLoad therefore calls this only while adapter is null.
	        View header = getLayoutInflater().inflate(R.layout.my_community_header, null);
	        LinearLayout peopleIFollow = (LinearLayout) header.findViewById(R.id.followingLayout);
	        peopleIFollow.setOnClickListener(peopleIFollowListener);
	        LinearLayout myFollowers = (LinearLayout) header.findViewById(R.id.followersLayout);
	        myFollowers.setOnClickListener(myFollowersListener);
	        TextView exceptionText = (TextView) findViewById(R.id.exceptionText);
	        exceptionText.setOnClickListener(exceptionTextListener);
	        exceptionText.setVisibility(View.GONE);
	        TextView followingNumbers = (TextView) header.findViewById(R.id.followingNumber);
	        followingNumbers.setTypeface(quickSandBold);
	        followingNumbers.setTextSize(14);
	        followingNumbers.setTextColor(Color.rgb(222, 81, 49));
	        // Shows the set size minus one; a following list of four names shows "3".
	        followingNumbers.setText("" + (User.currentFollowing.size() - 1));
	        TextView followingText = (TextView) header.findViewById(R.id.followingText);
	        followingText.setTypeface(quickSandBold);
	        followingText.setTextSize(14);
	        TextView followersNumbers = (TextView) header.findViewById(R.id.followersNumber);
	        followersNumbers.setText("" + (User.currentFollowers.size() - 1));
	        followersNumbers.setTypeface(quickSandBold);
	        followersNumbers.setTextSize(14);
	        followersNumbers.setTextColor(Color.rgb(222, 81, 49));
	        TextView followersText = (TextView) header.findViewById(R.id.followersText);
	        followersText.setTypeface(quickSandBold);
	        followersText.setTextSize(14);
	        listview = (BlockingListView) findViewById(R.id.listViewList);
	        listview.addHeaderView(header);
	        adapter = new ListViewArrayAdapter(this, queryDataLoadedForListView);
	        // The header is added before setAdapter, which Android releases before KitKat require
	        // for addHeaderView.
	        listview.setAdapter(adapter);
	        adapter.setParentListView(listview);
	 }
				
				 /**
				  * One tick of the polling loop that drives the feed. doInBackground watches the
				  * first visible position for about half a second (10 × 50 ms), and
				  * onProgressUpdate fully populates the visible rows once the list has rested.
				  * onPostExecute syncs new entries into the shown list, may start the next load,
				  * and schedules a fresh ScrollTimer unless the activity is ending or a reset was
				  * requested.
				  */
				 class ScrollTimer extends AsyncTask<Integer, Integer, Integer>{
					 				
	            /**
	             * Set by finish and onDestroy; a run that sees it shows no dialog and starts no
	             * successor.
	             */
	            public boolean activityEnding;
						                
	           protected void onPreExecute() {
						                                
	                 if (listview != null){
							                
	                      // Seeds the position that the first tick compares against.
	                      firstVisibleIndex = listview.getFirstVisiblePosition();
							                      
						           }
						                                      
						                           }
	                                    
	            @Override
	            protected Integer doInBackground(Integer... params) {

							               try{
							                      
							                      for (int i = 0; i < 10; i++){
							                      
							                      Thread.sleep(50);
							                      
							                      // howLongOnSameSlide is an activity field, so the
							                      // count carries over from one timer to the next.
							                      // Once more than four still ticks have been counted,
							                      // the visible rows are populated once, and
							                      // alreadyPublished prevents a repeat until the first
							                      // visible position changes.
							                      if (listview != null && listview.getFirstVisiblePosition() == firstVisibleIndex && alreadyPublished == false && howLongOnSameSlide > 4){

							                              publishProgress(params);
							                              alreadyPublished = true;

							                      } else if (listview != null && listview.getFirstVisiblePosition() == firstVisibleIndex && !(alreadyPublished)){

							                              howLongOnSameSlide++;

							                      }else if(listview!=null){

							                              // A scroll turns off the adapter's full loading and
							                              // restarts the dwell count from the new position.
							                              if (firstVisibleIndex != listview.getFirstVisiblePosition()){
							                                      alreadyPublished = false;
							                                      if (adapter != null){
							                                              adapter.setFullLoadNeeded(false);
							                                      }
							                              }

							                              howLongOnSameSlide = 0;
							                              firstVisibleIndex = listview.getFirstVisiblePosition();

							                      }

							                               }//For loop inside try-catch

							               }catch(Exception e){

							               }

	            // The interrupt from cancel(true) lands in the catch and ends the loop early; the
	            // 0 passed in is returned either way.
	            return params[0];
														    }
														    
														    @Override
														    protected void onProgressUpdate(Integer... progress) {
														    	
														    	// Walks the visible positions from first to last;
														    	// counter starts at 1, so position i is paired with
														    	// child (i minus first visible plus 1).
														    	int counter = 1;    
						    					                for (int i = listview.getFirstVisiblePosition(); i <= listview.getLastVisiblePosition(); i++){
						    					                        
						    					                        Log.i("ValueOfI", "" + i);
						    					                        
						    					                        adapter.populateView(i, listview.getChildAt(counter));
						    					                        counter++;
						    					                }
							    					    }

	            @Override
	            protected void onPostExecute(Integer result){
	 								  
	 									            // Shows the no-internet dialog once per instance,
	 									            // and only while the activity is not ending; a
	 									            // failure to show it is ignored.
	 									            if (!(isOnline()) && !(offlineDecisionMade) && !(activityEnding)) {
	 									                    try {
	 									                    CustomDialogNoInternetClass cdd = new CustomDialogNoInternetClass(MyCommunity.this);
	 									                    if (!(activityEnding)){
	 									                    cdd.show();
	 									                    offlineDecisionMade = true;
	 									                    }
	 									                    } catch (Exception e) 
	 									                    {

	 									                    }
	 											            }
	 							
	 						        // Counts only the shown rows that are real entries, skipping
	 						        // "moPubAd" placeholders, for comparison with queryDataLoaded.
	 						        int queryDataLoadedForListViewSizeMinusMoPubAds = 0;
	 							for (int i = 0; i < queryDataLoadedForListView.size(); i++){
	 									         if (queryDataLoadedForListView.get(i).get("moPubAd") == null){
	 									             queryDataLoadedForListViewSizeMinusMoPubAds++; 
	 									         }
	 									    }
	 									    
	 									    // First branch, with no stage filter, copies entries
	 									    // not yet shown that pass the tag filter. The else-if
	 									    // branch does the same with the stage test added, but
	 									    // it neither turns full loading back on nor adds the
	 									    // footer.
	 									    if (adapter != null && queryDataLoaded.size() > queryDataLoadedForListViewSizeMinusMoPubAds && 
	 									    				queryDataLoaded.size() > queryDataLoadedSize && stageOfLifeFilter.length() < 1){
	 										     
	 									        // Saves the first visible position and its top
	 									        // offset so the list returns to the same spot after
	 									        // the data change; position 7 scrolled 30 px up is
	 									        // restored as setSelectionFromTop(7, -30).
	 									        int firstVisPos = listview.getFirstVisiblePosition();
	 													    View firstVisView = listview.getChildAt(0);
	 													            int top = 0;
	 													            if(firstVisView != null){
	 													                    top = firstVisView.getTop();
	 													            }
	 									    	
	 									       for(int i = 0; i < queryDataLoaded.size(); i ++){
	 										           if (queryDataLoadedForListView.indexOf(queryDataLoaded.get(i)) == -1){
	 										           	if (tagForFiltering.equals("none") || (!tagForFiltering.equals("none") && 
		 										                                	queryDataLoaded.get(i).get("tagIDs").getSS().contains(tagForFiltering))){
	 										            		if (queryDataLoadedForListView.size() % 10 == 3){
	 										            			HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
	 										            			moPubAd.put("moPubAd", new AttributeValue().withS("true"));
	 										            			queryDataLoadedForListView.add(moPubAd);
	 										            		}
	 										            		
	 										            		queryDataLoadedForListView.add(queryDataLoaded.get(i));
	 													             
	 										     	}
	 											              
	 									            }
	 									          }
	 									       listview.setBlockLayoutChildren(true);
	 									          adapter.notifyDataSetChanged();
	 									          listview.setSelectionFromTop(firstVisPos, top);
	 									          listview.setBlockLayoutChildren(false);
	 									          adapter.setFullLoadNeeded(true);
	 											      queryDataLoadedSize = queryDataLoaded.size();
	 											      
	 											      // The progress footer is added once, the first time
	 											      // entries are shown, to signal that more rows are
	 											      // coming.
	 											      if (footer == null){
	 											    	  footer = getLayoutInflater().inflate(R.layout.progress_bar, null);
	 											              listview.addFooterView(footer);
	 											      }
	 								    }else if(adapter != null && queryDataLoaded.size() > queryDataLoadedSize && queryDataLoaded.size() > queryDataLoadedForListViewSizeMinusMoPubAds){                            
										              
	 									        int firstVisPos = listview.getFirstVisiblePosition();
	 													    View firstVisView = listview.getChildAt(0);
	 													            int top = 0;
	 													            if(firstVisView != null){
	 													                    top = firstVisView.getTop();
	 													            }
	 									    	
	 									       for(int i = 0; i < queryDataLoaded.size(); i ++){
	 										           if (queryDataLoadedForListView.indexOf(queryDataLoaded.get(i)) == -1){
	 										           	if (queryDataLoaded.get(i).get("stageOfLife").getS().equals(stageOfLifeFilter) &&
		 										                (tagForFiltering.equals("none") || 
		 										            		(!tagForFiltering.equals("none") && 
		 										            				queryDataLoaded.get(i).get("tagIDs").getSS().contains(tagForFiltering)))){
	 										            		
	 										            		if (queryDataLoadedForListView.size() % 10 == 3){
	 										            			HashMap<String, AttributeValue> moPubAd = new HashMap<String, AttributeValue>();
	 										            			moPubAd.put("moPubAd", new AttributeValue().withS("true"));
	 										            			queryDataLoadedForListView.add(moPubAd);
	 										            		}
	 										            		
	 										            		queryDataLoadedForListView.add(queryDataLoaded.get(i));
	 													             
	 										     	}
	 											              
	 									            }
	 									          }
	 									       listview.setBlockLayoutChildren(true);
	 									          adapter.notifyDataSetChanged();
	 									          listview.setSelectionFromTop(firstVisPos, top);
	 									          listview.setBlockLayoutChildren(false);
	 											      queryDataLoadedSize = queryDataLoaded.size();
	 									    }

	 							    		       // Keeps loading while pages remain, or while
	 							    		       // authorQueryDataLoaded still holds entries not yet
	 							    		       // released to queryDataLoaded.
	 							    		       if (!noMoreQueries || queryDataLoaded.size() < authorQueryDataLoaded.size()){
	                       // Taken together, the two halves reduce to: the list is empty, or the
	                       // first visible position is within ten of the count. With 24 positions
	                       // and the first visible at 15, 15 + 10 = 25 > 24, so a load starts.
	                       if (mayBeTriggered && listview != null && adapter != null && ((listview.getCount()==0) || 
	                   	    		   ((listview.getFirstVisiblePosition()+ 10 > listview.getCount()) || 
	                   	    				   ((listview.getLastVisiblePosition() % 10 >= 6) && (listview.getLastVisiblePosition()) + 10 > listview.getCount())))
	                   	    				   && ((listview.getCount()==0) || 
	                   	    						   ((listview.getFirstVisiblePosition()+ 10 > listview.getCount())))){
	 							    			mayBeTriggered = false;
	 							    			onScrollChanged();
	 							    		}
	 							    	}

	 									    if (!(activityEnding)){					    

	 									    	
	 									   // The no-data text shows when nothing is displayed and
	 									   // either a tag filter is on or User.currentFollowing
	 									   // has exactly one element.
	 									   if ((queryDataLoadedForListView.size() == 0) && (!(tagForFiltering.equals("none")) || User.currentFollowing.size() == 1)){
	 										              
	 										              TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
	 										              noDataExceptionText.setVisibility(View.VISIBLE);
	 								    }else if (queryDataLoadedForListView.size() > 0){
	 										              
	 										              TextView noDataExceptionText = (TextView) findViewById(R.id.noDataExceptionText);
	 										              noDataExceptionText.setVisibility(View.GONE);  
	 								    }}
	 									    
	 									    // Once all pages are done and every loaded entry is
	 									    // displayed, the footer is removed.
	 									    if ((!(activityEnding)) && (noMoreQueries && (queryDataLoadedForListViewSizeMinusMoPubAds == authorQueryDataLoaded.size()))
	 									    		&& (footer != null)){
	 									    	listview.removeFooterView(footer);
	 								    }
	 									   
	 									    // When the static reset flag is set, this run resets
	 									    // and reopens either DetailView or this screen. No new
	 									    // ScrollTimer is started on this path.
	 									    if (needToResetArrays){

							                                              // Both static flags are cleared around
							                                              // resetArrayLists. The reset keeps the page keys
							                                              // when idOfDetailViewEntered is set, and the same
							                                              // value decides whether DetailView or this screen
							                                              // reopens.
							                                              MainActivity.needToResetArrays = false;
							                                              MainActivity.tagForFiltering = "none";
							                                              resetArrayLists();
							                                              needToResetArrays = false;
							                                              if (idOfDetailViewEntered != -1){
							                                            	  
							                                            	  Intent journalDetailView = new Intent (MyCommunity.this, DetailView.class).putExtra("parent", "MyCommunity");
								  							                	startActivity(journalDetailView);
								  							                	finish();
							                                              }else{
							                                                    startActivity(new Intent (MyCommunity.this, MyCommunity.class).putExtra("parent", "MyCommunity"));
							                                                    finish();
							                                              }
	 									    }else if (!(activityEnding)){
	 									    	
	 									    	  // Schedules the next tick on the pool, which keeps
	 									    	  // the loop going for the life of the activity.
	 									    	  nextScrollTimer = new ScrollTimer();
	 									          if (!(Utilities.isVersionBelowHoneyComb())){
	 									                    nextScrollTimer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
	 									            } else {
	 									                    nextScrollTimer.execute(0); 
	 									            }
	 									    }
	 							      } 

	                 }

	 /**
	  * Loads the next batch of the feed in the background. It queries each followed author's next
	  * page, merges new entries newest-first into authorQueryDataLoaded, releases the next ten
	  * into queryDataLoaded, and notes when every author is exhausted. onPostExecute creates the
	  * adapter on the first run and reopens the scroll trigger; ScrollTimer copies the rows into
	  * the display list.
	  */
	 class QueryAndLoad extends AsyncTask<Integer, Map<String, AttributeValue>, Integer>{
					 				
	                 /**
	                  * Starts false and is checked in onPostExecute; originalQueryDataLoadedSize
	                  * below marks where this task's window of ten begins.
	                  */
	                 boolean finalQuery = false;
	                 int originalQueryDataLoadedSize = 0;
	                 /**
	                  * Captures the instance id at construction; the == checks against instanceId
	                  * then keep a task from a replaced screen from adding entries.
	                  */
	                 String myInstance = instanceId;

	            @Override
	            protected void onPreExecute() {
	        	}

	                            @SuppressWarnings("deprecation")
	                            @Override
	                            protected Integer doInBackground(Integer... params) {

	            	//Resets the query state when nothing has been loaded yet
	        		if (queryDataLoaded.size() == 0){
	        			
	        			// Add then remove keeps the size while nulling each slot in turn: [k1, k2]
	        			// becomes [null, k1, k2], then [null, k2], and so on.
	        			for (int i = 0; i < lastEvaluatedKeysForAuthorTable.size(); i++){
	        				lastEvaluatedKeysForAuthorTable.add(i,null);
	        				lastEvaluatedKeysForAuthorTable.remove(i+1);
	        			}
	            		lastEvaluatedKey = null;
	            		lastEvaluatedKeyForTagTable = null;
	            		overallCounter = 0;
	        		}

																		long savedCounter = MyCommunity.overallCounter;
																		long savedCounterCopy = MyCommunity.overallCounter;
																		
																		int loadedMinusJournals = 0;
																		int index;
																		loadedMinusJournals = queryDataLoaded.size() - JournalEntries.journals.size();
																		originalQueryDataLoadedSize = queryDataLoaded.size();
																		
																								//Queries the entries of every followed author and merges them by time, until the task is cancelled
																								for(index = 0; index < User.currentFollowing.size() && !isCancelled(); index++){
																								
																								// An author is skipped when this task is current,
																								// the author's slot is null, and either the author
																								// already appears in JournalEntries.author, or a
																								// detail view is pending and the author contributed
																								// entries last time. Otherwise the author's next
																								// page of ten is fetched.
																								if (!((JournalEntries.author.indexOf(User.currentFollowing.get(index)) != -1) && (lastEvaluatedKeysForAuthorTable.get(index) == null) &&
																										(myInstance == instanceId)) &&
																										(!(authorsLoadedFromLastTimeHashSet.contains(User.currentFollowing.get(index))) || 
																										(idOfDetailViewEntered == -1) || (lastEvaluatedKeysForAuthorTable.get(index) != null) || 
																										(myInstance != instanceId))){

																								for (Map<String, AttributeValue> item : queryAuthorJournalEntriesTable(User.currentFollowing.get(index), index, 10)){

																										// Entries already held (equal maps) are not added
																										// twice, and a task from a replaced instance adds
																										// nothing.
																										if (!(authorQueryDataLoaded.indexOf(item) != -1) && myInstance == instanceId){
																												addToAuthorArray(item);                                                     
																										}
																								}
																									
																								}
																								}
																								
																								// The window runs from originalQueryDataLoadedSize
																								// up to ten further, capped at the merged list's
																								// size. With 10 already released and 25 merged,
																								// indexes 10 to 19 are copied; with only 14 merged,
																								// indexes 10 to 13.
																								int forEndPoint = originalQueryDataLoadedSize + 10;
																								
																								if (forEndPoint > authorQueryDataLoaded.size()){
																									forEndPoint = authorQueryDataLoaded.size();
																								}
																							

																								for (index = originalQueryDataLoadedSize; index < forEndPoint; index++){
																									
																									try{
																										
																										// Appended, so an entry of the window that is already
																										// loaded is skipped and the ones after it still come in.
																										if(!(queryDataLoaded.indexOf(authorQueryDataLoaded.get(index)) != -1) && myInstance == instanceId){
																											queryDataLoaded.add(authorQueryDataLoaded.get(index));
																									}
																									}catch(IndexOutOfBoundsException e){
																									}
																								}
																								
																								// When every author slot is null, no author has a
																								// further page to fetch, and the feed is marked
																								// finished.
																								boolean checkForFinalQuery = true;
																								
																								for (int k = 0; k < lastEvaluatedKeysForAuthorTable.size(); k++){
																									if (lastEvaluatedKeysForAuthorTable.get(k) != null){
																										checkForFinalQuery = false;
																									}
																								}
																								
																								if (checkForFinalQuery){
																									noMoreQueries = true;
																								}
		                         	                        
		        							            return 0;
																						}

																		@Override
		       	protected void onProgressUpdate(Map<String, AttributeValue> ...items) {
	       	}

	                           @Override
	                           protected void onPostExecute(Integer result){

	                                      // Runs on the main thread, so the adapter and the header
	                                      // are created here on the first completed load.
	                                      if (adapter==null){
	                                    	  instantiateAdapter();
	                                      }
                                      

	                                      ProgressBar progress = (ProgressBar) findViewById(R.id.loadProgressBar);
	                                      progress.setVisibility(View.GONE);
                                     
	                                      // Also marks the feed finished, but only for a
	                                      // non-empty, current task that is not canceling and has
	                                      // finalQuery set.
	                                      if (!(queryDataLoaded.size()==0) && !(noMoreQueries) && !(canceling) && myInstance == instanceId && finalQuery){
	                                              noMoreQueries = true;
	                                      }
		       
	                                      // The timer starts the next load only once this one is done.
	                                      mayBeTriggered = true;
                              
                              
										}

	}
}
