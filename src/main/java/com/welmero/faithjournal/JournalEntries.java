/*
 * Holds journal entry data in static lists, one list per field, which any code can reach without
 * creating an instance. The getters return the live lists themselves, so adding to or clearing a
 * list through a getter changes what every other caller sees. Nothing here keeps the lists the
 * same length, so code that reads them by a shared index must add to each list in step.
 */
package com.welmero.faithjournal;

import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class JournalEntries {

    public static ArrayList<Long>           timestampdate = new ArrayList<Long>();
    public static ArrayList<Long>           timestamptime = new ArrayList<Long>();
    public static ArrayList<String>         author = new ArrayList<String>();
    /**
     * Each element is itself a list, so one element can carry several tag IDs.
     */
    public static ArrayList<ArrayList<String>> tagIDs = new ArrayList<ArrayList<String>>();
    public static ArrayList<String>         entry = new ArrayList<String>();
    public static ArrayList<String>         encouragements = new ArrayList<String>();
    public static ArrayList<String>         prayers = new ArrayList<String>();
    public static ArrayList<String>         ebenezerStone = new ArrayList<String>();
    public static ArrayList<Boolean>        isPrivate = new ArrayList<Boolean>();
    public static ArrayList<String>         filepath = new ArrayList<String>();
    /**
     * stageOfLife and journals have no getter and are reached directly through the fields.
     */
    public static ArrayList<String>         stageOfLife = new ArrayList<String>();
    public static ArrayList<RelativeLayout> journals = new ArrayList<RelativeLayout>();
    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public static LinearLayout              parentLayout;

    public static ArrayList<Long> getTimestampdate() {
        return timestampdate;
    }

    public static ArrayList<Long> getTimestamptime() {
        return timestamptime;
    }

    public static ArrayList<String> getAuthor() {
        return author;
    }

    public static ArrayList<ArrayList<String>> getTagIDs() {
        return tagIDs;
    }

    public static ArrayList<String> getEntry() {
        return entry;
    }

    public static ArrayList<String> getEncouragements() {
        return encouragements;
    }

    public static ArrayList<String> getPrayers() {
        return prayers;
    }

    public static ArrayList<String> getEbenezerStone() {
        return ebenezerStone;
    }

    public static ArrayList<Boolean> getIsPrivate() {
        return isPrivate;
    }

    public static ArrayList<String> getFilepath() {
        return filepath;
    }

}
