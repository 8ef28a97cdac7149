/*
 * Robolectric tests that drive the sign-up, sign-in and forgot-password screens through their
 * buttons. They check the dialog texts, the screens started next, the User statics, and the User
 * rows read back with AwsStandIn.item. Each test starts from guest(); open() reaches a screen the
 * way a guest would, rows are written beforehand with Seed, and Host.refusing wraps an action
 * during which the named operation fails, as the assertions after it show. Work finished in the
 * background is awaited with Host.waitFor and a timeout, which returns false when time runs out.
 */
package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.AwsStandIn;

/** Create a free account, sign in, forgot password; and the checks they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** A guest in a fresh process: User's statics are shared by the methods of this class. */
    @Before
    public void guest() {
        Host.start();
        // Lists are replaced rather than cleared, so none is null and none carries entries over
        // from an earlier test.
        User.userIsLoggedIn = false;
        User.currentUserAlreadyExists = false;
        User.currentUserEmail = null;
        User.currentUserPassword = null;
        User.currentStageOfLife = null;
        User.currentFollowers = new ArrayList<String>();
        User.currentFollowing = new ArrayList<String>();
        User.currentPrayingForWhom = new ArrayList<String>();
    }

    @Test
    public void createFreeAccount() {
        CreateFreeAccount signUp = open(R.id.listViewSignUp);
        Host.type(signUp, R.id.signUpName, "Lydia Thyatira");
        Host.type(signUp, R.id.signUpEmail, "lydia@example.com");
        Host.type(signUp, R.id.signUpPassword, "purple7");
        signUp.findViewById(R.id.nextButton).performClick();
        // Host.next returns the activity the click started, here the stage-of-life screen.
        SelectStageOfLife stage = Host.next(signUp);

        stage.findViewById(R.id.stageOfLifeSingle).performClick();
        stage.findViewById(R.id.stageOfLifeDoneButton).performClick();

        assertEquals(MainActivity.class, Host.next(stage).getClass());
        // The row is keyed by email; the name is stored under "additional" and the password only
        // as a bcrypt hash, so it is checked with checkpw rather than compared.
        Map<String, Object> row = AwsStandIn.item("User", "lydia@example.com", null);
        assertEquals("Lydia Thyatira", row.get("additional"));
        assertEquals("SINGLE", row.get("stageOfLife"));
        assertTrue(BCrypt.checkpw("purple7", (String) row.get("bcryptPassword")));
        // A new account starts with the one-element list "none" for both followers and following,
        // not with empty lists.
        assertEquals(Arrays.asList("none"), row.get("followers"));
        assertEquals(Arrays.asList("none"), row.get("following"));
        // The email is remembered in the default preferences under fjuserEmail, which savedEmail
        // reads.
        assertEquals("lydia@example.com", savedEmail(stage));
    }

    @Test
    public void createFreeAccountRefusesBadDetails() {
        // A row already exists, so the last case reaches the duplicate-email refusal.
        Seed.user("taken@example.com", "Already Here", "SINGLE");
        CreateFreeAccount signUp = open(R.id.listViewSignUp);
        // Each case is name, email, password and a fragment of the expected dialog text, running
        // from empty fields through email shape to a taken address; contains is used because some
        // messages are longer.
        String[][] refusals = {
            {"", "eve@example.com", "", "Please enter a name and password"},
            {"", "eve@example.com", "apple1", "Please enter a name"},
            {"Eve", "eve@example.com", "", "Please enter a password"},
            {"Eve", "eve.example.com", "apple1", "The email address does not appear to be valid."},
            {"Eve", "@example.com", "apple1", "The email address does not appear to be valid."},
            {"Eve", "eve@example", "apple1", "The email address does not appear to be valid."},
            {"Eve", "taken@example.com", "apple1", "account already exists for that email address."},
        };
        for (String[] refusal : refusals) {
            Host.type(signUp, R.id.signUpName, refusal[0]);
            Host.type(signUp, R.id.signUpEmail, refusal[1]);
            Host.type(signUp, R.id.signUpPassword, refusal[2]);
            signUp.findViewById(R.id.nextButton).performClick();
            // The email is the assertion message, so a failing case names itself; no next screen
            // may start for any case.
            assertTrue(refusal[1], dialogText().contains(refusal[3]));
            assertNull(shadowOf(signUp).getNextStartedActivity());
        }
        // The refused duplicate leaves the existing row untouched.
        assertEquals("Already Here", AwsStandIn.item("User", "taken@example.com", null).get("additional"));

        // Valid details move on, but no row is written until a stage of life is picked.
        Host.type(signUp, R.id.signUpEmail, "eve@example.com");
        Host.type(signUp, R.id.signUpPassword, "apple1");
        signUp.findViewById(R.id.nextButton).performClick();
        SelectStageOfLife stage = Host.next(signUp);
        // Pressing done with no stage chosen.
        stage.findViewById(R.id.stageOfLifeDoneButton).performClick();
        assertEquals("Please select a stage of life.", dialogText());
        assertNull(shadowOf(stage).getNextStartedActivity());
        // No row yet shows the account is written only at the stage step.
        assertNull(AwsStandIn.item("User", "eve@example.com", null));
    }

    @Test
    public void createFreeAccountCanBeTriedAgainAfterAFailedWrite() {
        CreateFreeAccount signUp = open(R.id.listViewSignUp);
        Host.type(signUp, R.id.signUpName, "Tabitha Joppa");
        Host.type(signUp, R.id.signUpEmail, "tabitha@example.com");
        Host.type(signUp, R.id.signUpPassword, "linen3");
        signUp.findViewById(R.id.nextButton).performClick();
        SelectStageOfLife stage = Host.next(signUp);
        stage.findViewById(R.id.stageOfLifeSingle).performClick();
        // The done press fails its PutItem, so neither a next screen nor a row may appear.
        Host.refusing("PutItem", () -> stage.findViewById(R.id.stageOfLifeDoneButton).performClick());
        assertNull(shadowOf(stage).getNextStartedActivity());
        assertNull(AwsStandIn.item("User", "tabitha@example.com", null));

        // The stage is still selected, so pressing again without the refusal writes the row and
        // moves on.
        stage.findViewById(R.id.stageOfLifeDoneButton).performClick();
        assertEquals(MainActivity.class, Host.next(stage).getClass());
        assertEquals(Arrays.asList("none"), AwsStandIn.item("User", "tabitha@example.com", null).get("followers"));
    }

    @Test
    public void signIn() {
        // Seeds a row whose password is tents42 and whose follower lists hold only "none".
        Seed.user("priscilla@example.com", "Priscilla Pontus", "MARRIED", "tents42", new String[] {"none"}, new String[] {"none"});
        SignIn signIn = open(R.id.listViewLogIn);
        // An unknown email and a wrong password get different messages, and both leave the user
        // signed out.
        submit(signIn, "nobody@example.com", "tents42");
        assertEquals("There is no account for that email address", dialogText());
        submit(signIn, "priscilla@example.com", "tents43");
        assertEquals("Incorrect password", dialogText());
        assertFalse(User.userIsLoggedIn);

        // Success fills the User statics from the row, saves the email and opens MainActivity.
        submit(signIn, "priscilla@example.com", "tents42");
        assertTrue(User.userIsLoggedIn);
        assertEquals("Priscilla Pontus", User.currentUserName);
        assertEquals("MARRIED", User.currentStageOfLife);
        assertEquals(MainActivity.class, Host.next(signIn).getClass());
        assertEquals("priscilla@example.com", savedEmail(signIn));

        // An older account without a stage of life is asked for one before it is signed in.
        guest();
        // guest() is called directly to reset the statics mid-test, and the preferences are
        // cleared so the first sign-in's saved email is gone.
        PreferenceManager.getDefaultSharedPreferences(signIn).edit().clear().commit();
        // A row with no stageOfLife; bcrypt cost 4 keeps the seeding fast.
        Seed.put("User", Seed.item("username", "aquila@example.com", "bcryptPassword", BCrypt.hashpw("tents44", BCrypt.gensalt(4)),
                "additional", "Aquila Pontus", "dateCreated", "Mar 2013"));
        signIn = open(R.id.listViewLogIn);
        submit(signIn, "aquila@example.com", "tents44");
        // Instead of MainActivity, this sign-in opens the stage screen first.
        SelectStageOfLife stage = Host.next(signIn);
        stage.findViewById(R.id.stageOfLifeMarried).performClick();
        stage.findViewById(R.id.stageOfLifeDoneButton).performClick();

        assertEquals(MainActivity.class, Host.next(stage).getClass());
        assertTrue(User.userIsLoggedIn);
        // The stage is written back in the background, so the test polls for up to 10 s; the name
        // in the row must survive that write.
        assertTrue(Host.waitFor(() -> "MARRIED".equals(AwsStandIn.item("User", "aquila@example.com", null).get("stageOfLife")), 10000));
        assertEquals("Aquila Pontus", AwsStandIn.item("User", "aquila@example.com", null).get("additional"));
    }

    @Test
    public void signInRefusesAccountWithoutPassword() {
        // A row with no bcryptPassword attribute at all.
        Seed.put("User", Seed.item("username", "demas@example.com", "additional", "Demas", "dateCreated", "Jan 2014", "stageOfLife", "SINGLE"));
        SignIn signIn = open(R.id.listViewLogIn);

        submit(signIn, "demas@example.com", "anything");

        // Refused with no next screen and no saved email; no dialog text is asserted here.
        assertFalse(User.userIsLoggedIn);
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(savedEmail(signIn));
    }

    @Test
    public void signInRefusesThePlaceholderPasswordAndSaysNothingWhenTheLookupFails() {
        // A bcryptPassword value that is not a bcrypt hash is answered like a wrong password.
        Seed.put("User", Seed.item("username", "tychicus@example.com", "bcryptPassword", "nopassword", "additional", "Tychicus",
                "dateCreated", "Jan 2014", "stageOfLife", "SINGLE"));
        SignIn signIn = open(R.id.listViewLogIn);
        submit(signIn, "tychicus@example.com", "anything");
        assertEquals("Incorrect password", dialogText());
        assertFalse(User.userIsLoggedIn);
        assertNull(savedEmail(signIn));

        Seed.user("trophimus@example.com", "Trophimus Ephesus", "SINGLE");
        // With GetItem refused the lookup fails, and the latest dialog is still the one dismissed
        // above: no new message is shown.
        Host.refusing("GetItem", () -> submit(signIn, "trophimus@example.com", "secret1"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(User.userIsLoggedIn);
    }

    @Test
    public void forgotPassword() throws Exception {
        File mailbox = Files.createTempDirectory("mailbox").toFile();
        // The test reads the mails written into the folder named by the ses.mailbox system
        // property.
        System.setProperty("ses.mailbox", mailbox.getPath());
        Seed.user("phoebe@example.com", "Phoebe Cenchreae", "SINGLE");
        SignIn signIn = open(R.id.listViewLogIn);

        signIn.findViewById(R.id.forgotPassword).performClick();
        Host.type(signIn, R.id.forgotPasswordEmail, "phoebe@example.com");
        signIn.findViewById(R.id.forgotPasswordSubmit).performClick();
        // The confirmation shows at once while the mail and the password change finish in the
        // background, hence the waits below.
        assertEquals("Please check your email for your new password.", dialogText());

        assertTrue(Host.waitFor(() -> mailbox.list().length == 1, 15000));
        String mail = new String(Files.readAllBytes(mailbox.listFiles()[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("To: phoebe@example.com"));
        // The new password is quoted in the mail as journal followed by digits; the group captures
        // it without the quotes.
        Matcher temporary = Pattern.compile("\"(journal\\d+)\"").matcher(mail);
        assertTrue(mail, temporary.find());
        // Polls until the stored hash matches the mailed password, which shows the row was
        // updated.
        assertTrue(Host.waitFor(() -> BCrypt.checkpw(temporary.group(1),
                (String) AwsStandIn.item("User", "phoebe@example.com", null).get("bcryptPassword")), 10000));
    }

    @Test
    public void forgotPasswordKeepsThePasswordWhenTheMailFails() throws Exception {
        // A plain file where a folder is expected makes writing the mail fail.
        File notAFolder = File.createTempFile("mailbox", ".txt");
        System.setProperty("ses.mailbox", notAFolder.getPath());
        Seed.user("lois@example.com", "Lois Lystra", "SINGLE", "tents46", new String[] {"none"}, new String[] {"none"});
        SignIn signIn = open(R.id.listViewLogIn);
        try {
            signIn.findViewById(R.id.forgotPassword).performClick();
            Host.type(signIn, R.id.forgotPasswordEmail, "lois@example.com");
            signIn.findViewById(R.id.forgotPasswordSubmit).performClick();
            // Any log entry under the sesClient tag is taken as the sign that the send attempt is
            // over.
            assertTrue(Host.waitFor(() -> !ShadowLog.getLogsForTag("sesClient").isEmpty(), 15000));
        } finally {
            // Cleared in finally, so later tests do not write into this file's path.
            System.clearProperty("ses.mailbox");
        }
        // waitFor returning false after 3 s means the hash matched tents46 the whole time: the
        // password was kept.
        assertFalse(Host.waitFor(() -> !BCrypt.checkpw("tents46",
                (String) AwsStandIn.item("User", "lois@example.com", null).get("bcryptPassword")), 3000));
    }

    /** SplashScreen for a guest, then the feed header's SIGN UP or LOG IN. */
    private static <T extends Activity> T open(int headerButton) {
        Activity main = Host.launch();
        // The feed header buttons appear only after the splash screen, so it polls for up to 15 s.
        assertTrue(Host.waitFor(() -> main.findViewById(headerButton) != null, 15000));
        main.findViewById(headerButton).performClick();
        // peekNextStartedActivity looks without consuming, so Host.next can still take the
        // activity.
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000));
        return Host.next(main);
    }

    private static void submit(SignIn signIn, String email, String password) {
        Host.type(signIn, R.id.userEmail, email);
        Host.type(signIn, R.id.userPassword, password);
        signIn.findViewById(R.id.submitButton).performClick();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        // Reads the app's own dialogMessage view, not a system dialog field.
        String text = ((TextView) dialog.findViewById(R.id.dialogMessage)).getText().toString();
        // Dismissed so the next check starts with no dialog showing, which the GetItem case relies
        // on.
        dialog.dismiss();
        return text;
    }

    private static String savedEmail(Activity activity) {
        // null when nothing was saved, as after a refused sign-in.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("fjuserEmail", null);
    }
}
