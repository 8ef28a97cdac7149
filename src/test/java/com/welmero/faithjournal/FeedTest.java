/*
 * Robolectric tests that run the journal app's feed, tag search, entry detail, offline dialogs,
 * screen timers and back stack against the AwsStandIn backend. Each test seeds users, entries and
 * encouragements through Seed, then opens screens with Host.launch or Host.next. It polls with
 * Host.waitFor while the main looper runs and background loads finish. MainActivity filters and
 * HierarchyControl stacks are static and outlive a test, so freshState resets them before every
 * test. The helpers read list items from the adapter (loadedEntries) and cards from the laid-out
 * rows (rowShowing, holder).
 */
package com.welmero.faithjournal;

import static com.welmero.faithjournal.Seed.n;
import static com.welmero.faithjournal.Seed.ss;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.AmazonClientException;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import standin.AwsStandIn;

/** The community feed, its stage-of-life and tag filters, and reading an entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall screen: three feed cards at once
public class FeedTest {

    /**
     * Milliseconds in a minute; seeded timestamps are written as now minus a number of these.
     */
    private static final long MINUTE = 60000L;
    /**
     * JUnit makes a new instance for each test, so every test measures entry ages from its own
     * start, which "10 minutes ago" on the card depends on.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void freshState() throws Exception {
        // Goes first so activities left by the previous test are finished and their timers stopped
        // before the statics below are reset under them.
        Host.start();
        AwsStandIn.reset();
        MainActivity.resetStatics();
        MainActivity.tagForFiltering = "none";
        // stageOfLifeFilter is a private static, so it is reached by reflection and set to the
        // empty string like the other filter state.
        java.lang.reflect.Field stage = MainActivity.class.getDeclaredField("stageOfLifeFilter");
        stage.setAccessible(true);
        stage.set(null, "");
        // The back-stack lists and secondTierParent are static, so without this
        // hierarchyControlBackStackDestinations would start from whatever earlier tests pushed.
        HierarchyControl.activeBackStack.clear();
        HierarchyControl.detailViewTimeStamps.clear();
        HierarchyControl.genericUsers.clear();
        HierarchyControl.secondTierParent = "";
    }

    @Test
    public void feedShowsNewestEntriesWithAuthorCountsTagsPictureAndPages() throws Exception {
        // The followers set holds "none" plus one address, and the card is expected to read "1
        // FOLLOWERS".
        Seed.user("anna@example.com", "Anna Lee", "TEEN", "secret1", new String[] {"none", "ben@example.com"}, new String[] {"none"});
        // Twelve entries, three hours apart, so they lie on today and yesterday (and the day before).
        for (int i = 12; i >= 1; i--) {
            // i runs from 12 down to 1, so "Entry 1" is 180 minutes old and "Entry 12" is 36 hours
            // old, and the feed has to walk back over several days to reach it.
            Seed.entry("anna@example.com", "TEEN", now - i * 180 * MINUTE, "Entry " + i, "hope");
        }
        long newest = now - 10 * MINUTE;
        Map<String, AttributeValue> entry = Seed.entry("anna@example.com", "TEEN", newest, "Newest words", "grace");
        entry.put("numberOfEncouragements", n(2));
        // "none" plus three addresses; the card is expected to show 3 prayers beside the 2
        // encouragements set above.
        entry.put("prayers", ss("none", "ben@example.com", "cara@example.com", "dan@example.com"));
        // The entry points at "journalpictures/<ts>.bmp", and putPicture stores the image under
        // key "<ts>.bmp" in bucket "faithapps/journalpictures".
        entry.put("filePath", Seed.s("journalpictures/" + newest + ".bmp"));
        Seed.put("JournalEntries", entry);
        // The odd 7x5 size lets the test tell the downloaded bitmap from any other drawable the
        // view may show.
        putPicture(newest + ".bmp", 7, 5);

        MainActivity feed = openFeed("vic@example.com");
        ListView list = feed.findViewById(R.id.listViewList);

        assertTrue(Host.waitFor(() -> rowShowing(list, "Newest words") != null, 20000));
        List<String> first = Host.texts(rowShowing(list, "Newest words"));
        assertTrue(first.toString(), first.containsAll(List.of("Anna Lee", "1 FOLLOWERS", "2", "3", "#grace", "10 minutes ago")));
        // The first page holds ten entries, the newest plus Entry 1 to 9, and the remaining three
        // come only after scrolling.
        assertEquals(List.of("Newest words", "Entry 1", "Entry 2", "Entry 3", "Entry 4", "Entry 5", "Entry 6", "Entry 7",
                "Entry 8", "Entry 9"), loadedEntries(list));
        RemoteImageView picture = holder(rowShowing(list, "Newest words")).journalImage;
        // Waits until the view's drawable is the 7-pixel-wide bitmap, not just any drawable.
        assertTrue(Host.waitFor(() -> bitmapOf(picture) != null && bitmapOf(picture).getWidth() == 7, 10000));
        assertEquals(5, bitmapOf(picture).getHeight());

        // Selecting the last row scrolls to the bottom, which makes the feed load its next page.
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.waitFor(() -> loadedEntries(list).size() > 10, 20000));
        // Scrolls again so the card for Entry 12, the oldest, is laid out and can be read, by
        // which point all 13 entries are loaded.
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.waitFor(() -> rowShowing(list, "Entry 12") != null, 20000));
        assertEquals(13, loadedEntries(list).size());
        assertTrue(Host.texts(rowShowing(list, "Entry 12")).contains("#hope"));
    }

    @Test
    public void feedKeepsADayWhoseQueryFailed() {
        Seed.user("hannah@example.com", "Hannah Elkanah", "MARRIED");
        // Whole days since the epoch; each entry below sits 1 or 2 seconds after the start of its
        // day, so the four fall on three distinct days.
        long today = now / 86400000L;
        Seed.entry("hannah@example.com", "MARRIED", today * 86400000L + 2000, "Today later", "none");
        Seed.entry("hannah@example.com", "MARRIED", today * 86400000L + 1000, "Today earlier", "none");
        Seed.entry("hannah@example.com", "MARRIED", (today - 1) * 86400000L + 1000, "Yesterday", "none");
        Seed.entry("hannah@example.com", "MARRIED", (today - 2) * 86400000L + 1000, "Two days ago", "none");
        Seed.user("vic7@example.com", "Vic Viewer", "SINGLE");
        Seed.signedIn("vic7@example.com");
        // The splash is built before the failing handler is added, and the feed is launched from
        // it only afterwards, so the feed's first day queries all pass through the handler.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        // The first query of yesterday's entries fails, as on a dropped connection.
        boolean[] failed = {false};
        // Matches only a JournalEntries query whose timestampdate key value is yesterday's day
        // number. The one-element array lets the lambda record that it has already thrown, so only
        // the first such query fails and the retry succeeds.
        RequestHandler2 failOnce = beforeQuery(query -> {
            if (!failed[0] && query.getTableName().equals("JournalEntries") && query.getKeyConditions().get("timestampdate")
                    .getAttributeValueList().get(0).getN().equals(Long.toString(today - 1))) {
                failed[0] = true;
                throw new AmazonClientException("connection dropped");
            }
        });
        MainActivity.clientManager.ddb().addRequestHandler(failOnce);
        try {
            MainActivity feed = Host.next(splash);
            // The result is not asserted here, so a timeout shows up in the assertEquals below
            // with the actual list in its message.
            Host.waitFor(() -> loadedEntries(listOf(feed)).size() == 4, 20000);
            assertTrue(failed[0]);
            assertEquals(List.of("Today later", "Today earlier", "Yesterday", "Two days ago"), loadedEntries(listOf(feed)));
        } finally {
            // The DynamoDB client is static and shared by later tests, so the handler is removed
            // even when an assertion fails.
            MainActivity.clientManager.ddb().removeRequestHandler(failOnce);
        }
    }

    @Test
    public void feedFiltersByStageOfLife() {
        Seed.user("tina@example.com", "Tina Teen", "TEEN");
        Seed.user("sam@example.com", "Sam Single", "SINGLE");
        Seed.entry("tina@example.com", "TEEN", now - 2 * MINUTE, "Teen one", "none");
        Seed.entry("sam@example.com", "SINGLE", now - 3 * MINUTE, "Single one", "none");
        Seed.entry("tina@example.com", "TEEN", now - 4 * MINUTE, "Teen two", "none");

        MainActivity feed = openFeed("vic2@example.com");
        assertTrue(Host.waitFor(() -> loadedEntries(listOf(feed)).size() == 3, 20000));

        // Opening the stage selector shows the banner; picking a stage starts a fresh
        // MainActivity, hence Host.next.
        feed.findViewById(R.id.stageOfLifeSelection).performClick();
        assertEquals(View.VISIBLE, feed.findViewById(R.id.banner).getVisibility());
        feed.findViewById(R.id.stageOfLifeTeen).performClick();
        MainActivity teens = Host.next(feed);
        assertTrue(Host.waitFor(() -> rowShowing(listOf(teens), "Teen two") != null, 20000));
        assertEquals(List.of("Teen one", "Teen two"), loadedEntries(listOf(teens)));
        assertTrue(Host.texts(rowShowing(listOf(teens), "Teen one")).contains("Tina Teen"));

        teens.findViewById(R.id.stageOfLifeSelection).performClick();
        teens.findViewById(R.id.stageOfLifeAll).performClick();
        MainActivity all = Host.next(teens);
        assertTrue(Host.waitFor(() -> loadedEntries(listOf(all)).size() == 3, 20000));
        // With the filter cleared, entries of both stages come back interleaved newest first.
        assertEquals(List.of("Teen one", "Single one", "Teen two"), loadedEntries(listOf(all)));
    }

    @Test
    public void feedFiltersByTagTypedPickedOrTappedAndClears() {
        Seed.user("gus@example.com", "Gus Grace", "MARRIED");
        Seed.entry("gus@example.com", "MARRIED", now - 2 * MINUTE, "About grace", "grace");
        Seed.entry("gus@example.com", "MARRIED", now - 3 * MINUTE, "About family", "family");
        Seed.entry("gus@example.com", "MARRIED", now - 4 * MINUTE, "More grace", "grace");
        MainActivity feed = openFeed("vic3@example.com");
        assertTrue(Host.waitFor(() -> loadedEntries(listOf(feed)).size() == 3, 20000));

        // Typed, sent by the search icon.
        SearchByTag search = openSearch(feed);
        ((EditText) search.findViewById(R.id.tagAutoComplete)).setText("grace");
        // The search icon submits the typed tag and starts a new, filtered MainActivity.
        search.findViewById(R.id.tagIcon).performClick();
        MainActivity graceFeed = Host.next(search);
        assertTagFeed(graceFeed, "#grace", "About grace", "More grace");

        // The exit icon clears the tag filter and again starts a new feed, whose tag banner must
        // be gone.
        graceFeed.findViewById(R.id.tagExitIcon).performClick();
        MainActivity cleared = Host.next(graceFeed);
        assertEquals(View.GONE, cleared.findViewById(R.id.tagDisplay).getVisibility());
        assertTrue(Host.waitFor(() -> rowShowing(listOf(cleared), "About family") != null, 20000));
        assertEquals(3, loadedEntries(listOf(cleared)).size());

        // Tapped on a card: the feed changes on the next timer tick.
        holder(rowShowing(listOf(cleared), "About family")).tag1.performClick();
        // The tap only records the tag, so the test waits for the started activity rather than
        // taking it at once.
        assertTrue(Host.waitFor(() -> shadowOf(cleared).peekNextStartedActivity() != null, 10000));
        MainActivity familyFeed = Host.next(cleared);
        assertTagFeed(familyFeed, "#family", "About family");

        // Picked from the list of tags.
        SearchByTag pick = openSearch(familyFeed);
        // Picks the tag from the list of rows that SearchByTag shows, rather than typing it.
        tagRow(pick, "grace").performClick();
        assertTagFeed(Host.next(pick), "#grace", "About grace", "More grace");
    }

    @Test
    public void detailViewShowsEntryWithEncouragementsAndGoesBack() {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        Seed.user("naomi@example.com", "Naomi Bethlehem", "EMPTY NESTER");
        Seed.user("boaz@example.com", "Boaz Field", "MARRIED");
        long ts = now - 5 * MINUTE;
        Map<String, AttributeValue> entry = Seed.entry("ruth@example.com", "MARRIED", ts, "Walking by faith today", "faith");
        entry.put("numberOfEncouragements", n(2));
        Seed.put("JournalEntries", entry);
        // Encouragements are keyed by the entry's timestamp; Boaz's is a minute newer than
        // Naomi's, and the check below expects it to be listed first.
        encouragement(ts, now - 2 * MINUTE, "naomi@example.com", "Naomi Bethlehem", "Where you go I will go");
        encouragement(ts, now - 1 * MINUTE, "boaz@example.com", "Boaz Field", "May you be richly rewarded");

        MainActivity feed = openFeed("vic4@example.com");
        assertTrue(Host.waitFor(() -> rowShowing(listOf(feed), "Walking by faith today") != null, 20000));
        holder(rowShowing(listOf(feed), "Walking by faith today")).journalLayout.performClick();
        assertTrue(Host.waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null, 10000));
        DetailView detail = Host.next(feed);

        ListView encouragements = detail.findViewById(R.id.listViewList);
        assertTrue(Host.waitFor(() -> Host.texts(encouragements).contains("Where you go I will go"), 10000));
        List<String> texts = Host.texts(encouragements);
        // The detail list shows the entry text as two text views, the author name in capitals, and
        // each encourager's first name in capitals.
        assertTrue(texts.toString(), texts.containsAll(List.of("Walking by faith", "today", "RUTH MOAB", "2 ENCOURAGEMENTS:",
                "BOAZ", "May you be richly rewarded", "NAOMI", "Where you go I will go")));
        assertTrue(texts.indexOf("May you be richly rewarded") < texts.indexOf("Where you go I will go"));

        // With an empty back stack, the back arrow returns to MainActivity.
        detail.findViewById(R.id.backArrow).performClick();
        assertEquals(MainActivity.class, Host.next(detail).getClass());
    }

    @Test
    @Config(qualifiers = "h640dp") // a phone's height: the first page does not fit on screen
    public void detailViewLoadsEachPageOfEncouragementsOnce() {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        Seed.user("naomi@example.com", "Naomi Bethlehem", "EMPTY NESTER");
        // Twenty-five encouragements one second apart; the loop runs from 25 down, so words holds
        // the expected newest-first order, "Word 25" to "Word 1".
        long ts = now - 60 * MINUTE;
        Map<String, AttributeValue> entry = Seed.entry("ruth@example.com", "MARRIED", ts, "So many kind words", "faith");
        entry.put("numberOfEncouragements", n(25));
        Seed.put("JournalEntries", entry);
        List<String> words = new ArrayList<>();
        for (int i = 25; i >= 1; i--) {
            encouragement(ts, ts + i * 1000, "naomi@example.com", "Naomi Bethlehem", "Word " + i);
            words.add("Word " + i);
        }
        MainActivity feed = openFeed("vic6@example.com");
        assertTrue(Host.waitFor(() -> rowShowing(listOf(feed), "So many kind words") != null, 20000));

        // Each page of encouragements takes longer than a timer tick to come, as on a slow network.
        RequestHandler2 slow = beforeQuery(query -> {
            // The handler runs on the thread that sends the query, so this sleep delays each page
            // past a timer tick without holding the main looper.
            if (query.getTableName().equals("Encouragements")) sleep(1500);
        });
        MainActivity.clientManager.ddb().addRequestHandler(slow);
        try {
            holder(rowShowing(listOf(feed), "So many kind words")).journalLayout.performClick();
            assertTrue(Host.waitFor(() -> shadowOf(feed).peekNextStartedActivity() != null, 10000));
            DetailView detail = Host.next(feed);
            ListView list = listOf(detail);
            // The reader stays at the bottom of the list while the pages come.
            Host.waitFor(() -> {
                list.setSelection(list.getCount() - 1);
                return loadedEntries(list).size() >= 25;
            }, 20000);
            // Two more seconds give any page that was asked for twice time to arrive, so an exact
            // match with words proves each page came only once.
            Host.run(2000);
            assertEquals(words, loadedEntries(list));
        } finally {
            MainActivity.clientManager.ddb().removeRequestHandler(slow);
        }
    }

    @Test
    public void offlineScreensShowOneNoInternetDialogEach() {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        long ts = now - 5 * MINUTE;
        Seed.entry("ruth@example.com", "MARRIED", ts, "Gleaning in the fields", "faith");
        MainActivity feed = openFeed("vic5@example.com");
        assertTrue(Host.waitFor(() -> rowShowing(listOf(feed), "Gleaning in the fields") != null, 20000));
        // These screens take their input from statics, so each static is set before its screen is
        // built.
        SearchByTag.whichViewCalled = "MainActivity";
        SearchByTag search = Robolectric.buildActivity(SearchByTag.class).setup().get();
        DetailView.timestamptime = ts;
        DetailView detail = Robolectric.buildActivity(DetailView.class).setup().get();
        AddEncouragement.journalTimeStampTime = ts;
        AddEncouragement add = Robolectric.buildActivity(AddEncouragement.class).setup().get();

        // With no active network the device is offline; 2.5 seconds lets each screen's timer tick
        // at least once and see it.
        shadowOf(feed.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.run(2500);

        List<String> dialogs = new ArrayList<>();
        for (Activity screen : List.of(feed, search, detail, add)) {
            // Counts only the no-internet dialogs tied to this screen through dialogActivity, so
            // exactly one each means later ticks do not open more.
            dialogs.add(screen.getClass().getSimpleName() + " " + ShadowDialog.getShownDialogs().stream().filter(dialog ->
                    dialog instanceof CustomDialogNoInternetClass && ((CustomDialogNoInternetClass) dialog).dialogActivity == screen).count());
        }
        assertEquals(List.of("MainActivity 1", "SearchByTag 1", "DetailView 1", "AddEncouragement 1"), dialogs);
    }

    @Test
    public void screensDestroyedWithoutFinishStopTheirTimers() throws Exception {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        long ts = now - 5 * MINUTE;
        Seed.entry("ruth@example.com", "MARRIED", ts, "Where you die I will die", "faith");
        Seed.user("vic8@example.com", "Vic Viewer", "SINGLE");
        Seed.signedIn("vic8@example.com");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Built through a controller rather than Host.next, so the test can drive pause, stop and
        // destroy itself.
        ActivityController<MainActivity> feed = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        // nextScrollTimer being set shows the feed's timer has started.
        assertTrue(Host.waitFor(() -> feed.get().nextScrollTimer != null, 20000));
        SearchByTag.whichViewCalled = "MainActivity";
        DetailView.timestamptime = ts;
        AddEncouragement.journalTimeStampTime = ts;
        List<ActivityController<? extends Activity>> screens = List.of(feed, Robolectric.buildActivity(SearchByTag.class).setup(),
                Robolectric.buildActivity(DetailView.class).setup(), Robolectric.buildActivity(AddEncouragement.class).setup());
        // Lets every screen's timer tick at least once before they are torn down.
        Host.run(600);

        // As on a screen rotation: destroyed, never finished.
        List<Object> timers = new ArrayList<>();
        for (ActivityController<? extends Activity> screen : screens) {
            // Pauses, stops and destroys without finish(), then records the timer task object each
            // screen holds at that moment.
            screen.pause().stop().destroy();
            timers.add(timerOf(screen.get()));
        }
        Host.run(1500);
        List<String> stillPolling = new ArrayList<>();
        for (int i = 0; i < screens.size(); i++) {
            // A screen that still polls replaces its nextScrollTimer with a new task, so an
            // identity change marks it as still polling.
            if (timers.get(i) != timerOf(screens.get(i).get())) stillPolling.add(screens.get(i).get().getClass().getSimpleName());
        }
        assertEquals(List.of(), stillPolling);
    }

    @Test
    public void searchByTagFoldsTypedCaseAndAsksForAnEmptyTag() {
        SearchByTag.whichViewCalled = "MainActivity";
        SearchByTag search = Robolectric.buildActivity(SearchByTag.class).setup().get();
        EditText typed = search.findViewById(R.id.tagAutoComplete);

        typed.setText("");
        search.findViewById(R.id.tagIcon).performClick();
        // An empty tag starts nothing and shows a dialog instead.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("Please enter a tag to search by tag or press the back button to cancel the search.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());

        typed.setText("PaReNtInG");
        // The keyboard's search action submits too, and the tag is stored lowercased in
        // MainActivity.tagForFiltering.
        typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("parenting", MainActivity.tagForFiltering);
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hierarchyControlBackStackDestinations() {
        // Empty stack: back goes to the feed.
        assertEquals("MainActivity", HierarchyControl.getDestinationFromBackStack());
        // "none" is returned when the stack has no parent.
        assertEquals("none", HierarchyControl.getParentFromBackStack());

        // A new root screen clears the stack; "unknown" keeps the stack and the root.
        HierarchyControl.addToBackStack("MyFollowers", "MyCommunity");
        // A root screen replaces everything, so only MainActivity is left.
        HierarchyControl.addToBackStack("MainActivity", "MainActivity");
        assertEquals(List.of("MainActivity"), HierarchyControl.activeBackStack);
        HierarchyControl.addToBackStack("DetailView", "unknown");
        HierarchyControl.addDetailViewTimeStamp(111L);
        HierarchyControl.addToBackStack("GenericUser", "unknown");
        HierarchyControl.addGenericUserEmail("anna@example.com");
        // The "unknown" pushes keep MainActivity as the second-tier parent.
        assertEquals("MainActivity", HierarchyControl.getCurrentSecondTierParent());

        // Only a matching top is removed.
        HierarchyControl.checkAndRemoveFromBackStack("DetailView");
        // The top is GenericUser, not DetailView, so nothing was removed.
        assertEquals("GenericUser", HierarchyControl.getParentFromBackStack());

        // Feed -> entry 111 -> Anna -> another entry: its back goes to Anna, hers to entry 111.
        assertEquals("GenericUser", HierarchyControl.getDestinationFromBackStack("DetailView"));
        // Going back to GenericUser also restores the user whose page it was from genericUsers.
        assertEquals("anna@example.com", GenericUser.selectedUser);
        assertEquals("DetailView", HierarchyControl.getDestinationFromBackStack());
        // The next back reaches the entry and restores its timestamp into
        // DetailView.timestamptime.
        assertEquals(111L, DetailView.timestamptime);

        // Entry 111 left forward (kept itself on top) and came back: its back drops itself and its
        // timestamp and goes to the feed.
        HierarchyControl.addToBackStack("DetailView", "unknown");
        HierarchyControl.addDetailViewTimeStamp(111L);
        assertEquals("MainActivity", HierarchyControl.getDestinationFromBackStack("DetailView"));
        // All three static lists are emptied once the destination is the feed.
        assertTrue(HierarchyControl.activeBackStack.isEmpty());
        assertTrue(HierarchyControl.detailViewTimeStamps.isEmpty());
        assertTrue(HierarchyControl.genericUsers.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    /** A request handler for the app's DynamoDB client that runs action before each Query is sent. */
    private static RequestHandler2 beforeQuery(Consumer<QueryRequest> action) {
        return new RequestHandler2() {
            public void beforeRequest(Request<?> request) {
                if (request.getOriginalRequest() instanceof QueryRequest) action.accept((QueryRequest) request.getOriginalRequest());
            }
            public void afterResponse(Request<?> request, Response<?> response) {}
            public void afterError(Request<?> request, Response<?> response, Exception e) {}
        };
    }

    private static void sleep(long millis) {
        // Restores the interrupt flag instead of swallowing it.
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** The screen's current timer task. */
    private static Object timerOf(Activity screen) throws Exception {
        // getDeclaredField searches only the runtime class itself, so each screen class must
        // declare nextScrollTimer; otherwise NoSuchFieldException is thrown.
        java.lang.reflect.Field timer = screen.getClass().getDeclaredField("nextScrollTimer");
        timer.setAccessible(true);
        return timer.get(screen);
    }

    private MainActivity openFeed(String viewer) {
        // Seeds the viewer as a SINGLE user and marks them signed in, so the splash opens the feed
        // directly.
        Seed.user(viewer, "Vic Viewer", "SINGLE");
        Seed.signedIn(viewer);
        return Host.launch();
    }

    private SearchByTag openSearch(MainActivity feed) {
        // The tag selector starts SearchByTag, which Host.next then builds.
        feed.findViewById(R.id.tagFilterSelection).performClick();
        return Host.next(feed);
    }

    private void assertTagFeed(MainActivity feed, String shown, String... entries) {
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tagDisplay).getVisibility());
        assertEquals(shown, ((TextView) feed.findViewById(R.id.tagName)).getText().toString());
        // Waits until the last expected entry's card is laid out, then compares the whole loaded
        // list, so any extra entry fails.
        assertTrue(Host.waitFor(() -> rowShowing(listOf(feed), entries[entries.length - 1]) != null, 20000));
        assertEquals(List.of(entries), loadedEntries(listOf(feed)));
    }

    private static ListView listOf(Activity activity) {
        return activity.findViewById(R.id.listViewList);
    }

    /** The texts of the entries the feed holds, in list order. */
    private static List<String> loadedEntries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Map) entries.add(((AttributeValue) ((Map<?, ?>) item).get("entry")).getS());
        }
        return entries;
    }

    /** The card on screen that shows the given text, or null. */
    private static View rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    private static ListViewArrayAdapter.ViewHolder holder(View row) {
        // ListViewArrayAdapter stores its ViewHolder as the row's tag, which exposes the card's
        // clickable parts.
        return (ListViewArrayAdapter.ViewHolder) row.getTag();
    }

    private static View tagRow(SearchByTag search, String tag) {
        LinearLayout rows = search.findViewById(R.id.journalListLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.texts(rows.getChildAt(i)).contains(tag)) return rows.getChildAt(i);
        }
        // A missing tag fails the test here instead of giving null to performClick.
        throw new AssertionError("no row for " + tag);
    }

    private static Bitmap bitmapOf(RemoteImageView view) {
        Drawable drawable = view.getDrawable();
        // Null until the view holds a BitmapDrawable.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void putPicture(String key, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Writes a blank RGB image of the given size as PNG bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        ObjectMetadata metadata = new ObjectMetadata();
        // The SDK otherwise buffers the whole stream to learn its length.
        metadata.setContentLength(png.size());
        new AmazonS3Client(new BasicAWSCredentials("test", "test"))
                .putObject("faithapps/journalpictures", key, new ByteArrayInputStream(png.toByteArray()), metadata);
    }

    private static void encouragement(long journal, long time, String author, String authorName, String text) {
        // Each item is keyed by the journal entry's timestamp and its own encouragement timestamp.
        Seed.put("Encouragements", Seed.item("journaltimestamp", n(journal), "encouragementtimestamp", n(time),
                "author", author, "authorName", authorName, "entry", text));
    }
}
