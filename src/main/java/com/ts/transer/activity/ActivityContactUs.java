/*
 * Lets the user type a feedback message, attach up to three pictures from the gallery or camera,
 * and send them. Tapping an empty grid cell checks the runtime permissions, then offers a
 * camera-or-gallery dialog. The picked paths come back through onActivityResult into pictureList,
 * the state shared by the grid adapter, the picker limit and the upload thread. Saving sends
 * non-empty trimmed text with the pictures as Base64 and closes the screen one second after a
 * success.
 */
package com.ts.transer.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.common.MyGridView1;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.MarketUtils;
import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityContactUs extends ActivityBase implements View.OnClickListener {

    private MyGridView1 gridview_picture;
    private TextView tv_save;
    private EditText et_content;
    private Context mContext;
    private ImagePublishAdapter myadapter;
    /**
     * File paths in the order they were added; the index decides which of photo_1, photo_2 or
     * photo_3 a picture is sent in.
     */
    private ArrayList<String> pictureList;//图片集合
    /**
     * The two request codes tell gallery results from camera results in onActivityResult.
     */
    private final static int REQUEST_LIST_CODE = 0;//相册
    private final static int REQUEST_CAMERA_CODE = 1;//拍照
    /**
     * Must match the check in onRequestPermissionsResult, or a grant would never open the picker.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Set in onClick just before Feedback starts, and read there on the worker thread.
     */
    private String content;
    private String photo_1 = "", photo_2 = "", photo_3 = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_contactus);
        LinearLayout layout = findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.contact_us));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white); //设置状态栏颜色
        initView();
        pictureList = new ArrayList<>();
        myadapter = new ImagePublishAdapter(mContext);
        gridview_picture.setAdapter(myadapter);
        // Registers Glide as the loader that the picker library's screens use to show image
        // thumbnails.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }


    private void initView() {
        et_content = findViewById(R.id.et_content);
        tv_save = findViewById(R.id.tv_save);
        gridview_picture = findViewById(R.id.gridview_picture);
        tv_save.setOnClickListener(this);
        // Only a tap on an empty cell (position at or past the picture count) opens the picker.
        // With two pictures, tapping cell 2 opens it and tapping cell 0 does nothing; removal goes
        // through the delete icon.
        gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //添加图片
                if (position >= pictureList.size()) {
                    checkAndRequestPermission();
                }
            }
        });
    }

    /**
     * The method also keeps a pre-M branch that skips the checks and opens the picker directly.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the missing permissions are collected, so if storage is granted but the camera
            // is not, the request asks for CAMERA alone.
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

            // 权限都已经有了，直接选择图片
            if (lackedPermission.size() == 0) {
                choisePicture();
            }
            // 请求权限方法
            else {
                String[] requestPermission = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermission); // 将lackedPermission转换为数组
                requestPermissions(requestPermission, REQUEST_CODE_ASK_PERMISSIONS); //这个触发下面onRequestPermissionsResult这个回调
            }
        } else {
            choisePicture();
        }
    }

    /**
     * Each button launches its picker with its own request code and then dismisses the dialog; the
     * result arrives later in onActivityResult.
     */
    private void choisePicture(){
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 自定义相机配置
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false) // 单选的时候是否裁剪然后再返回，多选不裁剪
                        .build();

                // The camera screen returns a single path under the "result" extra.
                ISNav.getInstance().toCameraActivity(ActivityContactUs.this, config, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 自定义图片列表配置
                ISListConfig config = new ISListConfig.Builder()
                        // 是否多选
                        .multiSelect(true)
                        // 是否记住上次选中记录
                        .rememberSelected(false)
                        .statusBarColor(Color.parseColor("#5BCEF9"))
                        .titleBgColor(Color.parseColor("#5BCEF9"))
                        .needCamera(false)
                        .maxNum(3-pictureList.size())
                        .build();

                // 跳转到图片选择器
                ISNav.getInstance().toListActivity(ActivityContactUs.this, config, REQUEST_LIST_CODE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the loading dialog, then does the encoding and the request on a new thread; content
     * must already be set by onClick.
     */
    private void Feedback(){
        if(dialog_loading!=null) {
            dialog_loading.create().show();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because encoding images to Base64 can be slow. Only the
                // first three paths are sent, and a slot with no picture is sent empty, not with a
                // picture removed since an earlier attempt.
                photo_1 = photo_2 = photo_3 = "";
                // The index picks the slot, so pictures at index 3 or beyond would not be sent.
                for (int i = 0; i < pictureList.size(); i++) {
                    if (i == 0) {
                        photo_1 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);//转为Base64
                    } else if (i == 1) {
                        photo_2 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);//转为Base64
                    } else if (i == 2) {
                        photo_3 = MarketUtils.GetBase64ByImagePath(pictureList.get(i), 0);//转为Base64
                    }
                }

                // The three slots are always passed, with an empty string for any unused one.
                ApiClient.getApiService().FeedBack(token,content,photo_1,photo_2,photo_3).enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void data) {
                        if(dialog_loading!=null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                        // The one-second delay leaves the success toast visible before the screen
                        // closes.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 1000);
                    }

                    // On failure only the loading dialog is stopped; the text and pictures stay,
                    // so saving again resends them.
                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if(dialog_loading!=null) {
                            dialog_loading.DialogStop();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // Empty or whitespace-only text is dropped silently, with no request and no message.
        if(v==tv_save){
            content=et_content.getEditableText().toString().trim();
            if(!TextUtils.isEmpty(content)){
                Feedback();
            }
        }
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Always shows three cells. A cell whose index is below the picture count shows that picture
     * and a delete icon; any other cell hides both images, leaving an empty cell that acts as the
     * add target.
     */
    public class ImagePublishAdapter extends BaseAdapter {
        private LayoutInflater _mInflater;
        /**
         * 80dp converted to pixels for this device; used as the width and height of every cell.
         */
        private int tempW=0;
        private myHolder holder = new myHolder();

        public ImagePublishAdapter(Context context) {
            _mInflater = LayoutInflater.from(mContext);
            tempW = MarketUtils.dip2px(mContext, 80);    //根据给出的dp值换算成此设备的px值
        }

        @Override
        public int getCount() {
            // A fixed three cells, matching the three photo slots sent in Feedback.
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture_contactus, null);
                holder = new myHolder();
                holder.img_pic = convertView.findViewById(R.id.img_pic);
                holder.img_pic_del = convertView.findViewById(R.id.img_pic_del);
                holder.layout_item=convertView.findViewById(R.id.layout_item);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }
            // The sizes are set on every call because a recycled view may come in without them.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(tempW, tempW);
            holder.layout_item.setLayoutParams(linearParams);
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(tempW, tempW);
            holder.img_pic.setLayoutParams(relativeParams);
            // This is the same as position < size; with an empty list the bound is -1, so all
            // three cells are hidden.
            if (position <= pictureList.size()-1) {
                holder.img_pic_del.setVisibility(View.VISIBLE);
                holder.img_pic.setVisibility(View.VISIBLE);
                String path;//图片地址
                path = pictureList.get(position);
                File file = new File(path);
                Glide.with(mContext).load(file).into(holder.img_pic);
                // The listener is rebound on each call, so a recycled view deletes its current
                // position. Later pictures then shift down: deleting index 0 of [a, b] leaves [b],
                // and b is then sent as photo_1.
                holder.img_pic_del.setOnClickListener(new View.OnClickListener() {//删除图片
                    @Override
                    public void onClick(View v) {
                        pictureList.remove(position);
                        myadapter.notifyDataSetChanged();
                    }
                });
            } else {
                holder.img_pic_del.setVisibility(View.GONE);
                holder.img_pic.setVisibility(View.GONE);
            }
            return convertView;
        }

        public class myHolder {
            public ImageView img_pic;
            public ImageView img_pic_del;
            public RelativeLayout layout_item;
        }
    }
    /**
     * Gallery results return a path list and camera results a single path, both under "result",
     * and both are appended after the existing pictures. A cancelled pick or a null Intent leaves
     * the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            for(int i=0;i<pathList.size();i++) {
                pictureList.add(pathList.get(i));
            }
            myadapter.notifyDataSetChanged();
        }else if(requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            String path = data.getStringExtra("result");
            pictureList.add(path);
            myadapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker opens only if every requested permission was granted; any denial ends the
        // flow with no message.
        if(requestCode==REQUEST_CODE_ASK_PERMISSIONS&&grantResults!=null&&grantResults.length>0) {
            boolean is_all=true;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=PackageManager.PERMISSION_GRANTED){
                    is_all=false;
                    break;
                }
            }
            if(is_all){
                choisePicture();
            }
        }
    }
}
