/*
 * Background service that checks for a newer system version. It fetches the update description
 * from the configured servers in turn until one succeeds, posts a notification if an update
 * applies, and then stops itself. onCreate loads the server list and onStartCommand starts a
 * single round. From there the Handler given to the manager drives everything from the download
 * results.
 */
package com.telnevio.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class SystemUpdateService extends Service {
	static final String TAG = "SystemUpdateService";
	SystemUpdateManager mSM = null;
	List<String> mServerList;
	/**
	 * Set by the first start command and never cleared, so later start commands do not begin
	 * another round.
	 */
	boolean mLoading = false;

	public void createNotification() {
		NotificationManager m_NotificationManager;
		Intent m_Intent;
		PendingIntent m_PendingIntent;
		Notification m_Notification;
		m_NotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		m_Notification = new Notification(R.drawable.ic_launcher, this.getString(R.string.notify_content1),
				System.currentTimeMillis());
		m_Notification.flags = Notification.FLAG_AUTO_CANCEL;
		m_Intent = new Intent(this,SystemUpdateActivity.class);
		m_Intent.putExtra("auto_remote", "true");
		m_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		m_PendingIntent = PendingIntent.getActivity(this, 0, m_Intent, PendingIntent.FLAG_UPDATE_CURRENT);
		m_Notification.setLatestEventInfo(this, this.getString(R.string.notify_title), this.getString(R.string.notify_content2), m_PendingIntent);
		// Using id 1 each time replaces any earlier update notification instead of adding another.
		m_NotificationManager.notify(1, m_Notification);

	}
	//停止本service  
	private void finishself() {
		stopSelf();
	}

	private void update_status(boolean succ) {
		if (succ) {
			// Only a successful description download records the check time and sends the update
			// broadcast.
			bootCompletedReceiver.updateLastTime(this);
			bootCompletedReceiver.sendUpdateBroadcast(this);
		}
	}

	private void notify_update() {
		String currVersion = mSM.getCurVersion();
		String newVersion = mSM.getNewVersion();
		Log.i(TAG, "notify_update currVersion : " + currVersion +
				", newVersion : " + newVersion);
		if (!mSM.isUpdate()) {
			finishself();
		} else {
			createNotification();
			finishself();
		}
	}

	private void download_failed(int reason) {
		Log.d(TAG, "download update failed reason : " + reason);
		finishself();
	}

	private boolean load_xml_from_servers() {
		if (mServerList.size() == 0) {
			return false;
		}
		String server_addr = mServerList.get(0);
		// The server is removed before it is tried, so each address is tried at most once per
		// instance.
		mServerList.remove(0);
		// setServerIP also cancels earlier downloads and drops parsed info, so each attempt starts
		// clean.
		mSM.setServerIP(server_addr);
		Log.i(TAG, "Try to download from server : " + server_addr);
		// The Handler binds to the looper of the thread that creates it, so results posted by the
		// download thread are handled there.
		mSM.getUpdateInfo(new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SystemUpdateManager.DOWNLOAD_SUCCESS:
					//下载成功
					notify_update();
					update_status(true);
					break;
				case SystemUpdateManager.DOWNLOAD_ERR://下载失败
					int reason = (Integer)msg.obj;
					Log.e(TAG, "download file failed, server count " + mServerList.size());
					// On failure the next server is tried; the failure is final only once the list
					// is empty.
					if (mServerList.size() != 0) {
						load_xml_from_servers();
					} else {
						download_failed(reason);
						update_status(false);
					}
					break;
				case SystemUpdateManager.DOWNLOAD_BEGIN://开始下载 
				{
					Log.e(TAG, "download xml file begin");
					break;
				}

				}
			}

		});
		return true;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate()...");
		mSM = new SystemUpdateManager(this);
		mServerList = mSM.getServerList();
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.d(TAG, "onStart() and create SystemUpdateActivity ...");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand() SystemUpdateActivity, loading : " + mLoading);
		if (!mLoading) {
			mLoading = true;
			// An empty server list leaves nothing to fetch, so the service stops at once.
			if (!load_xml_from_servers()) {
				finishself();
			}
		}
		// If the system recreates the service, the new instance starts with mLoading false and a
		// fresh server list.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()...");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()...");
		return null;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind()...");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind()...");
		return true;
	}

}
