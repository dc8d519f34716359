/*
 * Makes a FrameLayout square: the frame measures as usual, then both sides take the larger
 * measured side, so 120 wide by 80 high becomes 120 by 120.
 */
package com.lantetor.navcasts.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout {

    public SquareLayout(Context context) {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Children are not measured again, so they keep their first-pass sizes.
        int m = w < h ? h : w;

        setMeasuredDimension(m, m);
    }
}
