/*
 * RelativeLayout that hosts tooltips: addTooltip creates a ToolTipView, binds it to the builder
 * options and anchor, adds it as a child and returns it, while the latest anchor is kept for
 * getSelectedverses.
 */
package com.dalvevio.keepingquran.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalvevio.keepingquran.util.AnchorRect;

public class ToolTipRelativeLayout extends RelativeLayout {

    private AnchorRect selectedVerses;

    public ToolTipRelativeLayout(Context context) {
        super(context);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolTipRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AnchorRect getSelectedverses() {
        return selectedVerses;
    }

    /**
     * Adds a tooltip for the given anchor and remembers the anchor as the
     * selected verses.
     */
    public ToolTipView addTooltip(ToolTipBuilder options, AnchorRect anchor) {
        selectedVerses = anchor;
        ToolTipView ttv = new ToolTipView(getContext());
        ttv.bind(options, anchor);
        // addView converts the child's LinearLayout params into RelativeLayout params, which
        // ToolTipView's onPreDraw and moveTo cast to.
        addView(ttv);
        return ttv;
    }

}
