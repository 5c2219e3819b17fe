/*
 * On a notification-tap broadcast, opens ActivityMain if any running task's top or base activity
 * belongs to the package, otherwise opens ActivitySplash, passing the notification's no_id to
 * either.
 */
package com.ts.transer.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ts.transer.TranserApplication;
import com.ts.transer.activity.ActivityMain;
import com.ts.transer.activity.ActivitySplash;

import java.util.List;

//处理点击Notification启动App
public class NotificationClickReceiver extends BroadcastReceiver {
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	@Override
	public void onReceive(Context context, Intent intent) {
		sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
		// Defaults to 0 when the extra is absent.
		int no_id = intent.getIntExtra("no_id", 0);
		String PackageName = "com.ts.transer";//包名
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) TranserApplication.getGlobalContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 tasks returned are examined.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			// Matching either the top or the base activity counts, so a task that has this app
			// anywhere at its ends is treated as running.
			if (info.topActivity.getPackageName().equals(PackageName) || info.baseActivity.getPackageName().equals(PackageName)) {
				isAppRunning = true;
				break;
			}
		}


		if (isAppRunning) {
			// App在后台运行，启动应用的Activity
			final Intent in = new Intent(context, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("no_id", no_id);
			context.startActivity(in);
		} else {
			// App没有在运行，启动首屏
			final Intent in = new Intent(context, ActivitySplash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.putExtra("no_id", no_id);
			context.startActivity(in);
		}
	}
}
