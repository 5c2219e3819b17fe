/*
 * Makes a GridView for small grids measure all of its rows at full height, so a scrolling parent
 * does the scrolling.
 */
package com.ts.transer.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

//选图、点赞头像等小网格，同样展开全部行
public class MyGridView1 extends GridView {

    public MyGridView1(Context context) {
        super(context);
    }

    public MyGridView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size is shifted right by two so it fits beside the mode bits in the spec. AT_MOST makes
     * every row count toward the height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不受限，展开全部内容
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
