/*
 * Drives the app from the splash screen through the My Journal tab under Robolectric, then checks
 * what the screens show and which rows end up in the AwsStandIn tables and store. Rows are seeded
 * first through Seed, in the shape the app writes them. Each test opens My Journal with
 * openMyJournal and moves between screens with next, which waits for a started activity and then
 * builds it through Host.next. Host.waitFor polls until a condition holds or the time limit runs
 * out, because list rows, saves and uploads happen on later timer ticks. Host.refusing runs one
 * action while a named table operation fails, to test the error paths.
 */
package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.AwsStandIn;

/**
 * My Journal: showing, writing, editing and deleting entries, and keeping an offline draft.
 * The screen is tall enough to show the header and two cards (each card is 490dp high), since the
 * list's timer fills in only the rows below the first visible one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MyJournalTest {

    /**
     * One hour in milliseconds; seeded timestamps are set whole hours back so the cards read "1
     * hours ago", "2 hours ago" and so on.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void server() throws Exception {
        // Host.start runs before anything is seeded, since every Seed.put and every assertion on
        // AwsStandIn goes through what it starts.
        Host.start();
        // The text last published stays in these statics; each test starts as a fresh process would.
        for (String name : new String[] {"journalEntry", "selectedTags"}) {
            // The fields are private statics, so reflection is the only way in; setting them to ""
            // keeps a draft typed in one test from showing up in the next test's add screen.
            Field field = AddNewJournalEntry.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, "");
        }
    }

    @Test
    public void myJournalShowsHeaderAndOwnEntriesAndOpensOne() {
        String me = "hannah14@example.com";
        long now = System.currentTimeMillis();
        Seed.user("peninnah14@example.com", "Peninnah Ramah", "MARRIED");
        Seed.entry("peninnah14@example.com", "MARRIED", now - HOUR / 2, "Not mine to show here", "none");
        Seed.entry(me, "MARRIED", now - 2 * HOUR, "Prayed at Shiloh for a son", "grace");
        Seed.entry(me, "MARRIED", now - HOUR, "Samuel was born today", "family", "grateful");

        MyJournal journal = openMyJournal(me, "Hannah Elkanah");
        assertTrue(Host.waitFor(() -> card(journal, "Samuel was born today") != null
                && card(journal, "Prayed at Shiloh for a son") != null, 15000));
        // Child 0 of the list is the header, so the author name, follower count and biography are
        // read from it rather than from the activity's root.
        View header = listView(journal).getChildAt(0);
        assertEquals("Hannah Elkanah", text(header, R.id.authorName));
        assertEquals("0 FOLLOWERS", text(header, R.id.authorFollowers));
        assertEquals("Hannah Elkanah's story", text(header, R.id.authorBiography));
        // Three rows without footers means the header plus the two own entries; the other user's
        // entry, though it is in the tables, is not counted.
        assertEquals(3, listView(journal).getCount() - listView(journal).getFooterViewsCount());
        List<String> texts = Host.texts(listView(journal));
        assertTrue(texts.containsAll(Arrays.asList("#family", "#grateful", "#grace", "1 hours ago", "2 hours ago")));

        // Tapping a card opens DetailView, which keeps the chosen entry's time in the static
        // timestamptime; the detail text then arrives on a later tick.
        card(journal, "Prayed at Shiloh for a son").journalLayout.performClick();
        Activity detail = next(journal);
        assertEquals(DetailView.class, detail.getClass());
        assertEquals(now - 2 * HOUR, DetailView.timestamptime);
        assertTrue(Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("for a son"), 10000));
    }

    @Test
    public void myJournalSkipsARowWithoutAnAuthor() {
        String me = "elkanah14@example.com";
        long now = System.currentTimeMillis();
        Seed.entry(me, "MARRIED", now - 3 * HOUR, "Went up yearly to worship", "worship");
        Seed.entry(me, "MARRIED", now - 2 * HOUR, "Am I not more to you than ten sons", "family");
        // Built with Seed.put rather than Seed.entry, so the row exists only in this one table and
        // has no author.
        Seed.put("FindJournalEntryByUser", Seed.item("username", me, "timestamptime", Seed.n(now - HOUR),
                "tagIDs", Seed.ss("none"), "entry", "A row with no author"));

        MyJournal journal = openMyJournal(me, "Elkanah Zuph");
        assertTrue(Host.waitFor(() -> card(journal, "Am I not more to you than ten sons") != null
                && card(journal, "Went up yearly to worship") != null, 15000));
        assertNull(card(journal, "A row with no author"));
    }

    @Test
    public void writeNewEntryWithTagsAndPhotoPublishesItEverywhere() throws Exception {
        String me = "deborah15@example.com";
        AddNewJournalEntry add = openAddNewEntry(openMyJournal(me, "Deborah Lappidoth"));
        Host.type(add, R.id.journalEntry, "Sat under the palm tree and judged Israel");
        Host.type(add, R.id.tags, "grace, family");
        add.findViewById(R.id.uploadImage).performClick();
        // The upload button must start a GET_CONTENT picker for result with request code 1; the
        // result is then fed back as a file Uri.
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(1, picker.requestCode);
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg())));
        add.findViewById(R.id.publish).performClick();

        assertEquals(MyJournal.class, next(add).getClass());
        // After publishing, the add screen both starts MyJournal and finishes itself.
        assertTrue(add.isFinishing());
        assertTrue(Host.waitFor(() -> AwsStandIn.items("FindJournalEntryByUser", me).size() == 1, 10000));
        String time = (String) AwsStandIn.items("FindJournalEntryByUser", me).get(0).get("timestamptime");
        // The JournalEntries key is the day number, the time divided by a day in milliseconds; a
        // time of 172800000 gives day "2".
        String day = "" + Long.parseLong(time) / 86400000L;
        Map<String, Object> entry = AwsStandIn.item("JournalEntries", day, time);
        assertEquals("Sat under the palm tree and judged Israel", entry.get("entry"));
        assertEquals(Arrays.asList("grace", "family"), entry.get("tagIDs"));
        assertEquals(me, entry.get("author"));
        assertEquals("MARRIED", entry.get("stageOfLife"));
        assertTrue(((String) entry.get("filePath")).endsWith("photo2.jpg"));
        for (String tag : new String[] {"grace", "family"}) {
            assertEquals(me, AwsStandIn.item("FindJournalEntryByTag", tag, time).get("author"));
            // The stage table's key joins stage and tag, so for "grace" the row sits under
            // "MARRIEDgrace".
            assertEquals(tag, AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED" + tag, time).get("tag"));
        }
        // The plain-stage row and the timestamps row are written later than the rest, so they are
        // waited for rather than read at once.
        assertTrue(Host.waitFor(() -> AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED", time) != null
                && AwsStandIn.item("FindJournalTimestampsByUser", me, null) != null, 10000));
        assertEquals(Arrays.asList(time), AwsStandIn.item("FindJournalTimestampsByUser", me, null).get("timestamps"));
        // The picture is uploaded under the entry's time with a ".bmp" name, and only after
        // publishing has returned, hence the wait.
        assertTrue(Host.waitFor(() -> AwsStandIn.object("faithapps/journalpictures/" + time + ".bmp") != null, 10000));
        assertTrue(AwsStandIn.object("faithapps/journalpictures/" + time + ".bmp").length > 0);
    }

    @Test
    public void writeNewEntryCountsKnownTagsAndTakesAPictureWithoutAFile() throws Exception {
        String me = "jael15@example.com";
        Seed.put("Tags", Seed.item("tagName", "valour", "filePath", "valour.png", "popularity", Seed.n(4)));
        AddNewJournalEntry add = openAddNewEntry(openMyJournal(me, "Jael Heber"));
        Host.type(add, R.id.journalEntry, "A tent peg and a hammer");
        Host.type(add, R.id.tags, "valour, kenite");
        // The picture comes as content with no file behind it; the stored filePath must still end
        // in "photo2.jpg", as with a real file.
        pickContent(add);
        add.findViewById(R.id.publish).performClick();

        assertEquals(MyJournal.class, next(add).getClass());
        assertTrue(Host.waitFor(() -> AwsStandIn.items("FindJournalEntryByUser", me).size() == 1, 10000));
        assertTrue(((String) AwsStandIn.items("FindJournalEntryByUser", me).get(0).get("filePath")).endsWith("photo2.jpg"));
        assertEquals("5", AwsStandIn.item("Tags", "valour", null).get("popularity"));
        assertEquals("valour.png", AwsStandIn.item("Tags", "valour", null).get("filePath"));
        assertEquals("1", AwsStandIn.item("Tags", "kenite", null).get("popularity"));
        assertEquals("default", AwsStandIn.item("Tags", "kenite", null).get("filePath"));
    }

    @Test
    public void writeNewEntryThatFailsToPublishKeepsTheText() {
        String me = "hagar15@example.com";
        AddNewJournalEntry add = openAddNewEntry(openMyJournal(me, "Hagar Egypt"));
        Host.type(add, R.id.journalEntry, "You are the God who sees me");
        Host.type(add, R.id.tags, "seen");
        // The publish click runs while PutItem fails, so nothing can be written.
        Host.refusing("PutItem", () -> add.findViewById(R.id.publish).performClick());

        // The typed text stays in the field, an error dialog is showing, no screen was started and
        // no row was written.
        assertEquals("You are the God who sees me", text(add.getWindow().getDecorView(), R.id.journalEntry));
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogClass && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertTrue(AwsStandIn.items("FindJournalEntryByUser", me).isEmpty());
    }

    @Test
    public void writeNewEntryDraftIsAutosavedRestoredAndDiscarded() throws Exception {
        String text = "Sing to the Lord, for he has triumphed gloriously";
        AddNewJournalEntry add = openAddNewEntry(openMyJournal("miriam15@example.com", "Miriam Amram"));
        Host.type(add, R.id.journalEntry, text);
        Host.type(add, R.id.tags, "grateful");
        // Autosave runs on the screen's timer; the visible message shows that a save has happened.
        assertTrue(Host.waitFor(() -> add.findViewById(R.id.autoSaveMessage).getVisibility() == View.VISIBLE, 5000));
        // The draft file joins labelled fields with no separators; with no picture chosen, the
        // path is "defaultToTag".
        assertEquals("Entry:" + text + "Tags:gratefulFilePath:defaultToTag", draft(add));

        add.findViewById(R.id.backArrow).performClick();
        // Back returns to My Journal, and opening a new entry again reads the draft file back into
        // both fields.
        AddNewJournalEntry reopened = openAddNewEntry(next(add));
        assertEquals(text, text(reopened.getWindow().getDecorView(), R.id.journalEntry));
        assertEquals("grateful", text(reopened.getWindow().getDecorView(), R.id.tags));
        // the restored text is saved once more on the next tick; let that pass before discarding
        assertTrue(Host.waitFor(() -> reopened.findViewById(R.id.autoSaveMessage).getVisibility() == View.VISIBLE, 5000));

        reopened.findViewById(R.id.deleteDraft).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog reuses the layout whose text view is
        // forgotPasswordItSeemsYouTookText, so the question is read from that id.
        assertEquals("Are you sure you want to delete?", text(confirm.getWindow().getDecorView(), R.id.forgotPasswordItSeemsYouTookText));
        confirm.findViewById(2).performClick(); // DELETE
        assertEquals("", text(reopened.getWindow().getDecorView(), R.id.journalEntry));
        // Time runs on so the emptied fields are autosaved; the file then keeps the labels with
        // empty values.
        Host.run(1500);
        assertEquals("Entry:Tags:FilePath:", draft(reopened));
    }

    @Test
    public void timersStopWhenTheScreensAreDestroyedWithoutFinishing() {
        MyJournal journal = openMyJournal("lydia15@example.com", "Lydia Thyatira");
        // Built by hand rather than through next, so the test controls the pause, stop and destroy
        // calls.
        ActivityController<AddNewJournalEntry> add = Robolectric.buildActivity(AddNewJournalEntry.class,
                new Intent(journal, AddNewJournalEntry.class).putExtra("parent", "MyJournal")).setup();
        ActivityController<EditJournalEntry> edit = Robolectric.buildActivity(EditJournalEntry.class,
                new Intent(journal, EditJournalEntry.class).putExtra("parent", "MyJournal")).setup();
        ActivityController<MyJournal> list = Robolectric.buildActivity(MyJournal.class,
                new Intent(journal, MyJournal.class).putExtra("parent", "MyJournal")).setup();
        Host.run(1000);
        add.pause().stop().destroy();
        edit.pause().stop().destroy();
        list.pause().stop().destroy();
        // The timers are captured right after destroy; if a tick had made a new timer, the
        // identity checks below would fail.
        Object[] timers = {add.get().nextScrollTimer, edit.get().nextScrollTimer, list.get().nextScrollTimer};

        Host.run(1500);
        assertTrue(add.get().nextScrollTimer == timers[0] && add.get().nextScrollTimer.activityEnding);
        assertTrue(edit.get().nextScrollTimer == timers[1] && edit.get().nextScrollTimer.activityEnding);
        assertTrue(list.get().nextScrollTimer == timers[2] && list.get().nextScrollTimer.activityEnding);
    }

    @Test
    public void editEntryUpdatesItsRowsAndDeleteRemovesThem() {
        String me = "ruth16@example.com";
        long time = System.currentTimeMillis() - HOUR;
        String t = "" + time;
        String day = "" + time / 86400000L;
        Seed.entry(me, "MARRIED", time, "Gleaning in the field of Boaz", "harvest", "family");
        // The timestamps set holds this entry's time; once the entry is deleted the attribute is
        // gone entirely, as DynamoDB does not keep empty sets.
        Seed.put("FindJournalTimestampsByUser", Seed.item("username", me, "timestamps", new AttributeValue().withNS(t)));
        MyJournal journal = openMyJournal(me, "Ruth Moab");
        assertTrue(Host.waitFor(() -> card(journal, "Gleaning in the field of Boaz") != null, 15000));
        card(journal, "Gleaning in the field of Boaz").editLayout.performClick();
        EditJournalEntry edit = next(journal);
        View screen = edit.getWindow().getDecorView();
        assertEquals("Gleaning in the field of Boaz", text(screen, R.id.journalEntry));
        // The edit screen shows the stored tags joined by spaces, and its publish button reads
        // "UPDATE".
        assertEquals("harvest family", text(screen, R.id.tags));
        assertEquals("UPDATE", text(screen, R.id.publish));

        Host.type(edit, R.id.journalEntry, "Where you go I will go");
        Host.type(edit, R.id.tags, "grace, family");
        edit.findViewById(R.id.publish).performClick();
        MyJournal updated = next(edit);
        assertEquals("Where you go I will go", AwsStandIn.item("JournalEntries", day, t).get("entry"));
        assertEquals(Arrays.asList("grace", "family"), AwsStandIn.item("JournalEntries", day, t).get("tagIDs"));
        assertTrue(Host.waitFor(() -> "Where you go I will go".equals(AwsStandIn.item("FindJournalEntryByUser", me, t).get("entry"))
                && AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED", t) != null, 10000));
        assertEquals("Where you go I will go", AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED", t).get("entry"));
        // "harvest" was dropped from the tags, so its rows are removed; "family" stays and its
        // rows carry the new text.
        assertNull(AwsStandIn.item("FindJournalEntryByTag", "harvest", t));
        assertNull(AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIEDharvest", t));
        assertEquals("Where you go I will go", AwsStandIn.item("FindJournalEntryByTag", "grace", t).get("entry"));
        assertEquals("Where you go I will go", AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIEDfamily", t).get("entry"));
        assertTrue(Host.waitFor(() -> card(updated, "Where you go I will go") != null, 15000));

        card(updated, "Where you go I will go").editLayout.performClick();
        EditJournalEntry again = next(updated);
        again.findViewById(R.id.deleteDraft).performClick();
        ShadowDialog.getLatestDialog().findViewById(2).performClick(); // DELETE
        // Deleting from the edit screen starts My Journal; the table rows are then removed on
        // later ticks.
        assertEquals(MyJournal.class, next(again).getClass());
        assertTrue(Host.waitFor(() -> AwsStandIn.item("JournalEntries", day, t) == null
                && AwsStandIn.item("FindJournalEntryByUser", me, t) == null
                && AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED", t) == null
                && !AwsStandIn.item("FindJournalTimestampsByUser", me, null).containsKey("timestamps"), 10000));
        for (String tag : new String[] {"grace", "family"}) {
            assertNull(AwsStandIn.item("FindJournalEntryByTag", tag, t));
            assertNull(AwsStandIn.item("FindJournalEntryByStageOfLife", "MARRIED" + tag, t));
        }
    }

    @Test
    public void editEntryMovesTagCountsAndTakesAPictureWithoutAFile() throws Exception {
        String me = "david16@example.com";
        long time = System.currentTimeMillis() - HOUR;
        String t = "" + time;
        Seed.entry(me, "MARRIED", time, "Five smooth stones", "sling", "stones");
        Seed.put("Tags", Seed.item("tagName", "sling", "filePath", "sling.png", "popularity", Seed.n(3)));
        Seed.put("Tags", Seed.item("tagName", "stones", "filePath", "stones.png", "popularity", Seed.n(7)));
        MyJournal journal = openMyJournal(me, "David Jesse");
        assertTrue(Host.waitFor(() -> card(journal, "Five smooth stones") != null, 15000));
        card(journal, "Five smooth stones").editLayout.performClick();
        EditJournalEntry edit = next(journal);
        Host.type(edit, R.id.tags, "stones, giant");
        pickContent(edit);
        edit.findViewById(R.id.publish).performClick();

        assertEquals(MyJournal.class, next(edit).getClass());
        // The content picture replaces the default path in JournalEntries, ending in "photo2.jpg".
        assertTrue(((String) AwsStandIn.item("JournalEntries", "" + time / 86400000L, t).get("filePath")).endsWith("photo2.jpg"));
        assertEquals("2", AwsStandIn.item("Tags", "sling", null).get("popularity"));
        assertEquals("sling.png", AwsStandIn.item("Tags", "sling", null).get("filePath"));
        assertEquals("7", AwsStandIn.item("Tags", "stones", null).get("popularity"));
        assertEquals("stones.png", AwsStandIn.item("Tags", "stones", null).get("filePath"));
        assertEquals("1", AwsStandIn.item("Tags", "giant", null).get("popularity"));
    }

    @Test
    public void editEntryThatFailsToUpdateStaysWithTheText() {
        String me = "jonathan16@example.com";
        long time = System.currentTimeMillis() - HOUR;
        Seed.entry(me, "MARRIED", time, "Our souls are knit together", "friends");
        MyJournal journal = openMyJournal(me, "Jonathan Saul");
        assertTrue(Host.waitFor(() -> card(journal, "Our souls are knit together") != null, 15000));
        card(journal, "Our souls are knit together").editLayout.performClick();
        EditJournalEntry edit = next(journal);
        Host.type(edit, R.id.journalEntry, "The arrows are beyond you");
        // The update click runs while UpdateItem fails.
        Host.refusing("UpdateItem", () -> edit.findViewById(R.id.publish).performClick());

        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomDialogClass && ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // The screen stays open with the edited text, and the stored entry still holds the old
        // text.
        assertTrue(!edit.isFinishing());
        assertEquals("The arrows are beyond you", text(edit.getWindow().getDecorView(), R.id.journalEntry));
        assertEquals("Our souls are knit together", AwsStandIn.item("JournalEntries", "" + time / 86400000L, "" + time).get("entry"));
    }

    @Test
    public void editEntryThatFailsToLoadLeaves() {
        String me = "michal16@example.com";
        long time = System.currentTimeMillis() - HOUR;
        Seed.entry(me, "MARRIED", time, "Let down through the window", "escape");
        MyJournal journal = openMyJournal(me, "Michal Saul");
        assertTrue(Host.waitFor(() -> card(journal, "Let down through the window") != null, 15000));
        card(journal, "Let down through the window").editLayout.performClick();
        // The intent is waited for first, so that only the activity's creation runs with GetItem
        // failing, not the list's own loading.
        assertTrue(Host.waitFor(() -> shadowOf(journal).peekNextStartedActivity() != null, 10000));
        EditJournalEntry edit = Host.refusing("GetItem", () -> Host.next(journal));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogClass && dialog.isShowing());
        dialog.findViewById(R.id.dialogOK).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void publishingCleansTheTags() {
        String me = "naomi15@example.com";
        MyJournal journal = openMyJournal(me, "Naomi Mara");
        // Publishing returns the My Journal screen it starts, so the second entry is written from
        // that screen.
        journal = publish(openAddNewEntry(journal), "Call me Mara", "  #Grace,, grace  FAMILY!,#love, ");
        publish(openAddNewEntry(journal), "Back from Moab", "#!? ,");
        assertTrue(Host.waitFor(() -> AwsStandIn.items("FindJournalEntryByUser", me).size() == 2, 10000));
        List<Map<String, Object>> rows = AwsStandIn.items("FindJournalEntryByUser", me);
        // lower case, letters and digits only, commas and spaces separate, no empty or repeated tags
        assertEquals(Arrays.asList("grace", "family", "love"), rows.get(0).get("tagIDs"));
        // nothing left: the single tag "none"
        assertEquals(Arrays.asList("none"), rows.get(1).get("tagIDs"));
    }

    @Test
    public void publishingOfflineKeepsTheDraft() throws Exception {
        String me = "esther21@example.com";
        AddNewJournalEntry add = openAddNewEntry(openMyJournal(me, "Esther Hadassah"));
        Host.type(add, R.id.journalEntry, "For such a time as this");
        Host.type(add, R.id.tags, "courage");
        // A disconnected Wi-Fi network info makes the app see no connection.
        shadowOf(add.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        add.findViewById(R.id.publish).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.dialogMessage).startsWith("A draft has been saved."));
        assertEquals("Entry:For such a time as thisTags:courageFilePath:defaultToTag", draft(add));
        dialog.findViewById(R.id.dialogOK).performClick();
        assertTrue(add.isFinishing());
        assertNull(shadowOf(add).getNextStartedActivity());
        // Running a second more checks that nothing is published afterwards either.
        Host.run(1000);
        assertTrue(AwsStandIn.items("FindJournalEntryByUser", me).isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** SplashScreen with a returning user, then MainActivity's My Journal tab. */
    private static MyJournal openMyJournal(String email, String name) {
        // The user row and the saved email come before launch, so the splash screen sees a
        // signed-in user and reaches MainActivity.
        Seed.user(email, name, "MARRIED");
        Seed.signedIn(email);
        Activity main = Host.launch();
        main.findViewById(R.id.menuMyJournal).performClick();
        MyJournal journal = next(main);
        assertNotNull(journal);
        return journal;
    }

    /** The header's "+ NEW ENTRY" once My Journal has loaded. */
    private static AddNewJournalEntry openAddNewEntry(MyJournal journal) {
        // The list fills in only after loading; its first child is the header, which holds the new
        // entry button.
        assertTrue(Host.waitFor(() -> listView(journal) != null && listView(journal).getChildCount() > 0, 15000));
        listView(journal).getChildAt(0).findViewById(R.id.addJournalEntry).performClick();
        return next(journal);
    }

    private static MyJournal publish(AddNewJournalEntry add, String entry, String tags) {
        // Fills both fields and publishes, returning the My Journal screen the add screen starts.
        Host.type(add, R.id.journalEntry, entry);
        Host.type(add, R.id.tags, tags);
        add.findViewById(R.id.publish).performClick();
        return next(add);
    }

    /** The activity {@code from} started, now or on a later tick of its timer. */
    private static <T extends Activity> T next(Activity from) {
        // peekNextStartedActivity leaves the intent queued, so Host.next can still take it.
        assertTrue(Host.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        return Host.next(from);
    }

    private static ListView listView(Activity journal) {
        return (ListView) journal.findViewById(R.id.listViewList);
    }

    /** The filled-in card showing {@code entry}, or null. */
    private static UserJournalListViewArrayAdapter.ViewHolder card(Activity journal, String entry) {
        ListView list = listView(journal);
        // Only rows now on screen are searched; rows beyond the visible area, or not yet filled
        // in, are not found, so null means "not shown yet".
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // A row counts only if its tag is the adapter's ViewHolder and its text matches
            // exactly; the header's tag is not a ViewHolder.
            if (tag instanceof UserJournalListViewArrayAdapter.ViewHolder
                    && ((UserJournalListViewArrayAdapter.ViewHolder) tag).journalEntry.getText().toString().equals(entry)) {
                return (UserJournalListViewArrayAdapter.ViewHolder) tag;
            }
        }
        return null;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException or NullPointerException if the id is not a TextView in that
        // view tree.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String draft(Activity activity) throws Exception {
        // The draft lives in the app's files directory as "SavedJournal"; it is read back whole as
        // UTF-8.
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "SavedJournal").toPath()), StandardCharsets.UTF_8);
    }

    /** A small real JPEG, as a gallery would hand over. */
    private static File jpeg() throws Exception {
        // A 64 by 48 RGB image with a filled rectangle, written as JPEG to a temporary file
        // removed on exit.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(8, 8, 32, 24);
        File file = File.createTempFile("picked", ".jpg");
        file.deleteOnExit();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** Taps the camera and answers the gallery with a picture given as content, with no file behind it. */
    private static void pickContent(Activity screen) throws Exception {
        // Registering an input stream for the content Uri lets the app read the picture's bytes
        // with no file path to go by.
        Uri picture = Uri.parse("content://media/external/images/media/15");
        byte[] bytes = Files.readAllBytes(jpeg().toPath());
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(bytes));
        screen.findViewById(R.id.uploadImage).performClick();
        // The picker intent the button started is answered with RESULT_OK and the content Uri.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
