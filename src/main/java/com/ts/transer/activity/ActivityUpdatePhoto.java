/*
 * Lets the user edit a grid of up to nine profile photos and save the result. photoList_new is the
 * working list that everything shares: the adapter draws it, the delete buttons and picker results
 * change it, and UpdateUserPhoto reads it to build the upload. Entries of type 1 are local picture
 * paths picked from the camera or gallery, and entries of type 2 are stored photos known by id.
 * Adding a picture first checks runtime permissions, then opens a chooser dialog, then the picker
 * screen, and its result comes back through onActivityResult. Saving sends the request from a
 * worker thread, then refetches the user info, broadcasts a refresh and closes the screen.
 */
package com.ts.transer.activity;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.ts.transer.R;
import com.ts.transer.common.Dialog_ChoisePicture;
import com.ts.transer.common.MyGridView;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.net.ApiClient;
import com.ts.transer.net.BaseCallback;
import com.ts.transer.net.Result;
import com.ts.transer.utils.GlideCenterCropRoundCornerTransform;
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

public class ActivityUpdatePhoto extends ActivityBase implements View.OnClickListener {
	
	/**
	 * Photos parsed from preferences; used only to seed photoList_new.
	 */
	private List<PhotoInfo> photoList_old;
	/**
	 * Working list in upload order; its size decides how many grid cells show a picture and how
	 * many more the gallery may add.
	 */
	private List<PhotoInfo> photoList_new;
	
    private Context mContext;
    private MyGridView gridview_picture;
    private PhotoAdapter photoAdapter;
    /**
     * Paths of local pictures added in this session, kept in step with the type 1 entries;
     * deleting a picture removes its path here too.
     */
    private ArrayList<String> pictureVec;
    private TextView tv_save;
    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int REQUEST_CAMERA_CODE = 1;
    private static final int REQUEST_LIST_CODE = 0;

    private int ScreenWidth;
    
