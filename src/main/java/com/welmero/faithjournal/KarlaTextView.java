/*
 * A TextView that loads a font from the app's assets and sets it as its typeface in each of its
 * three constructors, so the font applies whether the view is built in code or inflated from a
 * layout.
 */
package com.welmero.faithjournal;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class KarlaTextView extends TextView {

    public KarlaTextView(Context context){
        super(context);
        c=context;
        // createFromAsset reads the font again for every view created, and it throws if the asset
        // path is missing.
        Typeface tfs = Typeface.createFromAsset(c.getAssets(),
                "fonts/karla_regular.ttf");
        this.setTypeface(tfs);
    }

    public KarlaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c=context;
        Typeface tfs = Typeface.createFromAsset(c.getAssets(),
                "fonts/karla_regular.ttf");
        this.setTypeface(tfs);
    }

    public KarlaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        c=context;
        Typeface tfs = Typeface.createFromAsset(c.getAssets(), "fonts/karla_regular.ttf");
        this.setTypeface(tfs);
    }

    private Context c;
}
