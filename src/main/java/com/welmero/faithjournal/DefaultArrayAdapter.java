/*
 * Array adapter over DynamoDB items, each a map from attribute names to AttributeValue, that also
 * keeps two small bitmap caches, one for entries and one for authors. Each cache is a pair of
 * parallel lists that hold a list position and its bitmap. Adding an entry first drops those whose
 * position has scrolled away from the attached BlockingListView. setParentListView must be called
 * before positions can be pruned.
 */
package com.welmero.faithjournal;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultArrayAdapter extends ArrayAdapter<Map<String, AttributeValue>> {
    private BlockingListView parentListView = null;
    private ArrayList<Bitmap> bitmaps = new ArrayList<>();
    private ArrayList<Bitmap> authorBitmaps = new ArrayList<>();
    private ArrayList<Integer> ints = new ArrayList<>();
    private ArrayList<Integer> authorInts = new ArrayList<>();

    public DefaultArrayAdapter(Context context, int resource, List<Map<String, AttributeValue>> journalItems) {
        super(context,resource,journalItems);
    }

    public void setParentListView(BlockingListView blockingList) {
        parentListView = blockingList;
    }

    public void updateBitmaps(int position, Bitmap bitmap) {
        // Any exception is swallowed and also skips the add, for example when no list view is set
        // while entries exist. With an empty cache the list view is never touched.
        try {
            for (int i = 0; i < ints.size(); i++) {
                // Keeps positions from one above the first visible row to the last: with rows 10
                // to 15 visible, 9 to 15 stay, and 8 or 16 is removed. After a removal at i, both
                // lists shift left, so i-- reads the same index again; remove(int) removes by
                // index, not by value.
                if (ints.get(i) < parentListView.getFirstVisiblePosition() - 1 || ints.get(i) > parentListView.getLastVisiblePosition()) {
                    bitmaps.remove(i);
                    ints.remove(i);
                    i--;
                }
            }
            ints.add(position);
            bitmaps.add(bitmap);
        } catch (Exception ignored) {}
    }

    /**
     * Same pruning and append as updateBitmaps, applied to the separate author lists.
     */
    public void updateAuthorBitmaps(int position, Bitmap bitmap) {
        try {
            for (int i = 0; i < authorInts.size(); i++) {
                if (authorInts.get(i) < parentListView.getFirstVisiblePosition() - 1 || authorInts.get(i) > parentListView.getLastVisiblePosition()) {
                    authorBitmaps.remove(i);
                    authorInts.remove(i);
                    i--;
                }
            }
            authorInts.add(position);
            authorBitmaps.add(bitmap);
        } catch (Exception ignored) {}
    }

}
