/*
 * Makes a ListView measure every row at its full height, so the list can sit inside a scrolling
 * parent and be scrolled by that parent instead of by itself.
 */
package com.ts.transer.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

//在ScrollView里显示全部行的ListView
public class ListViewForScrollView extends ListView {

    public ListViewForScrollView(Context context) {
        super(context);
    }

    public ListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A measure spec stores its mode in the top two bits, so the size is shifted to fit the rest.
     * AT_MOST makes ListView add up all its rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限，展开全部内容
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
