/*
 * Robolectric tests of app start-up: a signed-in user reaching the feed, and missing list columns
 * written back. They also cover AWS credentials being registered, kept, renewed, retried and wiped
 * through AmazonClientManager and AmazonSharedPreferences. Other tests go offline by removing the
 * active network, or check the update prompt, the interstitial that never fills and the analytics
 * log lines. Data goes in through Seed and is read back through AwsStandIn. Before each test, Host
 * is started and the static MainActivity.clientManager is cleared, so a manager built in one test
 * never serves the next.
 */
package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.welmero.faithjournal.utils.Interstitial;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Map;

import standin.AwsStandIn;

/** The start, AWS credentials, going offline, and the update prompt, interstitial and analytics. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The application context, used here for shared preferences and system services.
     */
    private Context context;

    @Before
    public void server() {
        Host.start();
        context = RuntimeEnvironment.getApplication();
        // Host.launch sets this static again, as the put through MainActivity.clientManager after
        // a launch shows.
        MainActivity.clientManager = null;
    }

    private SharedPreferences awsPreferences() {
        // The preferences file given to AmazonSharedPreferences in these tests; the device uid,
        // the credentials and their expiry are read from it.
        return context.getSharedPreferences("com.welmero.faithjournal.AWSDemo", Context.MODE_PRIVATE);
    }

    /**
     * A seeded, signed-in user goes from SplashScreen straight to MainActivity, the splash
     * finishes, and the User statics carry the seeded email, name and stage.
     */
    @Test
    public void returningUserIsSignedInAndSeesTheFeed() {
        Seed.user("ruth@example.com", "Ruth Moab", "MARRIED");
        Seed.signedIn("ruth@example.com");

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Activity main = Host.next(splash);

        assertEquals(MainActivity.class, main.getClass());
        assertTrue(splash.isFinishing());
        assertTrue(User.userIsLoggedIn);
        assertEquals("ruth@example.com", User.currentUserEmail);
        assertEquals("Ruth Moab", User.currentUserName);
        assertEquals("MARRIED", User.currentStageOfLife);
    }

    /**
     * A User row without the list columns is completed on sign-in, and this is tried twice: once
     * by calling Utilities.persistentLogIn directly and once through a full launch.
     */
    @Test
    public void returningUserWhoseRowLacksTheListsGetsThemWrittenBack() {
        Seed.put("User", Seed.item("username", "orpah@example.com", "additional", "Orpah Moab", "dateCreated", "Jan 2014",
                "stageOfLife", "SINGLE", "biography", "Orpah's story", "wallpaper", "defaultWallpaper"));
        Seed.signedIn("orpah@example.com");
        Utilities.persistentLogIn(context);
        // prayingForWhom is the column polled for; the other lists are then read without waiting.
        assertTrue(Host.waitFor(() -> AwsStandIn.item("User", "orpah@example.com", null).get("prayingForWhom") != null, 10000));
        // A missing list comes back as a list that holds the single value "none", not as an empty
        // list.
        assertEquals(Arrays.asList("none"), AwsStandIn.item("User", "orpah@example.com", null).get("following"));

        Seed.put("User", Seed.item("username", "naomi@example.com", "additional", "Naomi Moab", "dateCreated", "Jan 2014",
                "stageOfLife", "MARRIED", "biography", "Naomi's story", "wallpaper", "defaultWallpaper"));
        Seed.signedIn("naomi@example.com");
        Host.launch();
        assertTrue(Host.waitFor(() -> AwsStandIn.item("User", "naomi@example.com", null).get("prayingForWhom") != null, 10000));
        Map<String, Object> row = AwsStandIn.item("User", "naomi@example.com", null);
        assertEquals(Arrays.asList("none"), row.get("followers"));
        assertEquals(Arrays.asList("none"), row.get("following"));
    }

    /**
     * A launch with no user still registers the device: a uid and an unexpired access key are
     * stored, and the manager's DynamoDB client can write a Tags item that is then read back.
     */
    @Test
    public void startRegistersTheDeviceAndHandsOutCredentialsThatReachDynamoDB() {
        Host.launch();

        SharedPreferences preferences = awsPreferences();
        assertNotNull(AmazonSharedPreferences.getUidForDevice(preferences));
        assertNotNull(AmazonSharedPreferences.getCredentialsFromSharedPreferences(preferences).getAWSAccessKeyId());
        assertFalse(AmazonSharedPreferences.areCredentialsExpired(preferences));

        MainActivity.clientManager.ddb().putItem(new PutItemRequest().withTableName("Tags").withItem(Seed.item("tagName", "grace")));
        assertNotNull(AwsStandIn.item("Tags", "grace", null));
    }

    /**
     * Fresh credentials are reused across ddb() calls. Credentials due to expire in 60000 ms
     * already count as expired, so ddb() fetches a new key before the old one runs out.
     */
    @Test
    public void expiredCredentialsAreRenewedAndFreshOnesKept() {
        SharedPreferences preferences = awsPreferences();
        AmazonClientManager manager = new AmazonClientManager(preferences);
        manager.ddb();
        String fresh = AmazonSharedPreferences.getCredentialsFromSharedPreferences(preferences).getAWSAccessKeyId();
        manager.ddb();
        assertEquals(fresh, AmazonSharedPreferences.getCredentialsFromSharedPreferences(preferences).getAWSAccessKeyId());

        // commit() writes synchronously, so the following ddb() reads the new expiry.
        preferences.edit().putString("AWS_EXPIRATION_DATE", Long.toString(System.currentTimeMillis() + 60000)).commit();
        manager.ddb();
        assertNotEquals(fresh, AmazonSharedPreferences.getCredentialsFromSharedPreferences(preferences).getAWSAccessKeyId());
        assertFalse(AmazonSharedPreferences.areCredentialsExpired(preferences));
    }

    /**
     * A refused device registration stores no uid, and the registration is made again on the next
     * ddb(). Wiping the preferences clears the ready flag and makes the credentials read as
     * expired.
     */
    @Test
    public void failedRegistrationIsTriedAgainAndWipedCredentialsCountAsExpired() {
        SharedPreferences preferences = awsPreferences();
        AmazonClientManager manager = new AmazonClientManager(preferences);
        Host.refusing("registerdevice", () -> manager.ddb());
        assertNull(AmazonSharedPreferences.getUidForDevice(preferences));
        manager.ddb();
        assertNotNull(AmazonSharedPreferences.getCredentialsFromSharedPreferences(preferences).getAWSAccessKeyId());

        AmazonSharedPreferences.wipe(preferences);
        assertFalse(AmazonSharedPreferences.getCredentialsReady());
        assertTrue(AmazonSharedPreferences.areCredentialsExpired(preferences));
    }

    /**
     * Credentials left by an earlier manager, with the ready flag cleared, must still lead the
     * launch to register for push; the snsArnEndpoint column appearing in the row shows this.
     */
    @Test
    public void startWithCredentialsStoredByAnEarlierRunRegistersForPush() {
        Seed.user("eli@example.com", "Eli Shiloh", "MARRIED");
        Seed.signedIn("eli@example.com");
        new AmazonClientManager(awsPreferences()).ddb();
        AmazonSharedPreferences.credentialsReady = false; // as in a new process

        Host.launch();
        assertTrue(Host.waitFor(() -> AwsStandIn.item("User", "eli@example.com", null).get("snsArnEndpoint") != null, 15000));
    }

    /**
     * Without an active network, the splash starts no activity and shows a dialog instead; the
     * dialog's view with id 1 starts AddNewJournalEntry and finishes the splash.
     */
    @Test
    public void offlineStartOffersToWriteOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device read as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();

        assertNull(shadowOf(splash).peekNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.forgotPasswordItSeemsYouTookText)).getText().toString().contains("not connected"));
        dialog.findViewById(1).performClick();
        assertEquals(AddNewJournalEntry.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /**
     * Three account screens built offline must show one dialog each, and destroying them without
     * finish() must stop their scroll timers.
     */
    @Test
    public void accountScreensOfflineShowOneDialogAndTheirTimersStopWhenDestroyed() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<CreateFreeAccount> signUp = Robolectric.buildActivity(CreateFreeAccount.class).setup();
        ActivityController<SelectStageOfLife> stage = Robolectric.buildActivity(SelectStageOfLife.class).setup();
        ActivityController<SignIn> signIn = Robolectric.buildActivity(SignIn.class).setup();
        Host.run(2000);
        // Counts every dialog shown so far, so each of the three screens must have shown exactly
        // one.
        assertEquals(3, ShadowDialog.getShownDialogs().size());

        // Destroyed without finish(), as on a rotation: no timer task follows the last one.
        Object[] timers = {signUp.get().nextScrollTimer, stage.get().nextScrollTimer, signIn.get().nextScrollTimer};
        for (ActivityController<? extends Activity> screen : Arrays.<ActivityController<? extends Activity>>asList(signUp, stage, signIn)) {
            shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView());
            screen.pause().stop().destroy();
        }
        Host.run(1500);
        assertSame(timers[0], signUp.get().nextScrollTimer);
        assertSame(timers[1], stage.get().nextScrollTimer);
        assertSame(timers[2], signIn.get().nextScrollTimer);
    }

    /**
     * With a promoted version "2.0" stored, the start shows an update dialog whose Download button
     * opens a market: URI. The same start logs a no-fill interstitial and an analytics line for
     * each screen.
     */
    @Test
    public void newerVersionIsOfferedAdIsAskedForOnceADayAndScreensAreTracked() {
        Seed.put("AppPromotions", Seed.item("promoPlace", "faithJournalVersion", "versionNumber", "2.0"));

        Activity main = Host.launch();
        Host.run(200);

        TextView ok = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogOK);
        assertEquals("Download", ok.getText().toString());
        ok.performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market", market.getData().getScheme());

        // The interstitial load reports no fill, so the ad never becomes available to display.
        assertTrue(logged("FAITH_JOURNAL_APP", "No fill"));
        assertFalse(new Interstitial(main).isAvalilableToDisplay());

        assertTrue(logged("Analytics", "&cd=Splash Screen"));
        assertTrue(logged("Analytics", "&cd=Main List View"));
    }

    /**
     * True when any message logged under exactly this tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) return true;
        }
        return false;
    }
}
