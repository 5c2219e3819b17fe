/*
 * Shows a bottom sheet that lists each string of defaultArr as a tappable row, with one row
 * highlighted as the current pick, plus a confirm button that broadcasts the pick. choiseIndex is
 * 1-based and shared by the row listeners, setView and the confirm handler. Tapping a row stores
 * its position plus one and rebuilds every row so the highlight moves. Confirm sends a broadcast
 * whose action depends on type, carrying choiseIndex as "index", then dismisses. For any other
 * type, confirm does nothing and the dialog stays open.
 */
package com.ts.transer.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

public class Dialog_DanXuan extends Dialog {

    public Dialog_DanXuan(Context context, int themeResId) {//context上下文对象
        super(context, themeResId);//themeResId  自定义DIALOG的样式
    }

    public static class Builder {

        private Context context;
        private boolean isCannel = true;
        /**
         * Chooses the confirm broadcast action; only "relationship" and "orientation" are handled.
         */
        private String type;
        private String[] defaultArr;
        /**
         * 1-based; 0 or any value above defaultArr.length highlights no row, and confirm then
         * sends that value unchanged.
         */
        private int choiseIndex;
        /**
         * Kept as a field so that setView, called again from a row's click listener, can rebuild
         * the same container.
         */
        private LinearLayout layout_info;

        public Builder(Context context, String type, String[] defaultArr, int choiseIndex) {
            this.context = context;
            this.type = type;
            this.defaultArr = defaultArr;
            this.choiseIndex = choiseIndex;
        }

        public void setCannel(boolean isCannel) {
            this.isCannel = isCannel;
        }

        public Dialog_DanXuan create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);//填充器
            // 实例化Dialog样式
            final Dialog_DanXuan dialog = new Dialog_DanXuan(context, R.style.dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(isCannel);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.share_animation);
            View layout = inflater.inflate(R.layout.dialog_danxuan, null);//填充对话框的布局
            // Must be assigned before setView runs, since setView clears and refills this
            // container.
            layout_info = layout.findViewById(R.id.layout_info);
            TextView tv_confirm = layout.findViewById(R.id.tv_confirm);

            setView();

            tv_confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with type "orientation" and the third row tapped, the broadcast
                    // carries index 3.
                    if (type.equals("relationship")) {
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.update_relationship");
                        intent.putExtra("index", choiseIndex);
                        context.sendBroadcast(intent);//更新信息
                        dialog.dismiss();

                    } else if (type.equals("orientation")) {
                        Intent intent = new Intent();
                        intent.setAction("com.ts.transer.update_orientation");
                        intent.putExtra("index", choiseIndex);
                        context.sendBroadcast(intent);//更新信息
                        dialog.dismiss();
                    }

                }
            });



            window.setContentView(layout);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            return dialog;
        }

        private void setView(){
            // Clearing first means each rebuild leaves exactly defaultArr.length rows instead of
            // appending duplicates.
            layout_info.removeAllViewsInLayout();

            int dp_20 = MarketUtils.dip2px(context, 20);

            LinearLayout.LayoutParams lp_info = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (int i = 0; i < defaultArr.length; i++){
                TextView tv_info = new TextView(context);
                tv_info.setLayoutParams(lp_info);
                tv_info.setPadding(0, dp_20, 0, dp_20);
                tv_info.setText(defaultArr[i]);
                tv_info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tv_info.setGravity(Gravity.CENTER);
                // Example: choiseIndex 2 highlights the row with i == 1, the second string.
                if(i == choiseIndex - 1){
                    tv_info.setTextColor(context.getResources().getColor(R.color.textcolor_blue));
                }else{
                    tv_info.setTextColor(context.getResources().getColor(R.color.textcolor_black));
                }

                // A final copy of the loop index is needed for the anonymous listener to capture
                // it.
                final int finalI = i;
                tv_info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding one keeps the stored value 1-based to match the highlight check;
                        // the following setView call redraws the colors.
                        choiseIndex = finalI + 1;
                        setView();
                    }
                });
                layout_info.addView(tv_info);
            }
        }

    }

}
