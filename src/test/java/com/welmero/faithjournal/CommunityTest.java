package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** My community — entries of the people I follow, stage/tag filter, People I follow and My followers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1800dp") // tall enough to show every seeded card at once
public class CommunityTest {

    /**
     * Fixed once per class, so entries seeded as NOW minus whole minutes keep a stable
     * newest-first order: in the first test, the entries at NOW-60000, NOW-90000 and NOW-120000
     * are one, one and a half and two minutes old.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Followers list of a user who has none. The "none" element is the same first element that
     * openMyCommunity puts at the head of the following list, and it is not counted.
     */
    private static final String[] NONE = {"none"};

    @Before
    public void server() {
        // Runs before every test, along with the static resets below. A tag left in
        // MyCommunity.tagForFiltering by an earlier test, such as #grace in the filter test, would
        // otherwise narrow the next feed.
        Host.start();
        MyCommunity.resetStatics();
        MyCommunity.tagForFiltering = "none";
    }

    @Test
    public void showsEntriesOfThePeopleIFollowOnly() {
        Seed.user("boaz@example.com", "Boaz Judah", "SINGLE");
        Seed.user("naomi@example.com", "Naomi Moab", "MARRIED");
        Seed.user("orpah@example.com", "Orpah Moab", "MARRIED");
        Seed.entry("boaz@example.com", "SINGLE", NOW - 60000, "Boaz gleans the field", "harvest");
        Seed.entry("naomi@example.com", "MARRIED", NOW - 120000, "Naomi goes home", "hope");
        Seed.entry("orpah@example.com", "MARRIED", NOW - 90000, "Orpah stays behind", "hope");

        Activity community = openMyCommunity("ruth@example.com", NONE, "boaz@example.com", "naomi@example.com");

        // The feed fills asynchronously, so this waits for both followed entries before the
        // assertions below read one snapshot of the texts.
        assertTrue(Host.waitFor(() -> texts(community).containsAll(List.of("Boaz gleans the field", "Naomi goes home")), 15000));
        List<String> texts = texts(community);
        assertTrue(texts.containsAll(List.of("Boaz Judah", "Naomi Moab", "#harvest", "#hope")));
        // This third user is seeded with an entry but is not followed, so that entry must stay out
        // of the feed.
        assertFalse(texts.contains("Orpah stays behind"));
        // Counts the two followed users, not the "none" placeholder that heads the following list.
        assertEquals("2", ((TextView) community.findViewById(R.id.followingNumber)).getText().toString());
    }

    @Test
    public void filtersByStageOfLifeAndByATagTappedOnACard() {
        Seed.user("jesse@example.com", "Jesse Bethlehem", "SINGLE");
        Seed.user("elimelech@example.com", "Elimelech Ephrath", "MARRIED");
        Seed.entry("jesse@example.com", "SINGLE", NOW - 60000, "Jesse tends sheep", "hope");
        Seed.entry("elimelech@example.com", "MARRIED", NOW - 120000, "Famine in the land", "grace");
        Seed.entry("elimelech@example.com", "MARRIED", NOW - 180000, "Bread in Bethlehem again", "hope");
        Activity community = openMyCommunity("orpah2@example.com", NONE, "jesse@example.com", "elimelech@example.com");
        List<String> all = List.of("Jesse tends sheep", "Famine in the land", "Bread in Bethlehem again");
        assertTrue(Host.waitFor(() -> texts(community).containsAll(all), 15000));

        // Opening the selector and then choosing Single must leave only the entry seeded with
        // stage SINGLE, so both MARRIED entries disappear.
        community.findViewById(R.id.stageOfLifeSelection).performClick();
        community.findViewById(R.id.stageOfLifeSingle).performClick();
        assertTrue(Host.waitFor(() -> !texts(community).contains("Famine in the land"), 5000));
        assertTrue(texts(community).contains("Jesse tends sheep"));
        assertFalse(texts(community).contains("Bread in Bethlehem again"));

        community.findViewById(R.id.stageOfLifeSelection).performClick();
        // Choosing All brings back all three entries.
        community.findViewById(R.id.stageOfLifeAll).performClick();
        assertTrue(Host.waitFor(() -> texts(community).containsAll(all), 5000));

        // Every card has a tag1 view, so the match needs both the id and the exact text. Tapping
        // #grace opens another MyCommunity filtered by that tag.
        find(community.getWindow().getDecorView(), R.id.tag1, "#grace").performClick();
        // The tagged screen starts on a later tick, so this waits until Robolectric has recorded
        // the started intent before Host.next reads it.
        assertTrue(Host.waitFor(() -> shadowOf(community).peekNextStartedActivity() != null, 10000));
        Activity tagged = Host.next(community);
        assertEquals(MyCommunity.class, tagged.getClass());
        assertEquals("#grace", ((TextView) tagged.findViewById(R.id.tagName)).getText().toString());
        assertTrue(Host.waitFor(() -> texts(tagged).contains("Famine in the land"), 15000));
        assertFalse(texts(tagged).contains("Jesse tends sheep"));
        assertFalse(texts(tagged).contains("Bread in Bethlehem again"));
    }

