/*
 * Gathers static helpers with no mutable state for screen sizes, device facts, session storage,
 * pictures, dates and display labels. Session helpers use the private "setting" preferences file:
 * getSetting returns null without an application context, putUserInfo feeds both SaveUserInfo
 * variants, and ClearUserInfo removes the same keys. Picture helpers chain decodeFile's sampled
 * decode, rotateBitmap, PictureCompressUtil.ratio and bitmapToBase64's JPEG Base64. Both
 * CompareDate forms share timeLabel, which uses isSameDay on calendars in the default time zone.
 * Failures mostly come back as an empty string, null or a fallback value rather than an exception.
 */
package com.ts.transer.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ts.transer.Manifest;
import com.ts.transer.R;
import com.ts.transer.TranserApplication;
import com.ts.transer.model.PhotoInfo;
import com.ts.transer.model.TokenInfo;
import com.ts.transer.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared by the screens: sizes, session storage in the "setting" file, images,
 * dates and labels.
 */
public class MarketUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    // Longest side of an uploaded or opened picture, in px
    private static final int MAX_IMAGE_SIZE = 1080;
    /**
     * Bitmap.compress quality on its 0 to 100 scale, used for every JPEG this class encodes.
     */
    private static final int JPEG_QUALITY = 80;
    /**
     * Package of the Play Store app, whose presence CheckSupportGooglePlay tests.
     */
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /*********************************** screen ***********************************/

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.625 is 26.25, plus 0.5 is 26.75, giving 26.
        return (int) (dpValue * scale + 0.5f);
    }

    // colorRes is a color resource id
    public static void setStatusBarColor(Activity activity, int colorRes) {
        // Window.setStatusBarColor exists only from API 21, so older devices and a null activity
        // are left unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int color = ContextCompat.getColor(activity, colorRes);
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the bar-background flag set, or the colour set
        // below is not drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    // Registers one of the app's own receivers so that broadcasts from other apps do not reach it:
    // not exported from API 33, and below it open only to holders of the app's signature permission.
    public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED, null);
        }
    }

    // Full screen height in px, system bars included
    public static int getRealHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getRealMetrics(dm);
            return dm.heightPixels;
        }
        // Without a window manager the resource metrics are used, which may leave out system bars.
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimension by name; 0 means the device has none, and 24 dp is used
        // instead.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return dip2px(context, 24);
    }

    /**
     * Whether the list shows its last row to the end.
     */
    public static boolean isSlideToBottom(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return false;
        }
        // Example: an extent of 800 plus an offset of 1200 reaches a range of 2000, so the bottom
        // is shown. A list that fits on screen has offset 0 and extent equal to range, so it also
        // reports true.
        return recyclerView.computeVerticalScrollExtent() + recyclerView.computeVerticalScrollOffset()
                >= recyclerView.computeVerticalScrollRange();
    }

    /*********************************** device ***********************************/

    // versionName, "" when unknown
    public static String GetClientVersion(Context context) {
        try {
            // Any failure, such as a missing package, falls through to the empty string.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                return info.versionName;
            }
        } catch (Exception e) {
        }
        return "";
    }

    // Device id for the X-APP-DEVICE header: the IMEI cannot be read, so ANDROID_ID
    public static String getTelImei(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id becomes the empty string so callers always get a value.
        return id == null ? "" : id;
    }

    public static boolean CheckSupportGooglePlay(Context context) {
        try {
            // Only whether the package is installed matters; the info itself is discarded and any
            // exception counts as absent.
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // Opens the store page of pkg, or its web page when no store app is there
    public static void launchAppDetail(Context context, String pkg) {
        if (context == null || TextUtils.isEmpty(pkg)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            // NEW_TASK is needed because context may be an application context rather than an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                // Browser fallback when no app handles market links; if nothing handles this
                // either, the call does nothing.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException e1) {
            }
        }
    }

    /*********************************** session ***********************************/

    private static SharedPreferences getSetting() {
        Context context = TranserApplication.getGlobalContext();
        if (context == null) {
            // Both callers here check for null, so they do nothing when no application context
            // exists.
            return null;
        }
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    // Stores a refreshed token
    public static void saveTokenInfo(TokenInfo tokenInfo) {
        SharedPreferences sp = getSetting();
        if (sp == null || tokenInfo == null) {
            return;
        }
        // All three keys go into one editor, so apply writes them together.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", nonNull(tokenInfo.token));
        editor.putString("secret", nonNull(tokenInfo.secret));
        editor.putInt("expires", tokenInfo.expires);
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Drops the session and the profile. loginname, device_token and the
     * encrypt_key/encrypt_iv pair stay.
     */
    public static void ClearUserInfo(SharedPreferences sp) {
        if (sp == null) {
            return;
        }
        // Adding a key to putUserInfo needs a matching removal here, or that value outlives the
        // cleared session.
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("token");
        editor.remove("secret");
        editor.remove("expires");
        editor.remove("user_id");
        editor.remove("nickname");
        editor.remove("email");
        editor.remove("photo_url");
        editor.remove("photos");
        editor.remove("age");
        editor.remove("gender");
        editor.remove("verified");
        editor.remove("is_vip");
        editor.remove("is_boost");
        editor.remove("block_num");
        editor.remove("free_chat_num");
        editor.remove("notification");
        editor.remove("relationship");
        editor.remove("orientation");
        editor.remove("bio");
        editor.remove("country_iso");
        editor.remove("country_name");
        editor.remove("state_name");
        editor.remove("city_name");
        editor.apply();
    }

    // Stores the profile from v3/usr/self
    public static void SaveUserInfo(SharedPreferences sp, UserInfo userInfo) {
        if (sp == null || userInfo == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, userInfo);
        editor.apply();
    }

    // Stores the profile and the session from login or register
    public static void SaveUserInfo_Login(SharedPreferences sp, UserInfo userInfo) {
        if (sp == null || userInfo == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        putUserInfo(editor, userInfo);
        // Without an access block, the stored token, secret and expires stay as they were.
        if (userInfo.access != null) {
            editor.putString("token", nonNull(userInfo.access.token));
            editor.putString("secret", nonNull(userInfo.access.secret));
            editor.putInt("expires", userInfo.access.expires);
        }
        editor.apply();
    }

    /**
     * Writes into the caller's editor without applying; both SaveUserInfo variants call apply
     * after it.
     */
    private static void putUserInfo(SharedPreferences.Editor editor, UserInfo userInfo) {
        editor.putInt("user_id", userInfo.user_id);
        editor.putString("nickname", nonNull(userInfo.nickname));
        editor.putString("email", nonNull(userInfo.email));
        editor.putString("photo_url", nonNull(userInfo.photo_url));
        // A missing list is stored as an empty JSON array, so GetPhotoListByJson reads it back as
        // an empty list.
        List<PhotoInfo> photos = userInfo.photos != null ? userInfo.photos : new ArrayList<PhotoInfo>();
        editor.putString("photos", new Gson().toJson(photos));
        editor.putInt("age", userInfo.age);
        editor.putInt("gender", userInfo.gender);
        editor.putInt("verified", userInfo.verified);
        editor.putInt("is_vip", userInfo.is_vip);
        editor.putInt("is_boost", userInfo.is_boost);
        editor.putInt("block_num", userInfo.block_num);
        editor.putInt("free_chat_num", userInfo.free_chat_num);
        editor.putInt("notification", userInfo.notification);
        editor.putInt("relationship", userInfo.relationship);
        editor.putInt("orientation", userInfo.orientation);
        editor.putString("bio", nonNull(userInfo.bio));
        // country, state and city may each be null; the missing ones are stored as the empty
        // string.
        editor.putString("country_iso", userInfo.country != null ? nonNull(userInfo.country.iso) : "");
        editor.putString("country_name", userInfo.country != null ? nonNull(userInfo.country.name) : "");
        editor.putString("state_name", userInfo.state != null ? nonNull(userInfo.state.name) : "");
        editor.putString("city_name", userInfo.city != null ? nonNull(userInfo.city.name) : "");
    }

    /**
     * Photos stored by SaveUserInfo. They are all server photos (type 2). Never null.
     */
    public static List<PhotoInfo> GetPhotoListByJson(String json) {
        List<PhotoInfo> result = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic List<PhotoInfo> type, so Gson
            // builds PhotoInfo elements.
            List<PhotoInfo> list = new Gson().fromJson(json, new TypeToken<List<PhotoInfo>>() {
            }.getType());
            if (list != null) {
                for (PhotoInfo info : list) {
                    // Null entries, such as a JSON null in the array, are skipped.
                    if (info != null) {
                        info.type = 2;
                        result.add(info);
                    }
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * AES/CBC/PKCS5Padding with the key and iv from v3/app/pwd_encode_info, Base64. "" on
     * failure.
     */
    public static String encrypt(String data) {
        if (data == null) {
            return "";
        }
        try {
            SharedPreferences sp = getSetting();
            if (sp == null) {
                return "";
            }
            String key = sp.getString("encrypt_key", "");
            String iv = sp.getString("encrypt_iv", "");
            // Without a stored key and iv, nothing is encrypted and the empty string comes back.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
                return "";
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The key bytes must be 16, 24 or 32 long and the iv bytes 16 long, or init throws and
            // the catch below returns the empty string.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(UTF_8)));
            byte[] encrypted = cipher.doFinal(data.getBytes(UTF_8));
            // NO_WRAP keeps the Base64 text on one line.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /*********************************** images ***********************************/

    // Decodes a file, sampled down so its longest side stays near maxSize
    private static Bitmap decodeFile(String path, int maxSize) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        // Doubles the sample while halving again would still leave at least maxSize: a 4000 px
        // side with maxSize 1080 stops at sample 2, decoding 2000 px. An unreadable file keeps
        // sample 1, and the second decode returns null.
        while (longest / (sample * 2) >= maxSize) {
            sample *= 2;
        }
        // Fresh options, so the bounds-only flag from the first pass is off.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        // Any multiple of 360, zero and negatives included, returns the same bitmap without a
        // copy.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // The last argument filters the pixels so that turned edges are smoothed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Reads a picture, turns it by degree, fits it in MAX_IMAGE_SIZE and gives it as JPEG Base64.
     * "" on failure.
     */
    public static String GetBase64ByImagePath(String path, int degree) {
        try {
            Bitmap bitmap = decodeFile(path, MAX_IMAGE_SIZE);
            if (bitmap == null) {
                return "";
            }
            bitmap = rotateBitmap(bitmap, degree);
            // Turning comes before fitting, so a 90 degree turn swaps width and height before the
            // size limit is applied.
            bitmap = new PictureCompressUtil().ratio(bitmap, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
            return bitmapToBase64(bitmap);
        } catch (Exception | OutOfMemoryError e) {
            return "";
        }
    }

    public static String imageToBase64(String path) {
        return GetBase64ByImagePath(path, 0);
    }

    // JPEG Base64, "" for null
    public static String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG keeps no transparency, so any alpha in the bitmap is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    // null when the text is not a picture
    public static Bitmap base64ToBitmap(String base64Data) {
        if (TextUtils.isEmpty(base64Data)) {
            return null;
        }
        try {
            // DEFAULT also accepts text with line breaks; invalid Base64 throws, and non-picture
            // bytes make decodeByteArray return null.
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    public static Bitmap openImage(String path) {
        try {
            // Sampled like uploads but not turned.
            return decodeFile(path, MAX_IMAGE_SIZE);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    // "jpg", "png", "gif" or "webp"; "" when the file is no known picture
    public static String GetPictureType(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode fills outMimeType without loading pixels; it stays null when the
        // file cannot be decoded.
        BitmapFactory.decodeFile(path, options);
        String mime = options.outMimeType;
        if (mime == null) {
            return "";
        }
        // Lowercasing with Locale.US avoids locale-specific case rules.
        switch (mime.toLowerCase(Locale.US)) {
            case "image/jpeg":
            case "image/jpg":
                return "jpg";
            case "image/png":
                return "png";
            case "image/gif":
                return "gif";
            case "image/webp":
                return "webp";
            default:
                return "";
        }
    }

    /**
     * Display size of a chat picture: fits a box 0.4 of the screen wide and 1.22 times as high
     * (the size of the expired-picture box), keeping the aspect ratio.
     */
    public static Pair<Integer, Integer> CalculateImageWidthHeight(int screenWidth, int width, int height) {
        // Example: a screen width of 1080 gives a 432 by 527 box, and a 1000 by 500 picture scales
        // by min(0.432, 1.054) to 432 by 216. Small pictures are scaled up too: 100 by 100 becomes
        // 432 by 432.
        int maxWidth = (int) (screenWidth * 0.4);
        int maxHeight = (int) (maxWidth * 1.22);
        if (width <= 0 || height <= 0) {
            // Unknown or invalid sizes take the whole box.
            return new Pair<>(maxWidth, maxHeight);
        }
        double scale = Math.min((double) maxWidth / width, (double) maxHeight / height);
        // At least 1 px each way, so very thin pictures do not round to zero.
        int w = Math.max(1, (int) Math.round(width * scale));
        int h = Math.max(1, (int) Math.round(height * scale));
        return new Pair<>(w, h);
    }

    /**
     * 2 for a picture (text starting with pic_before) or an expired picture (containing
     * pic_before1), 1 for text.
     */
    public static int CheckMessageType(String message) {
        Context context = TranserApplication.getGlobalContext();
        if (message == null || context == null) {
            // Without a message, or without a context to read the markers from, text is assumed.
            return 1;
        }
        String picBefore = context.getString(R.string.pic_before);
        String picExpired = context.getString(R.string.pic_before1);
        if (message.startsWith(picBefore) || message.contains(picExpired)) {
            return 2;
        }
        return 1;
    }

    /*********************************** dates ***********************************/

    // end - begin in whole days ("dd"), hours ("hh"), minutes ("mi") or seconds ("ss")
    public static long dateDiff(String unit, Calendar begin, Calendar end) {
        if (begin == null || end == null) {
            return 0;
        }
        // Integer division truncates toward zero: a 36 hour difference is 1 in days, and an end
        // before begin gives a negative result. An unknown unit returns the raw milliseconds.
        long diff = end.getTimeInMillis() - begin.getTimeInMillis();
        if ("dd".equals(unit)) {
            return diff / (24 * 60 * 60 * 1000L);
        } else if ("hh".equals(unit)) {
            return diff / (60 * 60 * 1000L);
        } else if ("mi".equals(unit)) {
            return diff / (60 * 1000L);
        } else if ("ss".equals(unit)) {
            return diff / 1000L;
        }
        return diff;
    }

    /**
     * Chat time label from "yyyy/MM/dd HH:mm:ss": "HH:mm" today, else the day followed by the
     * time.
     */
    public static String CompareDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        try {
            // A new formatter per call, since SimpleDateFormat instances cannot be shared between
            // threads.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            return timeLabel(sdf.parse(date), true);
        } catch (Exception e) {
            // Text that does not parse is shown as it came.
            return date;
        }
    }

    /**
     * List time label from unix seconds: "HH:mm" today, "Yesterday", "MM/dd" this year, else
     * "yyyy/MM/dd".
     */
    public static String CompareDate(long time) {
        // Zero or negative times give an empty label.
        if (time <= 0) {
            return "";
        }
        return timeLabel(new Date(time * 1000L), false);
    }

    private static String timeLabel(Date date, boolean withTime) {
        // Today is taken from the device clock and default time zone on every call.
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String time = new SimpleDateFormat("HH:mm", Locale.US).format(date);
        if (isSameDay(cal, now)) {
            return time;
        }
        String day;
        // A copy, so now stays today; add rolls the year back when today is the first day of the
        // year.
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (isSameDay(cal, yesterday)) {
            Context context = TranserApplication.getGlobalContext();
            // Fallback text when no application context exists.
            day = context != null ? context.getString(R.string.date_yesterday) : "Yesterday";
        } else if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            // Future dates in the current year also land here.
            day = new SimpleDateFormat("MM/dd", Locale.US).format(date);
        } else {
            day = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date);
        }
        // Only the chat form appends the time, giving for example MM/dd HH:mm.
        return withTime ? day + " " + time : day;
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // Both fields are compared, so the same day number in another year does not match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Relative time from "yyyy-MM-dd HH:mm:ss": just now, minutes, hours or days ago, then the
     * date after 30 days.
     */
    public static String GetDateDiff(Context context, String date) {
        if (TextUtils.isEmpty(date)) {
            return "";
        }
        if (context == null) {
            // If both contexts are null, the string lookups below throw and the catch returns the
            // raw date.
            context = TranserApplication.getGlobalContext();
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // A date in the future gives negative seconds and so reads as just now.
            long seconds = (System.currentTimeMillis() - sdf.parse(date).getTime()) / 1000L;
            if (seconds < 60) {
                return context.getString(R.string.time_just_now);
            }
            long minutes = seconds / 60;
            if (minutes < 60) {
                return context.getResources().getQuantityString(R.plurals.time_minutes_ago, (int) minutes, (int) minutes);
            }
            // Each step divides the previous unit and truncates: 7200 seconds is 120 minutes, then
            // 2 hours, which is below 24.
            long hours = minutes / 60;
            if (hours < 24) {
                return context.getResources().getQuantityString(R.plurals.time_hours_ago, (int) hours, (int) hours);
            }
            long days = hours / 24;
            if (days < 30) {
                return context.getResources().getQuantityString(R.plurals.time_days_ago, (int) days, (int) days);
            }
            // After 30 days only the first ten characters, the yyyy-MM-dd part, are shown.
            return date.length() >= 10 ? date.substring(0, 10) : date;
        } catch (Exception e) {
            return date;
        }
    }

    // 0 today (or later), 1 yesterday, 2 older
    public static int GetDateToString(long createdAt) {
        Calendar today = Calendar.getInstance();
        // Clearing the time fields leaves today at local midnight at the start of today.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // createdAt is in seconds.
        long time = createdAt * 1000L;
        if (time >= today.getTimeInMillis()) {
            return 0;
        }
        // Moving back one day from midnight gives the start of yesterday, so anything earlier is
        // 2.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (time >= today.getTimeInMillis()) {
            return 1;
        }
        return 2;
    }

    // End of a boost, e.g. "Mar 05, 18:30"
    public static String formatBoostTime(long millis) {
        // Locale.ENGLISH keeps month abbreviations in English whatever the device language.
        return new SimpleDateFormat("MMM dd, HH:mm", Locale.ENGLISH).format(new Date(millis));
    }

    /**
     * The verification reminder shows again 24 hours after the last one ("yyyy-MM-dd HH:mm:ss").
     */
    public static boolean CheckShowVerifyDialog(String last) {
        if (TextUtils.isEmpty(last)) {
            return true;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long diff = System.currentTimeMillis() - sdf.parse(last).getTime();
            // Exactly 24 hours counts as due; a value that does not parse also shows the reminder.
            return diff >= 24 * 60 * 60 * 1000L;
        } catch (Exception e) {
            return true;
        }
    }

    /*********************************** labels ***********************************/

    // Gender codes: 1 Man, 2 Woman, 3 CD/TV, 4 Couple, 7 Trans Man, 8 Trans Woman, 9 Queer
    public static String GetUserGenderByInt(Context context, int gender) {
        // Any other code, 5 and 6 included, gives the empty string.
        switch (gender) {
            case 1:
                return context.getString(R.string.gender_label_man);
            case 2:
                return context.getString(R.string.gender_label_woman);
            case 3:
                return context.getString(R.string.gender_label_cdtv);
            case 4:
                return context.getString(R.string.gender_label_couple);
            case 7:
                return context.getString(R.string.gender_label_trans_man);
            case 8:
                return context.getString(R.string.gender_label_trans_woman);
            case 9:
                return context.getString(R.string.gender_label_queer);
            default:
                return "";
        }
    }

    // 1-based, as Dialog_DanXuan stores it
    public static String GetUserRelationshipByInt(Context context, int relationship) {
        // Stored values start at 1, so value 1 is the array's first item.
        return arrayItem(context.getResources().getStringArray(R.array.relationship_content), relationship);
    }

    // 1-based, as Dialog_DanXuan stores it
    public static String GetUserSexualityByInt(Context context, int orientation) {
        return arrayItem(context.getResources().getStringArray(R.array.sexuality_content), orientation);
    }

    private static String arrayItem(String[] arr, int index) {
        // Out-of-range values give the empty string: with five items, 0 and 6 both do.
        if (arr == null || index < 1 || index > arr.length) {
            return "";
        }
        return arr[index - 1];
    }

    // "state, ISO", or the part that is there
    public static String GetUserInfoByCondition(Context context, String countryIso, String stateName) {
        boolean hasCountry = !TextUtils.isEmpty(countryIso);
        boolean hasState = !TextUtils.isEmpty(stateName);
        // Example: state Ontario and ISO CA give "Ontario, CA".
        if (hasState && hasCountry) {
            return stateName + ", " + countryIso;
        } else if (hasState) {
            return stateName;
        } else if (hasCountry) {
            return countryIso;
        }
        return "";
    }

    private static String nonNull(String s) {
        // Keeps null out of stored preference strings.
        return s == null ? "" : s;
    }
}
