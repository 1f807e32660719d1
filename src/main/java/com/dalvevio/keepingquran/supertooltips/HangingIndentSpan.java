/*
 * Text span that indents the first lineCount lines of a paragraph by firstLineWidth pixels and
 * leaves later lines flush, drawing nothing in the margin. ToolTipView uses it to flow text beside
 * its buttons.
 */
package com.dalvevio.keepingquran.supertooltips;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

class HangingIndentSpan implements LeadingMarginSpan.LeadingMarginSpan2 {
    private final int firstLineWidth;
    private final int lineCount;

    HangingIndentSpan(int lineCount, int firstLineWidth) {
        this.firstLineWidth = firstLineWidth;
        this.lineCount = lineCount;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // Android passes true for the lines counted by getLeadingMarginLineCount and false for the
        // rest.
        if (first) {
            return firstLineWidth;
        }
        return 0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lineCount;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

    }
}
