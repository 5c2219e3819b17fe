/*
 * Registration screen that collects a nickname, an email, a password and up to three pictures,
 * then creates the account on the server. The nickname and the email are checked with the server
 * as soon as each field loses focus, and any error it returns is shown under that field. Picture
 * paths come back from the picker or the camera through onActivityResult into pictureList.
 * ImagePublishAdapter shows that list in a fixed three-slot grid, and RegisterUser later reads the
 * same list to Base64-encode the images. onCreate must run initView and measure ScreenWidth before
 * it builds the adapter, because the adapter's constructor uses that width.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.common.MyGridView1;
import com.ts.transer.model.CheckInfo;
import com.ts.transer.model.UserInfo;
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

/**
 * Handles the clicks of the back icon, the three clear icons, the password eye and the register
 * button itself; initView sets this activity as the listener for each of them.
 */
public class ActivityRegister extends ActivityBase implements OnClickListener {
    private Context mContext;
    private MyGridView1 gridview_picture;
    private ImageView img_top_back, img_del_username, img_del_email, img_see_pwd, img_del_pwd;
    private TextView tv_reg, tv_username_tip, tv_email_tip, tv_pwd_tip;
    private EditText et_username, et_email, et_pwd;

    private ImagePublishAdapter myadapter;
    /**
     * Display width in pixels, read once in onCreate. ImagePublishAdapter uses it to size each of
     * the three grid slots.
     */
    private int ScreenWidth;
    private static final int REQUEST_LIST_CODE = 0;
    private static final int REQUEST_CAMERA_CODE = 1;
    /**
     * Paths of the chosen pictures, in slot order. Index 0, 1 and 2 become photo_1, photo_2 and
     * photo_3 in RegisterUser, and the grid shows entry i in slot i.
     */
    private ArrayList<String> pictureList;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * These fields hold the last values taken from the inputs. The focus listeners and the
     * register button refresh them, and the clear icons reset them, so the server calls send what
     * was read at that moment.
     */
    private String nickname = "", email = "", password = "", photo_1 = "", photo_2 = "", photo_3 = "";
    private int pwd_can_see = 1;    // 1:可见  0:不可见

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android accepts requestWindowFeature only before setContentView, so these two calls must
        // stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);

        LinearLayout layout = findViewById(R.id.layout);
        SetContentLayout(layout);

        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        mContext = this;
        MarketUtils.setStatusBarColor(this, R.color.white);

        // The width is needed before the adapter is built a few lines below.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        ScreenWidth = wm.getDefaultDisplay().getWidth();
        initView();

        // The list is created before the adapter, whose getView reads it. The grid's click
        // listener also reads it, but only once the user taps.
        pictureList = new ArrayList<String>();
        myadapter = new ImagePublishAdapter(mContext);
        gridview_picture.setAdapter(myadapter);

