/*
 * Activity offering a one-call start of another activity by class.
 */
package com.lanrovex.doctor;

import android.app.Activity;
import android.content.Intent;

public class BaseActivity extends Activity {

	public void startIntent(Class<?> target) {
		startActivity(new Intent(this, target));
	}
}
