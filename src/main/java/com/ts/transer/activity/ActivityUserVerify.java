/*
 * Lets the user take a photo with the camera, shrink it, show it and upload it as a Base64 string
 * for photo verification. onCreate reads the stored "verified" state from sp to label the upload
 * button. A tap on the image goes through the permission checks in showCameraAction to
 * choisePicture, and onActivityResult then fills the shared photo field that a tap on tv_upload
 * sends through VerifyUser. After a successful upload the stored state becomes 3, a refresh
 * broadcast goes out and the screen closes a second later. A photo must be captured before
 * uploading, because the upload tap does nothing while photo is empty.
 */
package com.ts.transer.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ts.transer.R;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.DoubleUtils;
import com.ts.transer.utils.MarketUtils;
import com.ts.transer.utils.PictureCompressUtil;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 照片验证
 */
public class ActivityUserVerify extends ActivityBase implements View.OnClickListener{

    /**
     * Request code for the runtime permission prompt; onRequestPermissionsResult acts only on this
     * value.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private RelativeLayout layout_pic;
    private ImageView img_pic;
    private TextView tv_upload;


    private Context mContext;
    private int ScreenWidth;
    /**
     * Base64 text of the last captured image; it stays empty until onActivityResult or
     * OperatePicture sets it.
     */
    private String photo;
    //0.未认证 2.认证失败 3.审核中
    private int verified;
    /**
     * Passed to the camera screen and checked again in onActivityResult to recognise its result.
     */
    private static final int REQUEST_CAMERA_CODE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Android requires the title feature to be requested before setContentView is called.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_userverify);
        LinearLayout body_layout = findViewById(R.id.layout);
        SetContentLayout(body_layout);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.photo_verification));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels, used by initView to size the image area, so it must be read before
        // initView runs.
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        // A missing key yields 0, treated as not verified; any value other than 0, 2 or 3 keeps
        // the layout's default button text.
        verified = sp.getInt("verified", 0);
        initView();
        if (verified == 0) {//未认证状态
            tv_upload.setText(getResources().getString(R.string.upload));
        } else if (verified == 2) {//认证失败状态
            tv_upload.setText(getResources().getString(R.string.verify_failed_tip));
            tv_upload.setTextColor(getResources().getColor(R.color.textcolor_red));
        } else if (verified == 3){//审核中状态
            tv_upload.setText(getResources().getString(R.string.in_review));
            // Only blocks the button's clicks; the image tap is blocked separately in onClick by
            // the same state.
            tv_upload.setClickable(false);
        }

        // Gives the image selector library a loader that hands each path it displays to Glide.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    private void initView() {
        layout_pic = findViewById(R.id.layout_pic);
        img_pic = findViewById(R.id.img_pic);
        tv_upload = findViewById(R.id.tv_upload);
        img_pic.setOnClickListener(this);
        tv_upload.setOnClickListener(this);

        // The image area's height is 60% of the screen width minus 30dp of margin, e.g. a 1080px
        // screen at 3x density gives (1080 - 90) * 0.6 = 594px.
        int tempH = (int) ((ScreenWidth - MarketUtils.dip2px(mContext, 30.0f)) * 0.6);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, tempH);
        img_pic.setLayoutParams(params);


    }

    /**
     * Decodes the file at path and scales it to at most 1024px wide, keeping the aspect ratio. An
     * unrecognised type shows a toast and returns, and a missing file leaves the view and photo
     * unchanged.
     */
    private void OperatePicture(String path) {
        String type = MarketUtils.GetPictureType(path);
        if (TextUtils.isEmpty(type)) {
            Toast.makeText(mContext, "未能识别的图片", Toast.LENGTH_SHORT).show();
            return;
        }
        File mFile = new File(path);
        if (mFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            int picWidth = bitmap.getWidth();
            int picHeight = bitmap.getHeight();
            int tempWidth;
            if (picWidth > 1024) {
                tempWidth = 1024;
            } else {
                tempWidth = picWidth;
            }
            // Height follows the width ratio, e.g. 2048x1536 gives tempWidth 1024, a ratio of 0.5
            // and a height of 768.
            int tempHeight = (int) (picHeight * DoubleUtils.div(tempWidth, picWidth));
            Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, tempWidth, tempHeight);
            img_pic.setImageBitmap(resizeBmp);
            photo = MarketUtils.bitmapToBase64(resizeBmp);
        }

    }
    /**
     * Sends token and photo to the server, showing the loading dialog first; both callbacks stop
     * the dialog so it never stays open.
     */
    private void VerifyUser(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().verifyUser(token, photo).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                Toast toast = Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // Stores the in-review state so that reopening this screen shows in_review and
                // blocks retakes; the broadcast asks listeners to reload user info.
                editor = sp.edit();
                editor.putInt("verified", 3);
                editor.apply();
                Intent intent = new Intent();
                intent.setAction("com.ts.transer.refresh_userinfo");
                sendBroadcast(intent);
                // The 1000ms delay keeps the success toast visible before the activity closes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // Beyond stopping the dialog, failure handling is left to BaseCallback.
                super.onFail(call, t, response);
            }
        });
    }


    @Override
    public void TopLeftButtonClick() {
        //左侧按钮事件
        ActivityUserVerify.this.finish();
    }

    /**
     * The back key closes the activity itself and consumes the event; every other key gets the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode==KeyEvent.KEYCODE_BACK) {
            this.finish();
            result = true;
        }else{
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onClick(View view) {

        // Tapping the image retakes the photo unless review is pending; tapping the text uploads
        // only once a photo exists.
        if (view == img_pic) {
            if (verified != 3) {
                showCameraAction();
            }
        } else if (view == tv_upload) {
            if(!TextUtils.isEmpty(photo)) {
                VerifyUser();
            }
        }

    }

    /**
     * From Android 6.0 on, this collects whichever of the storage and camera permissions are
     * missing. With none missing it opens the camera; otherwise it requests them and waits for
     * onRequestPermissionsResult. Older versions grant permissions at install, so the camera opens
     * directly.
     */
    private void showCameraAction() {
        // 跳转到调用系统相机
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //  申请权限
            List<String> lackedPermission = new ArrayList<String>();
            if (!(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (lackedPermission.size() == 0) {
                choisePicture();
            } else {
                // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDCard，否则不要调用SDCard。
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }

    }
    private void choisePicture() {
        // Opens the camera with no crop step; the result comes back to onActivityResult under
        // REQUEST_CAMERA_CODE.
        ISCameraConfig config = new ISCameraConfig.Builder().needCrop(false).build();
        ISNav.getInstance().toCameraActivity(this, config, REQUEST_CAMERA_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a confirmed capture that carries data; a cancelled capture keeps the
        // previous photo.
        if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            Bitmap bitmap = MarketUtils.openImage(path);
            PictureCompressUtil mPictureCompressUtil = new PictureCompressUtil();
            // The bitmap goes through PictureCompressUtil.ratio with 500 by 500 before it is shown
            // and encoded, so the upload carries this smaller image.
            bitmap = mPictureCompressUtil.ratio(bitmap, 500, 500);
            img_pic.setImageBitmap(bitmap);
            photo = MarketUtils.bitmapToBase64(bitmap);
            // Restores the upload label and white colour, replacing the red failure text that
            // onCreate may have set.
            tv_upload.setText(getResources().getString(R.string.upload));
            tv_upload.setTextColor(getResources().getColor(R.color.white));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // The camera opens only when every requested permission was granted. An empty
                // result from a cancelled prompt, or any denial, does nothing, so the user must
                // tap the image again.
                if (grantResults != null && grantResults.length > 0) {
                    boolean is_all = true;
                    for (int i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            is_all = false;
                            break;
                        }
                    }
                    if (is_all) {
                        choisePicture();
                    }
                }
                break;
            default:
                break;
        }
    }
}
