/*
 * Makes a GridView measure every row at full height, so the grid can sit in a scrolling parent.
 */
package com.ts.transer.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

//在滚动布局里显示全部行的GridView
public class MyGridView extends GridView {

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The >> 2 keeps the size clear of the two mode bits of the spec. AT_MOST makes GridView add
     * up all its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限，展开全部内容
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
