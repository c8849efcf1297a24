/*
 * AsyncTask base that shows a loading view before running when asked to and hides it when the task
 * completes. Subclasses supply doInBackground.
 */
package com.lanrovex.doctor;

import android.os.AsyncTask;
import android.view.View;

import com.lanrovex.doctor.view.LoadingView;

public abstract class AsyncTaskBase extends AsyncTask<Integer, Integer, Integer> {

	private LoadingView loadingView;
	private boolean show;

	public AsyncTaskBase(LoadingView loadingView, boolean show) {
		this.loadingView = loadingView;
		this.show = show;
	}

	@Override
	protected void onPreExecute() {
		if (show && loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (loadingView != null) {
			// Hidden even when show was false, so a view made visible elsewhere is hidden too.
			loadingView.setVisibility(View.GONE);
		}
	}
}
