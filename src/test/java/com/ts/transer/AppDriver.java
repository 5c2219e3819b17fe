package com.ts.transer;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ts.transer.activity.ActivityLogOrReg;
import com.ts.transer.activity.ActivityLogin;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivitySetting;
import com.ts.transer.common.DoubleSlideSeekBar;
import com.ts.transer.fragment.Fragment_Main_4;
import com.ts.transer.net.ApiClient;
import com.ts.transer.server.StandInServer;
import com.ts.transer.server.Store;
import com.ts.transer.websocket.WsManagerNew;
import com.yuyh.library.imgsel.PickCameraActivity;
import com.yuyh.library.imgsel.PickListActivity;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens as a user would, against the stand-in server started in-process.
 * The main looper is paused, so waiting runs it while the network answers.
 */
public abstract class AppDriver {
    /** Home screens this test opened: their 30-s review countdown is a real thread, stopped after the test. */
    private final List<ActivityMain> homes = new ArrayList<>();
    protected StandInServer server;
    private String serverUrl;
    protected Application app;
    protected SharedPreferences sp;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
        serverUrl = server.start(0);
        System.setProperty("transer.api.url", serverUrl);
        ApiClient.init();
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("setting", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        playStore(new BillingServiceStandIn(app));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, android.os.Bundle b) {
                if (a instanceof ActivityMain) {
                    homes.add((ActivityMain) a);
                }
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** Puts the given billing service behind the Play Store's billing intent. */
    protected void playStore(BillingServiceStandIn billing) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billing);
    }

    /** Answers the store's purchase screen the activity started as the stand-in defines it. */
    protected void answerPurchase(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertTrue("no purchase started", request != null);
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(int.class, buy.getIntExtra(BillingServiceStandIn.EXTRA_RESULT_CODE, 0)),
                ReflectionHelpers.ClassParameter.from(Intent.class, buy.getParcelableExtra(BillingServiceStandIn.EXTRA_RESULT)));
    }

    @After
    public void stopServer() throws Exception {
        // a countdown left running would prompt for a review in a later test
        for (ActivityMain home : homes) {
            ReflectionHelpers.setField(home, "backtime", 0);
        }
        WsManagerNew.getInstance().disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** The network goes (the app's requests find no server) or comes back to the stand-in. */
    protected void network(boolean up) {
        System.setProperty("transer.api.url", up ? serverUrl : "http://localhost:1/");
        ApiClient.init();
    }

    /** Scrolls to the list's end with the network gone, so its next page fails, then again once it is back. */
    protected void nextPageFailsThenComes(RecyclerView list) throws InterruptedException {
        network(false);
        list.scrollBy(0, 100000);
        waitForToast(app.getString(R.string.network_error));
        network(true);
        list.scrollBy(0, -200);
        list.scrollBy(0, 100000);
    }

    /** The latest request the app sent to that path (as "/v3/..."), from those the server has taken. */
    protected RecordedRequest lastSent(String path) throws InterruptedException {
        MockWebServer web = ReflectionHelpers.getField(server, "web");
        RecordedRequest last = null;
        for (RecordedRequest r; (r = web.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            if (r.getRequestUrl().encodedPath().equals(path)) {
                last = r;
            }
        }
        return last;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("waited in vain for " + what);
    }

    /** The intent of the next screen the app starts, which must be the expected one. */
    protected Intent started(Class<? extends Activity> expected) throws InterruptedException {
        final Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The next screen the app opens, started as the system would start it. */
    protected <T extends Activity> T follow(Class<T> expected) throws InterruptedException {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    protected void waitForToast(String text) throws InterruptedException {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** From the launcher intent through the splash to the screen it opens. */
    protected <T extends Activity> T launch(Class<T> expected) throws InterruptedException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(com.ts.transer.activity.ActivitySplash.class, launch).setup();
        return follow(expected);
    }

    /** An account with a complete profile, verified and with a photo: Home opens with no prompt. */
    protected Store.User member(String nickname, String password) {
        Store.User u = server.store.addUser(nickname, nickname.toLowerCase() + "@example.com", password);
        u.age = 30;
        u.gender = 2;
        u.countryId = "840";
        u.verified = 1;
        u.photoIds.add(storedPhoto());
        return u;
    }

    /** From the launcher through the login screen with that account, to Home. */
    protected ActivityMain logIn(String email, String password) throws InterruptedException {
        ActivityLogOrReg logOrReg = launch(ActivityLogOrReg.class);
        click(logOrReg, R.id.tv_login);
        ActivityLogin login = follow(ActivityLogin.class);
        type(login, R.id.et_username, email);
        type(login, R.id.et_pwd, password);
        click(login, R.id.tv_login);
        return follow(ActivityMain.class);
    }

    /** The view of Home's tab of that fragment. */
    protected static View page(ActivityMain main, Class<? extends Fragment> tab) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(tab.getSimpleName() + " is not a page");
    }

    /** Taps Home's Me tab: its list, once the profile row (position 0) is there. */
    protected RecyclerView openMe(ActivityMain main) throws InterruptedException {
        click(main, R.id.layout_bottom_item4);
        RecyclerView me = page(main, Fragment_Main_4.class).findViewById(R.id.listview);
        waitFor("the profile row", () -> me.findViewHolderForAdapterPosition(0) != null);
        return me;
    }

    /** Home's Me tab, then its settings row. */
    protected ActivitySetting openSettings(ActivityMain main) throws InterruptedException {
        openMe(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_setting).performClick();
        return follow(ActivitySetting.class);
    }

    /** The day sections of a who-likes-me or matches list as laid out: each title and its count. */
    protected static List<String> daySections(RecyclerView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount() - 1; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            found.add(((TextView) row.findViewById(R.id.tv_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_count)).getText());
        }
        return found;
    }

    /** Taps the avatar at that place in the grid of the day section at that position. */
    protected static void tapAvatar(RecyclerView list, int section, int place) {
        GridView grid = list.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.gridview);
        grid.getChildAt(place).findViewById(R.id.img_head).performClick();
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /** Taps the row of that name once the area dialog's list shows it. */
    protected void choose(ListView list, String name) throws InterruptedException {
        final int[] row = {-1};
        waitFor(name, () -> (row[0] = rowOf(list, name)) >= 0);
        list.performItemClick(null, row[0], row[0]);
    }

    /** The row showing that name, as the list draws it. */
    private static int rowOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (name.contentEquals(row.getText())) {
                return i;
            }
        }
        return -1;
    }

    /** A finger dragging the age bar's thumb from one age to another (the bar spans 18 to 99). */
    protected void slide(DoubleSlideSeekBar bar, int fromAge, int toAge) throws InterruptedException {
        waitFor("the age bar laid out", () -> bar.getWidth() > 0);
        float thumb = 11 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + thumb;
        float width = bar.getWidth() - bar.getPaddingRight() - thumb - left;
        float from = left + width * (fromAge - 18) / 81f, to = left + width * (toAge - 18) / 81f;
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A finger pulling the list down from its top. */
    protected static void pullDown(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        // the spinner settles, and the end of its animation starts the refresh: Robolectric runs
        // view animations to their end but does not tell the view, so that is told here
        assertTrue(layout.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    private static void touch(RecyclerView list, int action, long downTime, float x, float y) {
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** A finger swipes the row to the left, which shows the button of its swipe menu. */
    protected static void swipe(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, t, list.getWidth() - 10, y);
        for (int x = list.getWidth() - 40; x > 0; x -= 30) {
            touch(list, MotionEvent.ACTION_MOVE, t, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, t, 10, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Taps the button that a swiped row shows at its right end. */
    protected static void tapSwipedButton(RecyclerView list, View row) {
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, t, list.getWidth() - 20, y);
        touch(list, MotionEvent.ACTION_UP, t, list.getWidth() - 20, y);
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Writes a picture into the device's pictures folder, where the picker looks. */
    protected File picture(String name, int color) throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color == 0 ? Color.RED : color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A picture the server keeps, as an upload leaves it: its photo id. */
    protected int storedPhoto() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return server.store.addPhoto(Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    /**
     * The picker the caller opened for a result: taps the first n pictures, then Done, and hands
     * the result back to the caller.
     */
    protected void pickPictures(Activity caller, int n) throws InterruptedException {
        ShadowActivity.IntentForResult forResult = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        assertEquals(PickListActivity.class.getName(), forResult.intent.getComponent().getClassName());
        PickListActivity picker = Robolectric.buildActivity(PickListActivity.class, forResult.intent).setup().get();
        GridView grid = find(picker.getWindow().getDecorView(), GridView.class);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < n; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
        }
        find(picker.getWindow().getDecorView(), Button.class).performClick();
        shadowOf(caller).receiveResult(forResult.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * The camera the caller opened for a result: the device's camera app writes a picture where
     * it was asked to, and the picture's path goes back to the caller.
     */
    protected void takePicture(Activity caller) throws Exception {
        waitFor("the camera", () -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult forCamera = shadowOf(caller).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        assertEquals(PickCameraActivity.class.getName(), forCamera.intent.getComponent().getClassName());
        PickCameraActivity camera = Robolectric.buildActivity(PickCameraActivity.class, forCamera.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri out = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(caller).receiveResult(forCamera.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    protected static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
