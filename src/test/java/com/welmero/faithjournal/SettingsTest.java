/*
 * Robolectric tests of the My journal settings panel, driven through its views as a user would
 * drive them. Every test starts with openSettings, which seeds a signed-in user with stage
 * MARRIED, launches the app, opens the My journal tab and taps the settings icon. The tests then
 * type, tap, answer gallery requests and press save or a toggle. Results are read back from the
 * User row and the stored pictures through AwsStandIn, from the default shared preferences, or
 * from the dialogs the panel opens. Stored values are polled with Host.waitFor rather than read
 * right after the click.
 */
package com.welmero.faithjournal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mindrot.jbcrypt.BCrypt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.AwsStandIn;

/** The settings panel of My journal. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Runs before every test, so the statics are reset even when an earlier test left the panel
     * open with a pending stage.
     */
    @Before
    public void server() {
        Host.start();
        // Pending settings edits are statics of MyJournal; a fresh visit starts with none.
        MyJournal.settingsActive = false;
        MyJournal.newStageOfLife = "none";
    }

    /**
     * Covers every field the save button writes: it picks a 320 x 240 photo and an 800 x 600
     * wallpaper, then checks the row, the password hash and both uploaded images.
     */
    @Test
    public void savesNamePasswordBiographyPhotoAndWallpaper() throws IOException {
        String email = "ruth@example.com";
        MyJournal journal = openSettings(email);

        Host.type(journal, R.id.settingsAuthorName, "Ruth Boaz");
        Host.type(journal, R.id.password, "gleaning7");
        Host.type(journal, R.id.biography, "Where you go I will go.");
        pickPicture(journal, R.id.profilePhotoLayout, 320, 240);
        pickPicture(journal, R.id.wallpaperLayout, 800, 600);
        journal.findViewById(R.id.settingsSaveButton).performClick();

        // The name is stored in the column "additional" and is the value polled for; once it is
        // there, the rest of the row is read once and compared without further waiting.
        assertTrue(Host.waitFor(() -> "Ruth Boaz".equals(user(email).get("additional")), 10000));
        Map<String, Object> row = user(email);
        assertEquals("Where you go I will go.", row.get("biography"));
        // checkpw rehashes the plain text with the salt held in the stored hash, so a match shows
        // the typed password was hashed and stored; the next line shows another password does not
        // match.
        assertTrue(BCrypt.checkpw("gleaning7", (String) row.get("bcryptPassword")));
        assertFalse(BCrypt.checkpw("secret1", (String) row.get("bcryptPassword")));
        // Both picture columns hold the email rather than a path; the images themselves sit under
        // keys built from the same email.
        assertEquals(email, row.get("profilepic"));
        assertEquals(email, row.get("wallpaper"));
        // The uploads are polled separately, because a written row does not by itself show that
        // both objects are present.
        assertTrue(Host.waitFor(() -> AwsStandIn.object("faithapps/profilephotos/" + email + ".bmp") != null
                && AwsStandIn.object("faithapps/wallpaperpictures/" + email + ".bmp") != null, 10000));
        // Decoding with ImageIO checks that the stored bytes form a readable image of the expected
        // size, not just that an object exists.
        BufferedImage photo = ImageIO.read(new ByteArrayInputStream(AwsStandIn.object("faithapps/profilephotos/" + email + ".bmp")));
        assertEquals(100, photo.getWidth()); // the centred 100 x 100 crop of the picked picture
        assertEquals(100, photo.getHeight());
        // After the save, the next screen is a MyJournal again.
        assertEquals(MyJournal.class, Host.next(journal).getClass());
    }

    /**
     * The picture URI is a content URI with no file behind it, so its bytes come only through the
     * content resolver.
     */
    @Test
    public void savesAProfilePhotoPickedWithoutAFile() throws IOException {
        String email = "tabitha@example.com";
        MyJournal journal = openSettings(email);
        Uri picture = Uri.parse("content://media/external/images/media/17");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // A supplier is registered rather than a single stream, so every open of the URI gets a
        // new stream that starts at the first byte of the JPEG.
        shadowOf(journal.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        journal.findViewById(R.id.profilePhotoLayout).performClick();
        IntentForResult request = shadowOf(journal).getNextStartedActivityForResult();
        // Answers the gallery request with RESULT_OK and the URI as its data, in the same form a
        // gallery app reply takes.
        shadowOf(journal).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picture));
        journal.findViewById(R.id.settingsSaveButton).performClick();

        assertTrue(Host.waitFor(() -> email.equals(user(email).get("profilepic")), 10000));
        assertTrue(Host.waitFor(() -> AwsStandIn.object("faithapps/profilephotos/" + email + ".bmp") != null, 10000));
    }

    /**
     * Changes the stage through SelectStageOfLife and back, then saves only a new biography,
     * checking that the untouched name is not overwritten by what its box shows.
     */
    @Test
    public void choosesANewStageOfLifeAndKeepsTheUntouchedName() {
        String email = "naomi@example.com";
        MyJournal journal = openSettings(email);
        // MARRIED is the stage seeded in openSettings.
        assertEquals("MARRIED", text(journal, R.id.stageOfLifeText));

        journal.findViewById(R.id.stageOfLifeLayout).performClick();
        Activity select = Host.next(journal);
        assertEquals(SelectStageOfLife.class, select.getClass());
        select.findViewById(R.id.stageOfLifeEmptyNester).performClick();
        select.findViewById(R.id.stageOfLifeDoneButton).performClick();
        // Done leads to a new MyJournal activity, which must open straight onto the settings panel
        // and show the pending stage held in the MyJournal statics.
        Activity back = Host.next(select);

        assertEquals(MyJournal.class, back.getClass());
        assertTrue(back.findViewById(R.id.settings).isShown());
        assertEquals("EMPTY NESTER", text(back, R.id.stageOfLifeText));
        assertEquals("RUTH MOAB", text(back, R.id.settingsAuthorName));
        Host.type(back, R.id.biography, "Whither thou goest.");
        back.findViewById(R.id.settingsSaveButton).performClick();
        assertTrue(Host.waitFor(() -> "EMPTY NESTER".equals(user(email).get("stageOfLife")), 10000));
        // Saving also updates the static User.currentStageOfLife, not only the row.
        assertEquals("EMPTY NESTER", User.currentStageOfLife);
        // The untouched name box shows capitals; the stored name stays as it was.
        assertEquals("Whither thou goest.", user(email).get("biography"));
        assertEquals("Ruth Moab", user(email).get("additional"));
        assertEquals("Ruth Moab", User.currentUserName);
    }

    /**
     * Each tap flips three things together: the ON/OFF label, the boolean preference
     * "fjuserNotificationsStatus" and the "notificationsWanted" column, which holds the strings
     * "true" and "false".
     */
    @Test
    public void turnsNotificationsOffAndOnAgain() {
        String email = "orpah@example.com";
        MyJournal journal = openSettings(email);
        assertEquals("ON", text(journal, R.id.notificationsOnOrOff));

        journal.findViewById(R.id.notificationsStatusLayout).performClick();
        assertEquals("OFF", text(journal, R.id.notificationsOnOrOff));
        // The label and the preference change as soon as the tap is handled; only the row is
        // polled.
        assertFalse(notificationsPreference(journal));
        assertTrue(Host.waitFor(() -> "false".equals(user(email).get("notificationsWanted")), 10000));

        journal.findViewById(R.id.notificationsStatusLayout).performClick();
        assertEquals("ON", text(journal, R.id.notificationsOnOrOff));
        assertTrue(notificationsPreference(journal));
        assertTrue(Host.waitFor(() -> "true".equals(user(email).get("notificationsWanted")), 10000));
    }

    /**
     * The About dialog must close on its OK button; the legal dialog is checked only for its two
     * link texts and is left open.
     */
    @Test
    public void opensTheAboutAndLegalDialogs() {
        MyJournal journal = openSettings("boaz@example.com");

        journal.findViewById(R.id.about).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof CustomDialogAbout && about.isShowing());
        assertTrue(((TextView) about.findViewById(R.id.dialogMessage)).getText().toString()
                .contains("connect, grow, and learn from one another"));
        about.findViewById(R.id.dialogOK).performClick();
        assertFalse(about.isShowing());

        journal.findViewById(R.id.legal).performClick();
        Dialog legal = ShadowDialog.getLatestDialog();
        assertTrue(legal instanceof CustomDialogLegalClass && legal.isShowing());
        // containsAll ignores order and any extra texts, so only the presence of both titles is
        // checked.
        assertTrue(Host.texts(legal.getWindow().getDecorView()).containsAll(
                List.of("Terms of Service", "Privacy Policy")));
    }

    /** Splash with a seeded returning user (stage MARRIED) -> feed -> My journal tab -> settings icon. */
    private static MyJournal openSettings(String email) {
        Seed.user(email, "Ruth Moab", "MARRIED");
        Seed.signedIn(email);
        Activity main = Host.launch();
        main.findViewById(R.id.menuMyJournal).performClick();
        MyJournal journal = Host.next(main);
        journal.findViewById(R.id.settingsIcon).performClick();
        // isShown is true only when the panel and all its ancestors are visible, so the icon must
        // reveal the panel in this same activity.
        assertTrue(journal.findViewById(R.id.settings).isShown());
        return journal;
    }

    /** Taps the layout, checks the gallery request and answers it with a real JPEG file. */
    private static void pickPicture(Activity journal, int layoutId, int width, int height) throws IOException {
        journal.findViewById(layoutId).performClick();
        IntentForResult request = shadowOf(journal).getNextStartedActivityForResult();
        assertNotNull(request);
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // A real temporary file gives a file: URI, unlike the content URI in the test above;
        // deleteOnExit removes the file when the JVM exits.
        File jpeg = File.createTempFile("pick", ".jpg");
        jpeg.deleteOnExit();
        // A new TYPE_INT_RGB image is all black; only its width and height matter to the checks.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        shadowOf(journal).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
    }

    private static Map<String, Object> user(String email) {
        // Reads the User row keyed by the email, as a map from column name to value.
        return AwsStandIn.item("User", email, null);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean notificationsPreference(Activity activity) {
        // An absent preference reads as true, so notifications count as on until the first toggle
        // writes false.
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("fjuserNotificationsStatus", true);
    }
}
