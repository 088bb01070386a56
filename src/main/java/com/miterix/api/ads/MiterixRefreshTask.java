/*
 * Runs one timed ad refresh: it calls postData first when MiterixAdView's static report-failed
 * flag is set, then builds and sends a new ad request, then tells its end listener.
 */
package com.miterix.api.ads;

import android.util.Log;

import java.util.TimerTask;

class MiterixRefreshTask extends TimerTask{
	 private MiterixAdView iaView;
	 ITaskEndedListener mTaskEndedListener; 
	 
	public MiterixRefreshTask(MiterixAdView iaView, ITaskEndedListener taskEndedListener){
		this.iaView = iaView;
		this.mTaskEndedListener = taskEndedListener;
	}
	 
	@Override
	public void run() {
		Log.i(MiterixDefines.IA, "RUN - MiterixRefreshTask");
	
		if(MiterixAdView.isUIDReportStatusFailed){
			iaView.postData();
		}
		
		iaView.createAdRequest();
		iaView.requestAd();
		
		
		if (mTaskEndedListener != null){
		  mTaskEndedListener.onTaskEnded();
		  // Cleared so the listener hears at most once, even if run executes again.
		  mTaskEndedListener = null;
		}
	}
	
	public interface ITaskEndedListener
    {
        void onTaskEnded();
    }	

}
