/*
 * Covers what a signed-in reader does with another user's entry: praying, encouraging, following
 * and unfollowing, and opening the author's profile. It also covers the Notifications screen and
 * push registration and receipt. Each test seeds users and entries with Seed, signs a reader in
 * through Host.launch and taps through the screens. It then reads the items AwsStandIn holds in
 * the User, JournalEntries, Encouragements and Notifications tables, and the messages it records
 * as published to SNS endpoints. The app writes through asynchronous calls, so checks poll with
 * Host.waitFor or eventually. AwsStandIn and MainActivity statics are reset first, so items and
 * static state from one test never reach the next.
 */
package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import standin.AwsStandIn;

/**
 * What a signed-in reader does with another user's entry (DetailView, AddEncouragement,
 * GenericUser), the Notifications list, and push registration and receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EntryActionsTest {

    @Before
    public void server() {
        Host.start();
        AwsStandIn.reset();
        MainActivity.resetStatics();
    }

    @Test
    public void prayForAnEntry() {
        // The author gets a push endpoint stored on their user item, so the prayer can be checked
        // as a published message.
        String arn = endpoint("naomi-phone");
        author("naomi@example.com", "Naomi Bethlehem", arn);
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        // One minute in the past. The same value is the entry's timestamp and the key that
        // entryItem reads it back by.
        long ts = System.currentTimeMillis() - 60000;
        Seed.entry("naomi@example.com", "MARRIED", ts, "The Lord gave and the Lord has taken away", "grief");

        DetailView detail = openEntry("ruth@example.com", "The Lord gave and the Lord has taken away");
        waitForView(detail, R.id.prayersLayout).performClick();

        // The entry's prayers attribute must come to include the reader's email.
        assertTrue(Host.waitFor(() -> entryItem(ts).get("prayers").toString().contains("ruth@example.com"), 10000));
        eventually(Arrays.asList("Ruth Moab is praying for you."), () -> notes("naomi@example.com"));
        // The pushed text uses only the first word of the reader's name, while the stored
        // notification above carries the full name.
        assertTrue(Host.waitFor(() -> published(arn, "Ruth is praying for you!"), 10000));
        assertEquals("1", ((TextView) detail.findViewById(R.id.numberOfPrayers)).getText().toString());
    }

    @Test
    public void addAnEncouragement() {
        String arn = endpoint("orpah-phone");
        author("orpah@example.com", "Orpah Moab", arn);
        Seed.user("boaz@example.com", "Boaz Ephrathite", "MARRIED");
        long ts = System.currentTimeMillis() - 60000;
        Seed.entry("orpah@example.com", "MARRIED", ts, "Going back home to my people today", "family");

        DetailView detail = openEntry("boaz@example.com", "Going back home to my people today");
        waitForView(detail, R.id.addEncouragementLayout).performClick();
        AddEncouragement add = Host.next(detail);
        Host.type(add, R.id.encouragementEntry, "May the Lord deal kindly with you");
        add.findViewById(R.id.addEntryAsEncouragement).performClick();

        // Exactly one Encouragements row, stored under the entry's timestamp as text.
        eventually(1, () -> AwsStandIn.items("Encouragements", Long.toString(ts)).size());
        Map<String, Object> encouragement = AwsStandIn.items("Encouragements", Long.toString(ts)).get(0);
        assertEquals("boaz@example.com", encouragement.get("author"));
        assertEquals("May the Lord deal kindly with you", encouragement.get("entry"));
        // The entry's counter is compared as the string "1", as the item map returns it.
        eventually("1", () -> entryItem(ts).get("numberOfEncouragements"));
        eventually(Arrays.asList("Boaz Ephrathite left you some encouragement: \"May the Lord deal kindly with you\""),
                () -> notes("orpah@example.com"));
        assertTrue(Host.waitFor(() -> published(arn, "Boaz sent you an encouragement!"), 10000));

        // After saving, AddEncouragement opens the DetailView again, and it must show the new
        // encouragement.
        DetailView reopened = Host.next(add);
        assertTrue(Host.waitFor(() -> Host.texts(reopened.getWindow().getDecorView()).contains("May the Lord deal kindly with you"), 15000));
    }

    @Test
    public void aFailedEncouragementKeepsTheTypedText() {
        Seed.user("mara@example.com", "Mara Moab", "MARRIED");
        Seed.user("kilion@example.com", "Kilion Ephrathite", "MARRIED");
        long ts = System.currentTimeMillis() - 60000;
        Seed.entry("mara@example.com", "MARRIED", ts, "The Almighty has dealt bitterly with me", "grief");

        DetailView detail = openEntry("kilion@example.com", "The Almighty has dealt bitterly with me");
        waitForView(detail, R.id.addEncouragementLayout).performClick();
        AddEncouragement add = Host.next(detail);
        EditText box = Host.type(add, R.id.encouragementEntry, "The Lord will turn your mourning into joy");
        // GetItem is refused only for the tap on save, so the save fails. The typed text must stay
        // in the box with an error set, and no Encouragements row may be written.
        Host.refusing("GetItem", () -> add.findViewById(R.id.addEntryAsEncouragement).performClick());

        assertEquals("The Lord will turn your mourning into joy", box.getText().toString());
        assertNotNull(box.getError());
        assertTrue(AwsStandIn.items("Encouragements", Long.toString(ts)).isEmpty());
    }

    @Test
    public void followAndUnfollowTheAuthor() {
        String arn = endpoint("jesse-phone");
        author("jesse@example.com", "Jesse Obed", arn);
        Seed.user("obed@example.com", "Obed Boaz", "MARRIED");
        long ts = System.currentTimeMillis() - 60000;
        Seed.entry("jesse@example.com", "MARRIED", ts, "Eight sons and a field of sheep to keep", "family");

        DetailView detail = openEntry("obed@example.com", "Eight sons and a field of sheep to keep");
        // The same tap both adds the reader to the author's followers and adds the author to the
        // reader's following.
        waitForView(detail, R.id.followUnfollowUser).performClick();

        assertTrue(Host.waitFor(() -> followers("jesse@example.com").contains("obed@example.com"), 10000));
        assertTrue(Host.waitFor(() -> following("obed@example.com").contains("jesse@example.com"), 10000));
        eventually(Arrays.asList("Obed Boaz is following you."), () -> notes("jesse@example.com"));
        assertTrue(Host.waitFor(() -> published(arn, "Obed is now following your journal!"), 10000));

        GenericUser profile = openProfile(detail);
        // Tapping followLayout on the profile of an author already followed must remove both sides
        // again.
        waitForView(profile, R.id.followLayout).performClick();

        assertTrue(Host.waitFor(() -> !followers("jesse@example.com").contains("obed@example.com"), 10000));
        assertTrue(Host.waitFor(() -> !following("obed@example.com").contains("jesse@example.com"), 10000));
    }

    @Test
    public void anotherUsersProfileAndEntries() {
        Seed.user("hannah@example.com", "Hannah Elkanah", "MARRIED");
        Seed.user("peninnah@example.com", "Peninnah Elkanah", "MARRIED");
        long ts = System.currentTimeMillis() - 120000;
        Seed.entry("hannah@example.com", "MARRIED", ts, "Year after year we go up to Shiloh", "family");
        Seed.entry("hannah@example.com", "MARRIED", ts + 60000, "I poured out my soul before the Lord", "grief");

        GenericUser profile = openProfile(openEntry("peninnah@example.com", "I poured out my soul before the Lord"));

        TextView title = (TextView) profile.findViewById(R.id.genericUserName);
        // The title is the part of the email before the at sign followed by "'s profile".
        assertEquals("hannah's profile", title.getText().toString());
        assertTrue(Host.waitFor(() -> {
            // The list of texts is flattened with toString so that substrings of either entry can
            // be matched.
            String texts = Host.texts(profile.getWindow().getDecorView()).toString();
            return texts.contains("Shiloh") && texts.contains("poured out my soul");
        }, 15000));
    }

    /** A failed query of the user's entries ends the load instead of crashing it. */
    @Test
    public void profileWhoseEntriesFailToLoadStopsLoading() {
        Seed.user("elkanah@example.com", "Elkanah Ramah", "MARRIED");
        Seed.user("penny@example.com", "Penny Ramah", "MARRIED");
        Seed.entry("elkanah@example.com", "MARRIED", System.currentTimeMillis() - 60000, "A double portion for Hannah", "family");
        DetailView detail = openEntry("penny@example.com", "A double portion for Hannah");
        waitForView(detail, R.id.authorImageLayout);

        // Query is refused while the profile opens. The title still comes from the email, and the
        // progress bar must reach GONE, so the load ends without entries.
        Host.refusing("Query", () -> {
            GenericUser profile = openProfile(detail);
            assertEquals("elkanah's profile", ((TextView) profile.findViewById(R.id.genericUserName)).getText().toString());
            assertTrue(Host.waitFor(() -> profile.findViewById(R.id.loadProgressBar).getVisibility() == View.GONE, 10000));
        });
    }

    @Test
    public void notificationsOpenTheEntryAndTheProfile() {
        Seed.user("eli@example.com", "Eli Shiloh", "MARRIED");
        Seed.user("samuel@example.com", "Samuel Elkanah", "MARRIED");
        Seed.user("anna@example.com", "Anna Phanuel", "MARRIED");
        long ts = System.currentTimeMillis() - 600000;
        Seed.entry("eli@example.com", "MARRIED", ts, "Speak Lord for your servant is listening", "grace");
        // This notification carries the entry's timestamp, which leads to the DetailView. The
        // follow notification below has none and leads to the profile.
        notification("eli@example.com", ts + 60000, "anna@example.com", "Anna Phanuel is praying for you.", ts);
        notification("eli@example.com", ts + 120000, "samuel@example.com", "Samuel Elkanah is following you.", null);

        MainActivity main = signIn("eli@example.com");
        main.findViewById(R.id.menuNotifications).performClick();
        Notifications notifications = Host.next(main);
        assertTrue(Host.waitFor(() -> Host.texts(notifications.getWindow().getDecorView())
                .containsAll(Arrays.asList("Anna Phanuel is praying for you.", "Samuel Elkanah is following you.")), 15000));

        // The follow notification opens the follower's GenericUser profile.
        GenericUser profile = tapRow(notifications, "Samuel Elkanah is following you.");
        assertEquals("samuel's profile", ((TextView) profile.findViewById(R.id.genericUserName)).getText().toString());

        waitForView(profile, R.id.menuNotifications).performClick();
        // Back in Notifications, opened from the profile's menu, the prayer notification opens the
        // DetailView of the entry it points to.
        DetailView detail = tapRow(Host.next(profile), "Anna Phanuel is praying for you.");
        assertTrue(Host.waitFor(() -> Host.texts(detail.getWindow().getDecorView()).contains("your servant is listening"), 15000));
    }

    @Test
    public void noNotificationsYetAndShareTheApp() {
        Seed.user("jonah@example.com", "Jonah Amittai", "MARRIED");

        MainActivity main = signIn("jonah@example.com");
        main.findViewById(R.id.menuNotifications).performClick();
        Notifications notifications = Host.next(main);
        View getActive = notifications.findViewById(R.id.getActiveInFaithJournal);
        // With no notification rows, the empty-state view must become visible.
        assertTrue(Host.waitFor(getActive::isShown, 15000));

        notifications.findViewById(R.id.shareFaithJournal).performClick();
        // Sharing must start a chooser wrapping an ACTION_SEND whose text contains the app's
        // package name.
        Intent chooser = shadowOf(notifications).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.welmero.faithjournal"));
    }

    @Test
    public void pushRegistrationAndReceipt() {
        Seed.user("david@example.com", "David Jesse", "MARRIED");
        signIn("david@example.com");

        // Signing in registers for push; this waits until the user item has an snsArnEndpoint.
        assertTrue(Host.waitFor(() -> AwsStandIn.item("User", "david@example.com", null).get("snsArnEndpoint") != null, 15000));
        Context context = RuntimeEnvironment.getApplication();
        String arn = PreferenceManager.getDefaultSharedPreferences(context).getString("FJEndpointARN", null);
        // The endpoint ARN is kept in default shared preferences under FJEndpointARN and must be a
        // GCM endpoint.
        assertTrue(arn, arn.contains(":endpoint/GCM/"));
        // The user item must hold exactly that one ARN, read back as a one-element list.
        assertEquals(Arrays.asList(arn), AwsStandIn.item("User", "david@example.com", null).get("snsArnEndpoint"));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One pushed message must post exactly one notification, titled with the message.
        push(context, "Jonathan is now following your journal!");
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals("Jonathan is now following your journal!",
                shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentTitle().toString());

        manager.cancelAll();
        // After clearing the posted notifications and turning notifications off, a further push
        // must post nothing.
        Utilities.setNotificationsActive(context, false);
        push(context, "Michal sent you an encouragement!");
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    // ------------------------------------------------------------------ helpers

    /** An SNS endpoint made by the stand-in, as push registration makes one. */
    private static String endpoint(String token) {
        // The token tells each author's endpoint apart. The returned ARN is the value that
        // published() later matches messages against.
        return new AmazonSNSClient(new BasicAWSCredentials("test", "test")).createPlatformEndpoint(
                new CreatePlatformEndpointRequest()
                        .withPlatformApplicationArn("arn:aws:sns:us-east-1:1:app/GCM/FaithJournalAndroid")
                        .withToken(token)).getEndpointArn();
    }

    private static void author(String email, String name, String arn) {
        // Seed.user returns the user's item map. Adding snsArnEndpoint as a string set and putting
        // the item again stores the user with the endpoint.
        Map<String, AttributeValue> user = Seed.user(email, name, "MARRIED");
        user.put("snsArnEndpoint", Seed.ss(arn));
        Seed.put("User", user);
    }

    private static void notification(String user, long timestamp, String author, String text, Long journalTimestamp) {
        // Rows are keyed by username and timestamp, with author and text.
        Map<String, AttributeValue> row = Seed.item("username", user, "timestamp", Seed.n(timestamp), "author", author, "entry", text);
        // Only entry notifications get journaltimestamp; follow notifications are left without it.
        if (journalTimestamp != null) row.put("journaltimestamp", Seed.n(journalTimestamp));
        Seed.put("Notifications", row);
    }

    /** A GCM message as Google Play services delivers it to the app. */
    private static void push(Context context, String message) {
        // Sends the RECEIVE action in the app's package category, with the message in the
        // "default" extra. Host.run(100) gives the receiver time to post.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).putExtra("default", message));
        Host.run(100);
    }

    /** The texts of the user's rows in the Notifications table. */
    private static List<Object> notes(String user) {
        List<Object> texts = new ArrayList<>();
        // Collects the entry attribute of every Notifications row stored under the user.
        for (Map<String, Object> row : AwsStandIn.items("Notifications", user)) texts.add(row.get("entry"));
        return texts;
    }

    /** Waits until actual gives expected (the app writes through asynchronous calls), then asserts it. */
    private static void eventually(Object expected, Supplier<Object> actual) {
        // The result of waitFor is ignored, so on a timeout assertEquals fails with both the
        // expected and the actual value in its message.
        Host.waitFor(() -> expected.equals(actual.get()), 10000);
        assertEquals(expected, actual.get());
    }

    @SuppressWarnings("unchecked")
    private static List<String> followers(String email) {
        // The followers attribute comes back from AwsStandIn as a list of strings, hence the
        // unchecked cast.
        return (List<String>) AwsStandIn.item("User", email, null).get("followers");
    }

    @SuppressWarnings("unchecked")
    private static List<String> following(String email) {
        return (List<String>) AwsStandIn.item("User", email, null).get("following");
    }

    private static Map<String, Object> entryItem(long ts) {
        // JournalEntries keys are the day number since the epoch and the timestamp: 86400000123 ms
        // gives day 1000 and range key 86400000123.
        return AwsStandIn.item("JournalEntries", Long.toString(ts / 86400000L), Long.toString(ts));
    }

    private static boolean published(String arn, String message) {
        for (String[] m : AwsStandIn.published()) {
            // Each published record is an endpoint ARN followed by a message; both must match
            // exactly.
            if (m[0].equals(arn) && m[1].equals(message)) return true;
        }
        return false;
    }

    /** A returning user's start: SplashScreen, then the feed. */
    private MainActivity signIn(String email) {
        Seed.signedIn(email);
        return Host.launch();
    }

    /** Signs the reader in (SplashScreen -> MainActivity), taps the feed's card showing text and returns the DetailView. */
    private DetailView openEntry(String reader, String text) {
        // The feed card is found by its exact text, and the screen it opens is returned as a
        // DetailView.
        return tapRow(signIn(reader), text);
    }

    /** Taps the author's picture in the DetailView header; GenericUser opens on the next tick. */
    private GenericUser openProfile(DetailView detail) {
        waitForView(detail, R.id.authorImageLayout).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000));
        return Host.next(detail);
    }

    /** Taps the row of a list that shows text (a feed card, a notification) and returns the screen it opens on the next tick. */
    private <T extends Activity> T tapRow(Activity list, String text) {
        // A one-element array lets the polling lambda keep the row it found for the tap that
        // follows.
        View[] row = new View[1];
        assertTrue("a row showing " + text, Host.waitFor(() -> (row[0] = clickableShowing(list.getWindow().getDecorView(), text)) != null, 15000));
        row[0].performClick();
        // The next screen starts on a later tick, so this waits for the started intent before
        // Host.next reads it.
        assertTrue(Host.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null, 10000));
        return Host.next(list);
    }

    /** The nearest clickable holder of the text view that shows text. */
    private static View clickableShowing(View view, String text) {
        // A TextView showing exactly the text, starting from itself, climbs its parents to the
        // first one with click listeners. If none has any, the search goes on through children.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) return v;
            }
        }
        // The loop condition stops at once for views that are not groups. The first match in child
        // order wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = clickableShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View waitForView(Activity activity, int id) {
        View[] view = new View[1];
        assertTrue("view " + activity.getResources().getResourceEntryName(id),
                Host.waitFor(() -> (view[0] = activity.findViewById(id)) != null && view[0].hasOnClickListeners(), 15000));
        return view[0];
    }
}
