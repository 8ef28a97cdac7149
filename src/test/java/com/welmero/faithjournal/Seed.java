/*
 * Writes test rows through the AWS SDK client into the same tables the app reads: User rows,
 * journal entries copied into every index table, and the signed-in email in default preferences.
 * The helpers s, n, ss and item build AttributeValue maps, and put sends each map as one PutItem.
 */
package com.welmero.faithjournal;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;

import org.mindrot.jbcrypt.BCrypt;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Test data, written through the AWS SDK to the stand-in, in the shape the app writes it. */
public class Seed {

    /**
     * One shared client for every put; the credentials are fixed.
     */
    public static final AmazonDynamoDBClient DB = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));

    public static AttributeValue s(String value) { return new AttributeValue().withS(value); }
    public static AttributeValue n(long value) { return new AttributeValue().withN(Long.toString(value)); }
    public static AttributeValue ss(String... values) { return new AttributeValue().withSS(Arrays.asList(values)); }

    /**
     * Takes name and value pairs; a String value becomes an S attribute and any other value must
     * already be an AttributeValue, or the cast throws.
     */
    public static Map<String, AttributeValue> item(Object... namesAndValues) {
        Map<String, AttributeValue> item = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            item.put((String) namesAndValues[i], value instanceof String ? s((String) value) : (AttributeValue) value);
        }
        return item;
    }

    public static void put(String table, Map<String, AttributeValue> item) {
        DB.putItem(new PutItemRequest().withTableName(table).withItem(item));
    }

    /** A User row as SelectStageOfLife writes it; followers and following hold "none" first. */
    public static Map<String, AttributeValue> user(String email, String name, String stage, String password, String[] followers, String[] following) {
        // BCrypt cost 4 keeps hashing quick; the sets must not be empty, hence the "none" entries.
        Map<String, AttributeValue> user = item("username", email, "bcryptPassword", BCrypt.hashpw(password, BCrypt.gensalt(4)),
                "additional", name, "dateCreated", "Jan 2014", "stageOfLife", stage,
                "followers", ss(followers), "following", ss(following), "prayingForWhom", ss("none"),
                "biography", name + "'s story", "wallpaper", "defaultWallpaper", "notificationsWanted", "true",
                "profilepic", "defaultProfile");
        put("User", user);
        return user;
    }

    public static Map<String, AttributeValue> user(String email, String name, String stage) {
        // Defaults to password "secret1" with no followers and no one followed.
        return user(email, name, stage, "secret1", new String[] {"none"}, new String[] {"none"});
    }

    /** A journal entry in every table AddNewJournalEntry publishes it to. */
    public static Map<String, AttributeValue> entry(String author, String stage, long timestamptime, String text, String... tags) {
        // The day number is the time divided by a day in milliseconds.
        Map<String, AttributeValue> entry = item("timestampdate", n(timestamptime / 86400000L), "timestamptime", n(timestamptime),
                "author", author, "tagIDs", ss(tags), "entry", text, "encouragements", ss("none"), "prayers", ss("none"),
                "numberOfEncouragements", n(0), "numberOfPrayers", n(0), "ebenezerStone", "none", "private", "false",
                "filePath", "defaultToTag", "stageOfLife", stage);
        put("JournalEntries", entry);
        // The per-user copy drops the day number and adds username as its key.
        Map<String, AttributeValue> byUser = new HashMap<>(entry);
        byUser.remove("timestampdate");
        byUser.put("username", s(author));
        put("FindJournalEntryByUser", byUser);
        Map<String, AttributeValue> byStage = new HashMap<>(byUser);
        // The plain stage row uses the stage alone as stageAndTag.
        byStage.put("stageAndTag", s(stage));
        put("FindJournalEntryByStageOfLife", byStage);
        for (String tag : tags) {
            Map<String, AttributeValue> byTag = new HashMap<>(byUser);
            byTag.put("tag", s(tag));
            // Each tag row joins stage and tag, such as "MARRIEDgrace", and goes into both the tag
            // and the stage tables.
            byTag.put("stageAndTag", s(stage + tag));
            put("FindJournalEntryByTag", byTag);
            put("FindJournalEntryByStageOfLife", byTag);
        }
        return entry;
    }

    /** A returning user: the email SplashScreen finds in the preferences. */
    public static void signedIn(String email) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the setting is in place before the splash screen starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fjuserEmail", email).commit();
    }
}
