/*
 * Holds the signed-in user's profile as static fields, so one shared set of values exists per
 * process and any class can read or change it.
 */
package com.welmero.faithjournal;

import java.util.ArrayList;

public class User {

    public static String currentUserName = "Faith Journal User";
    /**
     * Null until assigned, so readers must handle null.
     */
    public static String currentUserPassword = null;
    public static String currentUserEmail = null;
    public static String currentUserDateCreated = "Not available";
    public static String currentUserProfilePic = "defaultProfile";
    public static String currentStageOfLife = null;
    // To determine if the User has already signed in or not
    public static boolean currentUserAlreadyExists = false;
    public static boolean userIsLoggedIn = false;  // Just to make sure the user is 'officially' logged in.
    /**
     * These lists start empty and are shared and mutable across all readers.
     */
    public static ArrayList<String> currentFollowers = new ArrayList<String>();
    public static ArrayList<String> currentFollowing = new ArrayList<String>();
    public static ArrayList<String> currentPrayingForWhom = new ArrayList<String>();
    public static ArrayList<String> currentJournalEntries = new ArrayList<String>();
    public static String currentBiography = "Not available";
    public static String currentWallpaper = "defaultWallpaper";
    /**
     * Stored as the text "true" rather than a boolean, so compare it as a string.
     */
    public static String currentNotificationsOn = "true";
}
