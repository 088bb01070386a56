package com.miterix.api.ads;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

class MiterixAdViewScheduler implements
		MiterixRefreshTask.ITaskEndedListener {
	private Timer timer = new Timer();
	private boolean mIsBusy;

	public MiterixAdViewScheduler() {
	}

	/**
	 * Used for Scheduling a refresh task 
	 * 
	 * @param timerTask
	 *            the task to schedule
	 * 
	 * @param timeInterval
	 *            number indicates the Refresh time in seconds
	 */
	synchronized void scheduleTask(TimerTask timerTask, int timeInterval) {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (timeInterval > 0) {

			timer = new Timer();
			timer.schedule(timerTask, timeInterval * 1000);
			mIsBusy = true;
		} else {
			mIsBusy = false;
		}
	}

	/**
	 * Used for canceling previous scheduled tasks
	 */
	synchronized void cancelRefreshTask() {
		mIsBusy = false;
		Log.i(MiterixDefines.IA, "cancel refresh task" + mIsBusy);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

	}

	@Override
	public void onTaskEnded() {
		Log.i(MiterixDefines.IA, "IN TASK ENDED");
		mIsBusy = false;
	}

	public synchronized boolean getIsBusy() {
		Log.i(MiterixDefines.IA, "mIsBusy = " + mIsBusy);
		return mIsBusy;
	}
}