    /**
     * Matched in onRequestPermissionsResult to resume opening the chooser.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
	
    /**
     * Ids of removed stored photos, each followed by a comma, e.g. "12,15,"; the last comma is cut
     * only on a copy at send time.
     */
    private String delete_photo_ids = "";
    /**
     * photo_1 to photo_9 are upload slots filled in list order; any slot past the end of the list
     * is sent as an empty string.
     */
    private String photo_1 = "";
    private String photo_2 = "";
    private String photo_3 = "";
    private String photo_4 = "";
    private String photo_5 = "";
    private String photo_6 = "";
    private String photo_7 = "";
    private String photo_8 = "";
    private String photo_9 = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.activity_updatephoto);
		LinearLayout container = findViewById(R.id.layout);
		// The base class header is set up before super.onCreate runs.
		SetContentLayout(container);
		super.showTopLayout(true);
		super.showTopTextOrImage(1);
        super.setTopTitle(getResources().getString(R.string.photos));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.ic_back);
        super.onCreate(savedInstanceState);
        
        mContext = this;
        
        MarketUtils.setStatusBarColor(this, R.color.white);
        
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		// Read before setView creates the adapter, whose constructor sizes cells from this width.
		ScreenWidth = wm.getDefaultDisplay().getWidth();
		
		pictureVec = new ArrayList<String>();
		
		// On a new instance this list is still null, so the JSON stored under "photos" is parsed.
		if(photoList_old == null || photoList_old.size()<= 0)
		{
			String photos = sp.getString("photos", "");
			
			photoList_old = MarketUtils.GetPhotoListByJson(photos);
		}
		
		photoList_new = new ArrayList<>();
		
		// A copy, so adding and deleting pictures change only the working list.
		photoList_new.addAll(photoList_old);
		
		initView();
		
		setView();
		
		// Gives the picker screens a Glide loader for thumbnails; a picker opens only on a later
		// grid tap, after this line has run.
		ISNav.getInstance().init(new ImageLoader() {
            @Override
            public void displayImage(Context context, String path, ImageView imageView) {
                Glide.with(context).load(path).into(imageView);
            }
        });
	}
	
    private void initView() {
    	
    	gridview_picture = this.findViewById(R.id.gridview_picture);
    	tv_save = this.findViewById(R.id.tv_save);
    	tv_save.setOnClickListener(this);
    	gridview_picture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.M)
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cells past the existing photos act as the "add picture" slot
				if(position>=photoList_new.size())
				{
					// Opens the chooser directly, or after the permission request is answered.
					checkAndRequestPermission();
				}				
			}
		});
    }
    
    
    /**
     * The first call creates and attaches the adapter; each later call just redraws the grid from
     * photoList_new.
     */
    private void setView() {
    	if(photoAdapter != null)
    	{
    		photoAdapter.notifyDataSetChanged();
    	}
    	else
    	{
    		photoAdapter = new PhotoAdapter();
    		gridview_picture.setAdapter(photoAdapter);
    	}
    }
    
	/**
	 * Collects whichever of the three permissions are missing; if none are missing the chooser
	 * opens at once, otherwise the request result decides. Below API 23 permissions are granted at
	 * install, so the chooser opens directly.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void checkAndRequestPermission() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

			// 权限都已经有了.
			if (lackedPermission.size() == 0) {
				choisePicture();
			} else {
				// 请求权限方法.
				String[] requestPermissions = new String[lackedPermission.size()];
				lackedPermission.toArray(requestPermissions);
				requestPermissions(requestPermissions,
						REQUEST_CODE_ASK_PERMISSIONS);
			}

		} else {
			choisePicture();
		}
	}
    
    private void choisePicture()
    {
    	Dialog_ChoisePicture.Builder builder = new Dialog_ChoisePicture.Builder(mContext);
    	builder.setCannel(true);
		//选择拍照按钮
		builder.setCameraButton(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No cropping, so the picker returns the captured photo's path as it is.
				ISCameraConfig config = new ISCameraConfig.Builder()
	                    .needCrop(false)
	                    .build();

				ISNav.getInstance().toCameraActivity(ActivityUpdatePhoto.this, config, REQUEST_CAMERA_CODE);
				dialog.dismiss();
			}
		});
		
		//选择相册按钮
		builder.setListButton(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ISListConfig config = new ISListConfig.Builder()
	                    .multiSelect(true)
	                    .rememberSelected(false)
	                    .statusBarColor(Color.parseColor("#5BCEF9"))
	                    .titleBgColor(Color.parseColor("#5BCEF9"))
	                    .needCamera(false)
	                    .maxNum(9-photoList_new.size())
	                    .build();
				ISNav.getInstance().toListActivity(ActivityUpdatePhoto.this, config, REQUEST_LIST_CODE);
				dialog.dismiss();
			}
		});

        builder.create().show();
    }
    
    /**
     * Always shows nine cells: positions below the list size show a photo with a delete button,
     * and the remaining cells are empty slots that open the picker when tapped.
     */
    public class PhotoAdapter extends BaseAdapter
    {
    	private int tempW = 0;
    	private int tempH = 0;

    	public class myHolder
    	{
    		public ImageView img_pic;
    		public ImageView img_pic_del;
    		public RelativeLayout layout_item;
    	}
    	
        private myHolder holder = new myHolder();
        private LayoutInflater _mInflater;
    	
    	public PhotoAdapter()
    	{
    		_mInflater = LayoutInflater.from(mContext);
			// Three columns share the screen width less 40dp; e.g. a 1080 px screen where 40dp is
			// 120 px gives 320 px wide cells, and 320 × 1.36 = 435.2 is truncated to 435 px high.
			tempW = (ScreenWidth-MarketUtils.dip2px(mContext, 40.0F))/3;
			tempH = (int) (tempW*1.36);
    	}
		@Override
		public int getCount() {
			// Fixed at nine cells whatever the list size.
			return 9;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the PhotoInfo.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			 // A new view stores its holder as the tag, and a recycled view reads it back, so
			 // child lookups happen once per view.
			 if (convertView == null) {
				 convertView = _mInflater.inflate(
                         R.layout.item_add_picture, null);
				 holder=new myHolder();    
				 holder.img_pic= convertView.findViewById(R.id.img_pic);   
				 holder.img_pic_del = convertView.findViewById(R.id.img_pic_del);
				 holder.layout_item = convertView.findViewById(R.id.layout_item);
				 convertView.setTag(holder); 
			 }
			 else 
			 {    
				 holder = (myHolder) convertView.getTag();   
			 }
			 // Sizes are set again on every bind, recycled views included.
			 LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(tempW, tempH);   
			 holder.layout_item.setLayoutParams(params);
			 
			 RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(tempW, tempH);
			 holder.img_pic.setLayoutParams(params1); 
			 
			 // Same as position < photoList_new.size().
			 if(position<=photoList_new.size()-1)
			 {	
				 final PhotoInfo photoInfo = photoList_new.get(position);
				 String path = photoList_new.get(position).url;
				 
				 holder.img_pic_del.setVisibility(View.VISIBLE);
				 
				 // Type 1 entries are local files and load through File; every other type loads
				 // its url string. Disk caching is off in both branches.
				 if(photoInfo.type == 1)
				 {
					 File file = new File(path);
					 RequestOptions options=new RequestOptions()      
				                .diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideCenterCropRoundCornerTransform(10))
				                .placeholder(R.drawable.main_pic_default);      
				                Glide.with(mContext).load(file).apply(options).into(holder.img_pic);
				 }
				 else
				 {
					 RequestOptions options=new RequestOptions()      
				                .diskCacheStrategy(DiskCacheStrategy.NONE)
								.transform(new GlideCenterCropRoundCornerTransform(10))
				                .placeholder(R.drawable.main_pic_default);      
				                Glide.with(mContext).load(path).apply(options).into(holder.img_pic);
				 }

				 
				 // The listener keeps this bind's position and entry; notifyDataSetChanged rebinds
				 // every cell, so the positions in use always match the list after each removal.
				 holder.img_pic_del.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(photoInfo.type == 1)
						{
							// Removes only the first matching path, so if the same path was added
							// twice, one copy stays.
							for(int i=0; i<pictureVec.size(); i++)
							{
								
								if(pictureVec.get(i).equals(photoInfo.url))
								{
									pictureVec.remove(i);
									break;
								}
							}
							
							photoList_new.remove(position);
						}
						else if(photoInfo.type == 2)
						{
							photoList_new.remove(position);
							// Stored photos are also queued for deletion on the server,
							// comma-terminated.
							delete_photo_ids = delete_photo_ids+photoInfo.id+",";
						}
						
						photoAdapter.notifyDataSetChanged();
					}
				});
			 }
			 else
			 {
				 // Clears the image that a recycled view could still be showing from an earlier
				 // photo cell.
				 holder.img_pic_del.setVisibility(View.GONE);
				 holder.img_pic.setImageDrawable(null);
			 }
			 
			return convertView;
		}
    	
    }
    
	/**
	 * Shows the loading dialog, then builds the upload on a worker thread, where local files are
	 * encoded as Base64, and enqueues the request.
	 */
	private void UpdateUserPhoto()
	{
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				
				// One string per entry in list order: Base64 of the image file, rotated by its
				// degree, for type 1, and the id as text for type 2.
				List<String> dataList = new ArrayList<>();
				
				for(int i=0; i<photoList_new.size(); i++)
				{
					PhotoInfo model = photoList_new.get(i);
					
					if(model.type == 1)
					{
						dataList.add(MarketUtils.GetBase64ByImagePath(model.url, model.degree));	
					}
					else if(model.type == 2)
					{
						dataList.add(String.valueOf(photoList_new.get(i).id));
					}
				}
				
				// Each test checks whether index k exists; e.g. 4 strings fill photo_1 to photo_4
				// and set photo_5 to photo_9 to "".
				if(dataList.size()-1>=0)
				{
					photo_1 = (dataList.get(0));
				}
				else{
					photo_1 = "";
				}
				
				if(dataList.size()-1>=1)
				{
					photo_2 = (dataList.get(1));
				}
				else{
					photo_2 = "";
				}
				
				if(dataList.size()-1>=2)
				{
					photo_3 = (dataList.get(2));
				}
				else{
					photo_3 = "";
				}
				
				if(dataList.size()-1>=3)
				{
					photo_4 = (dataList.get(3));
				}
				else{
					photo_4 = "";
				}
				
				if(dataList.size()-1>=4)
				{
					photo_5 = (dataList.get(4));
				}
				else{
					photo_5 = "";
				}
				
				if(dataList.size()-1>=5)
				{
					photo_6 = (dataList.get(5));
				}
				else{
					photo_6 = "";
				}
				
				if(dataList.size()-1>=6)
				{
					photo_7 = (dataList.get(6));
				}
				else{
					photo_7 = "";
				}
				
				if(dataList.size()-1>=7)
				{
					photo_8 = (dataList.get(7));
				}
				else{
					photo_8 = "";
				}
				
				if(dataList.size()-1>=8)
				{
					photo_9 = (dataList.get(8));
				}
				else{
					photo_9 = "";
				}
				
				// Strip the trailing comma on a copy so a retry doesn't cut the list again
				String delete_ids = delete_photo_ids;
				if(!delete_ids.equals(""))
				{
					// Cuts the final comma, e.g. "12,15," becomes "12,15".
					delete_ids = delete_ids.substring(0, delete_ids.length()-1);
				}
				
				// Sends the token, the deleted ids, the entry count of the working list and all
				// nine slots.
				ApiClient.getApiService()
						.UpdateUserPhoto(token, delete_ids, photoList_new.size(), photo_1, photo_2, 
								photo_3, photo_4, photo_5, photo_6, photo_7, photo_8, photo_9)
						.enqueue(new BaseCallback<Void>() {
	
							@Override
							protected void onSuccess(Call<Result<Void>> call, Void data) {
								if (dialog_loading != null) {
									dialog_loading.DialogStop();
								}
								
								// Re-enables the button that onClick turned off for the duration
								// of the request.
								tv_save.setClickable(true);
								
								// The screen closes once the refreshed user info is stored, or, the photos
								// being saved, once that request's failure is shown.
								GetUserInfo();
							}
	
							@Override
							protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
												@Nullable Response<Result<Void>> response) {
								if (dialog_loading != null) {
									dialog_loading.DialogStop();
								}
								
								tv_save.setClickable(true);
								
								// Hands the failure to BaseCallback's own handling after the
								// screen state is restored.
								super.onFail(call, t, response);
							}
						});
			}
		}).start();
	}
	
	/**
	 * Called after a successful upload: stores the fetched user info in preferences, broadcasts a
	 * refresh, then closes the screen.
	 */
	private void GetUserInfo() {
    	ApiClient.getApiService().GetUserInfo(token).enqueue(new BaseCallback<UserInfo>() {

			@Override
			protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
				
				MarketUtils.SaveUserInfo(sp, data);
				
				Intent intent = new Intent();
            	// Other screens that listen for this action can reload the user info.
            	intent.setAction("com.ts.transer.refresh_userinfo");
            	sendBroadcast(intent);
				
				finish();
			}

			@Override
			protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t,
					@Nullable Response<Result<UserInfo>> response) {
				super.onFail(call, t, response);
				// The pictures sent are the user's photos now: Me asks for the user info again, and the
				// screen closes, so that a second save cannot send them once more as new photos.
				Intent intent = new Intent();
				intent.setAction("com.ts.transer.refreshuserinfo_1");
				sendBroadcast(intent);
				finish();
			}
    		
		});
    }
	
	@Override
	public void TopLeftButtonClick() {

		// Closes without saving; edits to the working list are dropped.
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// The back key also closes without saving and consumes the event.
			finish();

			return true;

		} else {

			return super.onKeyDown(keyCode, event);

		}
	}

	@Override
	public void onClick(View v) {
		
		if(v == tv_save)
		{
			// With an empty photo list the tap does nothing and no request is sent.
			if(photoList_new.size()!= 0)
			{
				// Stays off until a callback turns it back on, so repeated taps cannot start a
				// second upload.
				tv_save.setClickable(false);
				UpdateUserPhoto();
			}
		}
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery returns a list of paths under "result"; each becomes a type 1 entry and is
        // also recorded in pictureVec.
        if (requestCode == REQUEST_LIST_CODE && resultCode == RESULT_OK && data != null) {
            List<String> pathList = data.getStringArrayListExtra("result");
            for (int i = 0; i < pathList.size(); i++) {
            	PhotoInfo model = new PhotoInfo();
            	model.type = 1;
            	model.url = pathList.get(i);
            	photoList_new.add(model);
            	pictureVec.add(pathList.get(i));
			}
            
        	setView();
        }else if (requestCode == REQUEST_CAMERA_CODE && resultCode == RESULT_OK && data != null) {
            // The camera returns a single path under "result".
            String path = data.getStringExtra("result");
            PhotoInfo model = new PhotoInfo();
            model.type = 1;
            model.url = path;
            photoList_new.add(model);
            pictureVec.add(path);
            setView();
        }
    }
	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	// The chooser opens only if every permission asked for was granted; an empty result array,
    	// which Android delivers when the request is interrupted, opens nothing.
    	if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
    		if (grantResults != null && grantResults.length > 0) {
    			boolean is_all = true;
    			
    			for(int i=0; i<grantResults.length; i++)
    			{
	    			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
	    				is_all = false;
	    				break;
	    			}
    			}
    			if(is_all) choisePicture();
    		}
    	}
    }
}
