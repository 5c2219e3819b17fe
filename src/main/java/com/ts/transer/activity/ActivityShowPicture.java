/*
 * Shows one image, passed in as a Base64 string in the intent extra base64Pic, with no top bar;
 * the text is stripped of a fixed prefix, decoded to a bitmap by MarketUtils and set on the single
 * ImageView.
 */
package com.ts.transer.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ts.transer.R;
import com.ts.transer.utils.MarketUtils;

public class ActivityShowPicture extends ActivityBase{
	
	private Context mContext;
	
	private String base64Pic;
	
	private ImageView img_picture;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_showpicture);
		LinearLayout mContentView = findViewById(R.id.layout);
		SetContentLayout(mContentView);
		
		super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		
		mContext = this;
		MarketUtils.setStatusBarColor(this, R.color.white);
		
		initParam();
		initView();
		setView();
	}
	
	private void initParam(){
		base64Pic = getIntent().getStringExtra("base64Pic");
	}
	
	private void initView() {
		img_picture = findViewById(R.id.img_picture);
	}
	
	private void setView() {
		// 去掉图片数据前缀后再解码
		String prexString = getResources().getString(R.string.pic_before);
		// Only the prefix length is used, not its text: with a prefix of n characters, the first n
		// characters of the extra are dropped. The extra must be present and at least that long,
		// otherwise the call throws.
		final Bitmap bitmap = MarketUtils.base64ToBitmap(base64Pic.substring(prexString.length()));
		img_picture.setImageBitmap(bitmap);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back = false;
		// 按下返回键---关闭当前页面
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}
		return back;
	}

}