        // Registers Glide as the loader the picker library uses for its thumbnails, so pictures
        // can be shown once a picker screen opens.
        ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
    }

    /**
     * Looks up every view, then wires the click, text and focus listeners. It must run before
     * anything uses gridview_picture or the text fields.
     */
    private void initView() {
        img_top_back = findViewById(R.id.img_top_back);
        gridview_picture = findViewById(R.id.gridview_picture);
        img_del_username = findViewById(R.id.img_del_username);
        et_username = findViewById(R.id.et_username);
        img_del_email = findViewById(R.id.img_del_email);
        et_email = findViewById(R.id.et_email);
        img_see_pwd = findViewById(R.id.img_see_pwd);
        img_del_pwd = findViewById(R.id.img_del_pwd);
        et_pwd = findViewById(R.id.et_pwd);
        tv_reg = findViewById(R.id.tv_reg);
        tv_username_tip = findViewById(R.id.tv_username_tip);
        tv_email_tip = findViewById(R.id.tv_email_tip);
        tv_pwd_tip = findViewById(R.id.tv_pwd_tip);

        img_top_back.setOnClickListener(this);
        img_del_username.setOnClickListener(this);
        img_del_email.setOnClickListener(this);
        img_see_pwd.setOnClickListener(this);
        img_del_pwd.setOnClickListener(this);
        tv_reg.setOnClickListener(this);

        // The adapter always reports three slots, so positions run from 0 to 2. A tap reaches the
        // picker only on an empty slot. For example, with two pictures only position 2 opens it,
        // and with three pictures no slot does.
        gridview_picture.setOnItemClickListener(new OnItemClickListener() {
            @Override
            @RequiresApi(api = 23)
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= pictureList.size()) {
                    checkAndRequestPermission();
                }
            }
        });
        // Each of the three text watchers shows its clear icon while the field has text and hides
        // it (INVISIBLE, keeping its space) once the field is empty.
        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    img_del_username.setVisibility(View.INVISIBLE);
                } else {
                    img_del_username.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    img_del_email.setVisibility(View.INVISIBLE);
                } else {
                    img_del_email.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        et_pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty(s)) {
                    img_del_pwd.setVisibility(View.INVISIBLE);
                } else {
                    img_del_pwd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The nickname is checked only when focus leaves the field and the trimmed text is not
        // empty. The trimmed value is also kept in nickname for later use.
        et_username.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    nickname = et_username.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(nickname)) {
                        CheckUserName();
                    }
                }
            }
        });
        // The email check works the same way as the nickname check: it runs on focus loss, skips
        // blank input and stores the trimmed text in email.
        et_email.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    email = et_email.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(email)) {
                        CheckEmail();
                    }
                }
            }
        });
    }

    /**
     * Opens the picture chooser right away when all three permissions are held. Otherwise it asks
     * only for the missing ones, and onRequestPermissionsResult reopens the flow under
     * REQUEST_CODE_ASK_PERMISSIONS.
     */
    @RequiresApi(api = 23)
    private void checkAndRequestPermission() {
        // Below Android M, permissions are granted at install time, so the chooser opens with no
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = new ArrayList<String>();
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.CAMERA);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            // An empty list means storage read, camera and storage write are all granted.
            if (lackedPermission.size() == 0) {
                choisePicture();
            } else {
                // 有权限没有通过，需要申请
                String[] requestPermissions = new String[lackedPermission.size()];
                lackedPermission.toArray(requestPermissions);
                requestPermissions(requestPermissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            choisePicture();
        }
    }

    /**
     * Shows a dialog offering either the camera or the gallery list. Each button dismisses the
     * dialog after starting its picker, and the result comes back with its own request code.
     */
    private void choisePicture() {
        Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
        builder.setCannel(true);
        builder.setCameraButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The camera returns one uncropped photo under REQUEST_CAMERA_CODE. That photo
                // fills the single empty slot that was tapped.
                ISCameraConfig config = new ISCameraConfig.Builder()
                        .needCrop(false)
                        .build();
                ISNav.getInstance().toCameraActivity(ActivityRegister.this, config, REQUEST_CAMERA_CODE);
                dialog.dismiss();
            }
        });
        builder.setListButton(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // maxNum caps the selection at the free slots. For example, with one picture
                // already chosen, 3 - 1 = 2 more can be picked. rememberSelected(false) starts
                // every visit with nothing pre-selected.
                ISListConfig config = new ISListConfig.Builder()
                        .multiSelect(true)
                        .rememberSelected(false)
                        .statusBarColor(Color.parseColor("#5BCEF9"))
                        .titleBgColor(Color.parseColor("#5BCEF9"))
                        .needCamera(false)
                        .maxNum(3 - pictureList.size())
                        .build();

                ISNav.getInstance().toListActivity(ActivityRegister.this, config, REQUEST_LIST_CODE);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Applies the state in pwd_can_see: 1 shows the password as plain text with the open-eye icon,
     * and 0 masks it with the closed-eye icon. The method is not called at startup, so the first
     * tap of the eye switches to the masked state.
     */
    private void setView_pwd_see() {
        if (pwd_can_see == 1) {
            img_see_pwd.setImageResource(R.mipmap.ic_pwd_see);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text.
            et_pwd.setSelection(et_pwd.getText().length());
        } else if (pwd_can_see == 0) {
            img_see_pwd.setImageResource(R.mipmap.ic_pwd_see_not);
            et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            et_pwd.setSelection(et_pwd.getText().length());
        }
    }

    /**
     * Sends the stored nickname to the server. An empty error in the reply hides the tip, and a
     * non-empty one is shown as the tip text.
     */
    private void CheckUserName() {
        ApiClient.getApiService().CheckNickname(nickname).enqueue(new BaseCallback<CheckInfo>() {
            @Override
            protected void onSuccess(Call<Result<CheckInfo>> call, CheckInfo data) {
                if (TextUtils.isEmpty(data.error)) {
                    tv_username_tip.setVisibility(View.GONE);
                } else {
                    tv_username_tip.setVisibility(View.VISIBLE);
                    tv_username_tip.setText(data.error);
                }
            }

            // On failure nothing changes, so the tip keeps whatever state the last successful
            // check left.
            @Override
            protected void onFail(Call<Result<CheckInfo>> call, @Nullable Throwable t, @Nullable Response<Result<CheckInfo>> response) {

            }
        });
    }

    /**
     * Same flow as CheckUserName, but for the stored email and tv_email_tip.
     */
    private void CheckEmail() {
        ApiClient.getApiService().CheckEmail(email).enqueue(new BaseCallback<CheckInfo>() {
            @Override
            protected void onSuccess(Call<Result<CheckInfo>> call, CheckInfo data) {
                if (TextUtils.isEmpty(data.error)) {
                    tv_email_tip.setVisibility(View.GONE);
                } else {
                    tv_email_tip.setVisibility(View.VISIBLE);
                    tv_email_tip.setText(data.error);
                }
            }

            // A failed email check likewise leaves tv_email_tip as it was.
            @Override
            protected void onFail(Call<Result<CheckInfo>> call, @Nullable Throwable t, @Nullable Response<Result<CheckInfo>> response) {

            }
        });
    }

    /**
     * Shows the loading dialog, then builds the request on a worker thread because reading and
     * Base64-encoding up to three image files is slow.
     */
    private void RegisterUser() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Index 0, 1 and 2 go to photo_1, photo_2 and photo_3; any entry past the third is
                // not sent, nor a picture removed since an earlier attempt.
                photo_1 = photo_2 = photo_3 = "";
                for (int i = 0; i < pictureList.size(); i++) {
                    if (i == 0) {
                        photo_1 = MarketUtils.imageToBase64(pictureList.get(i));
                    } else if (i == 1) {
                        photo_2 = MarketUtils.imageToBase64(pictureList.get(i));
                    } else if (i == 2) {
                        photo_3 = MarketUtils.imageToBase64(pictureList.get(i));
                    }
                }
                // The password is passed through MarketUtils.encrypt before it is sent. The other
                // fields go as stored, and any photo field without a picture stays empty.
                ApiClient.getApiService().CreateUser(nickname, email, MarketUtils.encrypt(password), photo_1, photo_2, photo_3).enqueue(new BaseCallback<UserInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        tv_reg.setClickable(true);
                        // On success the returned user is saved as logged in. The app then moves
                        // to ActivityMoreInfo, and finish removes this screen from the back stack.
                        MarketUtils.SaveUserInfo_Login(sp, data);
                        Intent intent = new Intent();
                        intent.setClass(ActivityRegister.this, ActivityMoreInfo.class);
                        startActivity(intent);
                        finish();
                    }

                    // On failure the loading dialog is stopped and the button re-enabled, then
                    // BaseCallback's own failure handling runs.
                    @Override
                    protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        tv_reg.setClickable(true);
                        super.onFail(call, t, response);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v == img_top_back) {
            finish();
        } else if (v == img_del_username) {
            nickname = "";
            et_username.setText("");
        } else if (v == img_del_email) {
            email = "";
            et_email.setText("");
        } else if (v == img_del_pwd) {
            password = "";
            et_pwd.setText("");
        } else if (v == img_see_pwd) {
            // Toggles pwd_can_see between 1 and 0 and redraws the field to match.
            if (pwd_can_see == 1) {
                pwd_can_see = 0;
                setView_pwd_see();
            } else if (pwd_can_see == 0) {
                pwd_can_see = 1;
                setView_pwd_see();
            }
        } else if (v == tv_reg) {
            // Registration starts only when the trimmed nickname, email and password are all
            // non-empty and at least one picture is chosen. If any check fails, nothing happens
            // and no message is shown. The password is trimmed too, so leading and trailing spaces
            // are never sent.
            nickname = et_username.getEditableText().toString().trim();
            if (!TextUtils.isEmpty(nickname)) {
                email = et_email.getEditableText().toString().trim();
                if (!TextUtils.isEmpty(email)) {
                    password = et_pwd.getEditableText().toString().trim();
                    if (!TextUtils.isEmpty(password)) {
                        if (pictureList != null && pictureList.size() != 0) {
                            RegisterUser();
                        }
                    }
                }
            }
        }
    }

    /**
     * Back closes the screen and returns true, so the event counts as handled. Every other key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    /**
     * Both picker results are read only when the result is RESULT_OK and carries data. A cancelled
     * picker leaves the list unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The gallery returns a list of paths under "result". They are appended in order after the
        // pictures already chosen, and then the grid is redrawn.
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            for (int i = 0; i < pathList.size(); i++) {
                pictureList.add(pathList.get(i));
            }
            myadapter.notifyDataSetChanged();
        } else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            // The camera returns a single path under "result", which is appended as the next
            // picture.
            String path = data.getStringExtra("result");
            pictureList.add(path);
            myadapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the chooser only if every requested permission was granted. If any was denied, or the
     * result array is empty, the tap has no further effect.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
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
        }
    }

    /**
     * Grid adapter with three fixed slots. Slot i shows pictureList entry i with a delete icon,
     * and the remaining slots hide both images.
     */
    public class ImagePublishAdapter extends BaseAdapter {
        myHolder holder = new myHolder();
        private LayoutInflater _mInflater;
        private int tempW = 0, tempH = 0;

        public ImagePublishAdapter(Context context) {
            _mInflater = LayoutInflater.from(mContext);
            // Width and height of each slot. For example, with a 1080 px screen and dip2px
            // returning 120, each slot is (1080 - 120) / 3 = 320 px wide and (int)(320 * 1.36) =
            // 435 px high.
            tempW = (ScreenWidth - MarketUtils.dip2px(mContext, 40)) / 3;
            tempH = (int) (tempW * 1.36);
        }

        /**
         * Always three, whatever the list size, so empty slots stay on screen as tap targets for
         * adding pictures.
         */
        @Override
        public int getCount() {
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

        /**
         * Reuses convertView and its tagged holder when one is given, and inflates a new item only
         * otherwise. It then applies the slot size to both the item layout and the image.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _mInflater.inflate(R.layout.item_add_picture, null);
                holder = new myHolder();
                holder.img_pic = convertView.findViewById(R.id.img_pic);
                holder.img_pic_del = convertView.findViewById(R.id.img_pic_del);
                holder.layout_item = convertView.findViewById(R.id.layout_item);
                convertView.setTag(holder);
            } else {
                holder = (myHolder) convertView.getTag();
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(tempW, tempH);
            holder.layout_item.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempH);
            holder.img_pic.setLayoutParams(params1);

            // The slot holds a picture only while its position is below the list size. For
            // example, with two pictures, positions 0 and 1 show images and position 2 is empty.
            if (position <= pictureList.size() - 1) {
                holder.img_pic_del.setVisibility(View.VISIBLE);
                holder.img_pic.setVisibility(View.VISIBLE);
                String path = pictureList.get(position);
                File file = new File(path);
                Glide.with(mContext).load(file).into(holder.img_pic);
                // The listener captures this call's position. Deleting shifts later pictures down
                // one slot, and the refresh rebinds every slot with fresh positions.
                holder.img_pic_del.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pictureList.remove(position);
                        myadapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Empty slots hide the image and the delete icon. A stale picture from a reused
                // view therefore never shows in an empty slot.
                holder.img_pic_del.setVisibility(View.GONE);
                holder.img_pic.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * View holder stored as the tag of each inflated item, so getView can skip repeated
         * findViewById lookups.
         */
        public class myHolder {
            public ImageView img_pic, img_pic_del;
            public RelativeLayout layout_item;
        }
    }
}
