/*
 * Process-wide helper that queues image downloads with the system DownloadManager and shows a
 * toast when each one ends. The first download registers a receiver for completion broadcasts on
 * the application context. That receiver looks up the finished download's status and reports
 * success or failure through whichever activity was last passed to setCurrentActivity.
 */
package com.zalverel.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lasm.android.R;
import com.zalverel.application.BaseApplication;

public class ZalverelDownloadManager {
	static ZalverelDownloadManager g_instance = null;
	DownloadManager downloadManager;
	
	/**
	 * Must be set before downloadImage or a completion broadcast; it is used as the destination's
	 * context and to show the toasts.
	 */
	Activity mCurrentActivity;
	
	public static ZalverelDownloadManager getDownloadManager(){
		if (g_instance == null){
			g_instance = new ZalverelDownloadManager();
		}
		return g_instance;
	}
	
	public void startDownloadManager(){
		
		downloadManager = (DownloadManager)BaseApplication.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		BaseApplication.getContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	public void releaseDownloadManager(){
		BaseApplication.getContext().unregisterReceiver(downloadReceiver);
	}
	
	//Download image
	public void downloadImage(String imageURL)
	{
		// Lazy start, so the system service and completion receiver are set up on the first
		// download.
		if (downloadManager == null){
			startDownloadManager();
		}
		
		Uri Download_Uri = Uri.parse(imageURL);

		DownloadManager.Request request = new DownloadManager.Request(
		        Download_Uri);
		request.allowScanningByMediaScanner();
		// The file goes into the app's external Downloads folder under the last path segment of
		// the url, so "…/a/photo.jpg" is saved as photo.jpg.
		request.setDestinationInExternalFilesDir(mCurrentActivity, Environment.DIRECTORY_DOWNLOADS,Download_Uri.getLastPathSegment());
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		downloadManager.enqueue(request);
	}
	
	public void setCurrentActivity(Activity activeActivity){
		mCurrentActivity = activeActivity;
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
    	
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        DownloadManager.Query query = new DownloadManager.Query();
	        // A broadcast without an id falls back to 0 and is used as the filter id.
	        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	        query.setFilterById(downloadId);
	        
	        Cursor c = downloadManager.query(query);
	        // An id with no row shows no toast; pending or running statuses are also ignored, so
	        // only success or failure is reported.
	        if (c.moveToFirst()) {
	        	
	        	int statusIndex =c.getColumnIndex(DownloadManager.COLUMN_STATUS);
	        	int status = c.getInt(statusIndex);
	        	if(status==DownloadManager.STATUS_SUCCESSFUL){
	        		Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.downloaded_simple), Toast.LENGTH_LONG).show();
	        	}else if(status == DownloadManager.STATUS_FAILED){
	        		Toast.makeText(mCurrentActivity, mCurrentActivity.getString(R.string.not_downloaded), Toast.LENGTH_LONG).show();
	        	}
	        }
	        c.close();
	    }
	};
}
