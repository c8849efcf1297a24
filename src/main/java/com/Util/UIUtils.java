/*
 * Starts and finishes activities with paired slide animations. A context that is not an Activity
 * gets FLAG_ACTIVITY_NEW_TASK, which the platform requires when starting from outside an activity.
 */
package com.Util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanrovex.doctor.R;

public class UIUtils {

	public static void startActivity(Context context, Class<?> cls) {
		startActivity(context, cls, null);
	}

	public static void startActivity(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) intent.putExtras(bundle);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		// The transition can only be set on an activity, so other contexts start without it.
		if (context instanceof Activity) ((Activity) context).overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
	}

	public static void closeActivity(Activity activity) {
		activity.finish();
		activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
	}
}
