/*
 * A ListView that skips layoutChildren while a flag is set; a caller sets it, changes the data and
 * position, then clears it.
 */
package com.welmero.faithjournal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose child layout can be held off, so the data can change and the scroll position
 * be restored without the rows being laid out in between.
 */
public class BlockingListView extends ListView {

	private boolean blockLayoutChildren = false;

	public BlockingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * While true, layoutChildren() does nothing. Set it back to false to lay out again.
	 */
	public void setBlockLayoutChildren(boolean block) {
		blockLayoutChildren = block;
	}

	@Override
	protected void layoutChildren() {
		// Measuring and drawing still run while blocked; only the placing of rows waits, and
		// clearing the flag does not by itself request a new layout.
		if (!blockLayoutChildren) {
			super.layoutChildren();
		}
	}
}