    /** A next page whose query failed comes in once the server answers again. */
    @Test
    public void aFailedNextPageLoadsOnceTheServerAnswersAgain() {
        Seed.user("boaz5@example.com", "Boaz Judah", "SINGLE");
        // Fifteen entries one minute apart are more than one page, so scrolling to the end needs a
        // second query.
        for (int i = 1; i <= 15; i++) Seed.entry("boaz5@example.com", "SINGLE", NOW - i * 60000L, "Boaz day " + i, "harvest");
        ListView list = firstPage(openMyCommunity("ruth5@example.com", NONE, "boaz5@example.com"));
        int firstPage = list.getAdapter().getCount();

        // While Query is refused, scrolling to the last row starts the next-page load.
        // Host.run(1500) lets that load fail inside the refusal.
        Host.refusing("Query", () -> {
            list.setSelection(firstPage - 1);
            Host.run(1500);
        });
        // Passes only if a later load brings in the page after the refusal ends, rather than the
        // list staying at its first-page count.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > firstPage, 10000));
    }

    /** An entry edited while the list is open does not stop the next pages. */
    @Test
    public void theFeedGoesOnGrowingAfterAnEntryIsEdited() {
        Seed.user("naomi6@example.com", "Naomi Moab", "MARRIED");
        Seed.user("boaz6@example.com", "Boaz Judah", "SINGLE");
        Seed.entry("naomi6@example.com", "MARRIED", NOW - 1000, "Naomi goes home", "hope");
        for (int i = 1; i <= 15; i++) Seed.entry("boaz6@example.com", "SINGLE", NOW - i * 60000L, "Boaz day " + i, "harvest");
        ListView list = firstPage(openMyCommunity("ruth6@example.com", NONE, "naomi6@example.com", "boaz6@example.com"));
        int firstPage = list.getAdapter().getCount();

        // Seeds an entry with the same author and timestamp as the newest one, so it changes while
        // the list is open. The next page must still load after it.
        Seed.entry("naomi6@example.com", "MARRIED", NOW - 1000, "Naomi goes home to Bethlehem", "hope");
        list.setSelection(firstPage - 1);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() > firstPage, 10000));
    }

    /** The list is shown also to a user who has no followers themselves. */
    @Test
    public void peopleIFollowListsThemForAUserWithNoFollowersAndBackArrowReturns() {
        Seed.user("boaz3@example.com", "Boaz Judah", "SINGLE");
        Seed.user("naomi3@example.com", "Naomi Moab", "MARRIED");
        // The reader follows two users but has no followers (NONE); the list must still be filled.
        Activity community = openMyCommunity("ruth3@example.com", NONE, "boaz3@example.com", "naomi3@example.com");

        Activity following = openFromHeader(community, R.id.followingLayout);
        assertEquals(PeopleIFollow.class, following.getClass());
        // This list shows names in upper case.
        assertTrue(Host.waitFor(() -> texts(following).containsAll(List.of("BOAZ JUDAH", "NAOMI MOAB")), 10000));
        // getActiveInFaithJournal must stay hidden because the list is not empty.
        assertFalse(following.findViewById(R.id.getActiveInFaithJournal).isShown());

        following.findViewById(R.id.backArrow).performClick();
        assertEquals(MyCommunity.class, Host.next(following).getClass());
    }

    @Test
    public void myFollowersListsThemAndOpensOneOnTheNextTick() {
        Seed.user("mahlon@example.com", "Mahlon Ephrath", "SINGLE");
        Seed.user("chilion@example.com", "Chilion Ephrath", "SINGLE");
        // The followers array starts with the "none" placeholder, then two followers; the reader
        // follows nobody.
        Activity community = openMyCommunity("naomi4@example.com", new String[] {"none", "mahlon@example.com", "chilion@example.com"});

        Activity followers = openFromHeader(community, R.id.followersLayout);
        assertEquals(MyFollowers.class, followers.getClass());
        assertTrue(Host.waitFor(() -> texts(followers).containsAll(List.of("MAHLON EPHRATH", "CHILION EPHRATH")), 10000));

        // Rows are found by a content description equal to the follower's email. The id check
        // confirms that the matched view is the row layout that takes the tap.
        View mahlon = findByDescription(followers.getWindow().getDecorView(), "mahlon@example.com");
        assertEquals(R.id.userDataLayout, mahlon.getId());
        mahlon.performClick();
        assertTrue(Host.waitFor(() -> shadowOf(followers).peekNextStartedActivity() != null, 5000));
        Activity user = Host.next(followers);
        assertEquals(GenericUser.class, user.getClass());
        // GenericUser.selectedUser must hold the tapped follower's email.
        assertEquals("mahlon@example.com", GenericUser.selectedUser);
    }

    /** A list whose load failed loads on a later tick. */
    @Test
    public void bothListsLoadOnALaterTickAfterAFailedLoad() {
        Seed.user("mahlon7@example.com", "Mahlon Ephrath", "SINGLE");
        Seed.user("chilion7@example.com", "Chilion Ephrath", "SINGLE");
        // One follower and one followed user, so each list has exactly one name to wait for.
        Activity community = openMyCommunity("naomi7@example.com", new String[] {"none", "mahlon7@example.com"}, "chilion7@example.com");
        // The header with both layouts appears only after the first query.
        assertTrue(Host.waitFor(() -> community.findViewById(R.id.followingLayout) != null, 15000));

        Activity following = Host.refusing("BatchGetItem", () -> {
            Activity opened = openFromHeader(community, R.id.followingLayout);
            Host.run(1200);
            return opened;
        });
        // Passes only if a later tick loads the list again once the refusal has ended.
        assertTrue(Host.waitFor(() -> texts(following).contains("CHILION EPHRATH"), 10000));

        following.findViewById(R.id.backArrow).performClick();
        Activity again = Host.next(following);
        // The same failure and recovery for My followers, opened from the MyCommunity that the
        // back arrow reopened.
        Activity followers = Host.refusing("BatchGetItem", () -> {
            Activity opened = openFromHeader(again, R.id.followersLayout);
            Host.run(1200);
            return opened;
        });
        assertTrue(Host.waitFor(() -> texts(followers).contains("MAHLON EPHRATH"), 10000));
    }

    /** Offline, one no-internet dialog; destroyed without finish(), the timer stops. */
    @Test
    public void offlineMyFollowersShowsOneDialogAndItsTimerStopsWhenDestroyed() {
        Seed.user("mahlon8@example.com", "Mahlon Ephrath", "SINGLE");
        Activity community = openMyCommunity("naomi8@example.com", new String[] {"none", "mahlon8@example.com"});
        assertTrue(Host.waitFor(() -> community.findViewById(R.id.followersLayout) != null, 15000));
        community.findViewById(R.id.followersLayout).performClick();
        // getNextStartedActivity consumes the intent. MyFollowers is then built by hand with an
        // ActivityController so the test can drive pause, stop and destroy itself, without
        // finish().
        Intent intent = shadowOf(community).getNextStartedActivity();
        ActivityController<MyFollowers> controller = Robolectric.buildActivity(MyFollowers.class, intent).setup();
        MyFollowers followers = controller.get();

        // A null active network makes ConnectivityManager report no connection.
        shadowOf(followers.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Host.run(2000);
        // Counts only no-internet dialogs among every dialog shown. Two seconds of ticks must
        // still give exactly one.
        int dialogs = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomDialogNoInternetClass) dialogs++;
        }
        assertEquals(1, dialogs);

        controller.pause().stop().destroy();
        Host.run(600);
        // After 600 ms for ticks already in flight, the current timer is captured. assertSame then
        // requires the field to hold that same ScrollTimer after another 1.2 s.
        MyFollowers.ScrollTimer last = followers.nextScrollTimer;
        Host.run(1200);
        assertSame(last, followers.nextScrollTimer);
    }

    /** Splash with a seeded returning user (stage MARRIED), then the My community tab of the feed. */
    private static Activity openMyCommunity(String email, String[] followers, String... followed) {
        // Builds the following list with "none" first, then the followed emails: two followed
        // emails give a three-element array.
        String[] following = new String[followed.length + 1];
        following[0] = "none";
        System.arraycopy(followed, 0, following, 1, followed.length);
        // The reader is always seeded with stage MARRIED, whatever the followed users' stages are.
        Seed.user(email, "Ruth Moab", "MARRIED", "secret1", followers, following);
        Seed.signedIn(email);
        Activity main = Host.launch();
        main.findViewById(R.id.menuMyCommunity).performClick();
        // Host.next returns the activity that the menu tap started; it must be MyCommunity.
        Activity community = Host.next(main);
        assertEquals(MyCommunity.class, community.getClass());
        return community;
    }

    /** The header with the following/followers counts comes with the list, after the first query. */
    private static Activity openFromHeader(Activity community, int layoutId) {
        // Waits up to 15 s for the header layout to exist before tapping it.
        assertTrue(Host.waitFor(() -> community.findViewById(layoutId) != null, 15000));
        community.findViewById(layoutId).performClick();
        return Host.next(community);
    }

    /** The list once its first page (ten entries) is in. */
    private static ListView firstPage(Activity community) {
        ListView list = (ListView) community.findViewById(R.id.listViewList);
        // The count must exceed 10 before the list is returned. Host.run(1000) then lets pending
        // work settle, so the count the caller reads next is stable.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 10, 15000));
        Host.run(1000);
        return list;
    }

    private static List<String> texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private static View find(View view, int id, String text) {
        // Matches a shown TextView by both id and exact text; the failure message names the text
        // that was looked for.
        View found = findWhere(view, v -> v.getId() == id && v instanceof TextView && text.equals(((TextView) v).getText().toString()));
        assertNotNull(text, found);
        return found;
    }

    private static View findByDescription(View view, String description) {
        // String.valueOf turns a missing description into "null", so equals never throws on views
        // that have none.
        View found = findWhere(view, v -> description.equals(String.valueOf(v.getContentDescription())));
        assertNotNull(description, found);
        return found;
    }

    /**
     * Depth-first, parent before children, first match in child order. Returns null when nothing
     * matches.
     */
    private static View findWhere(View view, java.util.function.Predicate<View> match) {
        // isShown is false for any view under a hidden ancestor, so hidden subtrees are searched
        // but never match.
        if (view.isShown() && match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findWhere(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
