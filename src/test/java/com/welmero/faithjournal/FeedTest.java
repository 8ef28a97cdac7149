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
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.AwsStandIn;

/** Jobs 6-9: the community feed, its stage-of-life and tag filters, and reading an entry. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp") // a tall screen: three feed cards at once
public class FeedTest {

    private static final long MINUTE = 60000L;
    private final long now = System.currentTimeMillis();

    @Before
    public void freshState() throws Exception {
        Host.start();
        AwsStandIn.reset();
        MainActivity.resetStatics();
        MainActivity.tagForFiltering = "none";
        java.lang.reflect.Field stage = MainActivity.class.getDeclaredField("stageOfLifeFilter");
        stage.setAccessible(true);
        stage.set(null, "");
        HierarchyControl.activeBackStack.clear();
        HierarchyControl.detailViewTimeStamps.clear();
        HierarchyControl.genericUsers.clear();
        HierarchyControl.secondTierParent = "";
    }

    /** Activities left open would go on polling (and taking the feed's static flags) in the next test. */
    @Test
    public void feedShowsNewestEntriesWithAuthorCountsTagsPictureAndPages() throws Exception {
        Seed.user("anna@example.com", "Anna Lee", "TEEN", "secret1", new String[] {"none", "ben@example.com"}, new String[] {"none"});
        // Twelve entries, three hours apart, so they lie on today and yesterday (and the day before).
        for (int i = 12; i >= 1; i--) {
            Seed.entry("anna@example.com", "TEEN", now - i * 180 * MINUTE, "Entry " + i, "hope");
        }
        long newest = now - 10 * MINUTE;
        Map<String, AttributeValue> entry = Seed.entry("anna@example.com", "TEEN", newest, "Newest words", "grace");
        entry.put("numberOfEncouragements", n(2));
        entry.put("prayers", ss("none", "ben@example.com", "cara@example.com", "dan@example.com"));
        entry.put("filePath", Seed.s("journalpictures/" + newest + ".bmp"));
        Seed.put("JournalEntries", entry);
        putPicture(newest + ".bmp", 7, 5);

        MainActivity feed = openFeed("vic@example.com");
        ListView list = feed.findViewById(R.id.listViewList);

        assertTrue(Host.waitFor(() -> rowShowing(list, "Newest words") != null, 20000));
        List<String> first = Host.texts(rowShowing(list, "Newest words"));
        assertTrue(first.toString(), first.containsAll(List.of("Anna Lee", "1 FOLLOWERS", "2", "3", "#grace", "10 minutes ago")));
        assertEquals(List.of("Newest words", "Entry 1", "Entry 2", "Entry 3", "Entry 4", "Entry 5", "Entry 6", "Entry 7",
                "Entry 8", "Entry 9"), loadedEntries(list));
        RemoteImageView picture = holder(rowShowing(list, "Newest words")).journalImage;
        assertTrue(Host.waitFor(() -> bitmapOf(picture) != null && bitmapOf(picture).getWidth() == 7, 10000));
        assertEquals(5, bitmapOf(picture).getHeight());

        list.setSelection(list.getCount() - 1);
        assertTrue(Host.waitFor(() -> loadedEntries(list).size() > 10, 20000));
        list.setSelection(list.getCount() - 1);
        assertTrue(Host.waitFor(() -> rowShowing(list, "Entry 12") != null, 20000));
        assertEquals(13, loadedEntries(list).size());
        assertTrue(Host.texts(rowShowing(list, "Entry 12")).contains("#hope"));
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
        search.findViewById(R.id.tagIcon).performClick();
        MainActivity graceFeed = Host.next(search);
        assertTagFeed(graceFeed, "#grace", "About grace", "More grace");

        graceFeed.findViewById(R.id.tagExitIcon).performClick();
        MainActivity cleared = Host.next(graceFeed);
        assertEquals(View.GONE, cleared.findViewById(R.id.tagDisplay).getVisibility());
        assertTrue(Host.waitFor(() -> rowShowing(listOf(cleared), "About family") != null, 20000));
        assertEquals(3, loadedEntries(listOf(cleared)).size());

        // Tapped on a card: the feed changes on the next timer tick.
        holder(rowShowing(listOf(cleared), "About family")).tag1.performClick();
        assertTrue(Host.waitFor(() -> shadowOf(cleared).peekNextStartedActivity() != null, 10000));
        MainActivity familyFeed = Host.next(cleared);
        assertTagFeed(familyFeed, "#family", "About family");

        // Picked from the list of tags.
        SearchByTag pick = openSearch(familyFeed);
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
        assertTrue(texts.toString(), texts.containsAll(List.of("Walking by faith", "today", "RUTH MOAB", "2 ENCOURAGEMENTS:",
                "BOAZ", "May you be richly rewarded", "NAOMI", "Where you go I will go")));
        assertTrue(texts.indexOf("May you be richly rewarded") < texts.indexOf("Where you go I will go"));

        detail.findViewById(R.id.backArrow).performClick();
        assertEquals(MainActivity.class, Host.next(detail).getClass());
    }

    @Test
    public void searchByTagFoldsTypedCaseAndAsksForAnEmptyTag() {
        SearchByTag.whichViewCalled = "MainActivity";
        SearchByTag search = Robolectric.buildActivity(SearchByTag.class).setup().get();
        EditText typed = search.findViewById(R.id.tagAutoComplete);

        typed.setText("");
        search.findViewById(R.id.tagIcon).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("Please enter a tag to search by tag or press the back button to cancel the search.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage)).getText().toString());

        typed.setText("PaReNtInG");
        typed.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("parenting", MainActivity.tagForFiltering);
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hierarchyControlBackStackDestinations() {
        // Empty stack: back goes to the feed.
        assertEquals("MainActivity", HierarchyControl.getDestinationFromBackStack());
        assertEquals("none", HierarchyControl.getParentFromBackStack());

        // A new root screen clears the stack; "unknown" keeps the stack and the root.
        HierarchyControl.addToBackStack("MyFollowers", "MyCommunity");
        HierarchyControl.addToBackStack("MainActivity", "MainActivity");
        assertEquals(List.of("MainActivity"), HierarchyControl.activeBackStack);
        HierarchyControl.addToBackStack("DetailView", "unknown");
        HierarchyControl.addDetailViewTimeStamp(111L);
        HierarchyControl.addToBackStack("GenericUser", "unknown");
        HierarchyControl.addGenericUserEmail("anna@example.com");
        assertEquals("MainActivity", HierarchyControl.getCurrentSecondTierParent());

        // Only a matching top is removed.
        HierarchyControl.checkAndRemoveFromBackStack("DetailView");
        assertEquals("GenericUser", HierarchyControl.getParentFromBackStack());

        // Feed -> entry 111 -> Anna -> another entry: its back goes to Anna, hers to entry 111.
        assertEquals("GenericUser", HierarchyControl.getDestinationFromBackStack("DetailView"));
        assertEquals("anna@example.com", GenericUser.selectedUser);
        assertEquals("DetailView", HierarchyControl.getDestinationFromBackStack());
        assertEquals(111L, DetailView.timestamptime);

        // Entry 111 left forward (kept itself on top) and came back: its back drops itself and its
        // timestamp and goes to the feed.
        HierarchyControl.addToBackStack("DetailView", "unknown");
        HierarchyControl.addDetailViewTimeStamp(111L);
        assertEquals("MainActivity", HierarchyControl.getDestinationFromBackStack("DetailView"));
        assertTrue(HierarchyControl.activeBackStack.isEmpty());
        assertTrue(HierarchyControl.detailViewTimeStamps.isEmpty());
        assertTrue(HierarchyControl.genericUsers.isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private MainActivity openFeed(String viewer) {
        Seed.user(viewer, "Vic Viewer", "SINGLE");
        Seed.signedIn(viewer);
        return Host.launch();
    }

    private SearchByTag openSearch(MainActivity feed) {
        feed.findViewById(R.id.tagFilterSelection).performClick();
        return Host.next(feed);
    }

    private void assertTagFeed(MainActivity feed, String shown, String... entries) {
        assertEquals(View.VISIBLE, feed.findViewById(R.id.tagDisplay).getVisibility());
        assertEquals(shown, ((TextView) feed.findViewById(R.id.tagName)).getText().toString());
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
        return (ListViewArrayAdapter.ViewHolder) row.getTag();
    }

    private static View tagRow(SearchByTag search, String tag) {
        LinearLayout rows = search.findViewById(R.id.journalListLinearLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Host.texts(rows.getChildAt(i)).contains(tag)) return rows.getChildAt(i);
        }
        throw new AssertionError("no row for " + tag);
    }

    private static Bitmap bitmapOf(RemoteImageView view) {
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private static void putPicture(String key, int width, int height) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentLength(png.size());
        new AmazonS3Client(new BasicAWSCredentials("test", "test"))
                .putObject("faithapps/journalpictures", key, new ByteArrayInputStream(png.toByteArray()), metadata);
    }

    private static void encouragement(long journal, long time, String author, String authorName, String text) {
        Seed.put("Encouragements", Seed.item("journaltimestamp", n(journal), "encouragementtimestamp", n(time),
                "author", author, "authorName", authorName, "entry", text));
    }
}
