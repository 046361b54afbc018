/*
 * Drives a system update from user choices. On start it either fetches update info from the remote
 * servers at once, or shows a dialog offering a package found on removable storage, a file picked
 * through FileExplorerActivity, or the remote route. Servers from SystemUpdateManager are tried in
 * turn for the info file, and on success the manager's isUpdate chooses between a "latest" notice
 * and a download offer. The package download reports through mHandler, which drives a progress bar
 * and then asks whether to restart and install now. Cancelling any dialog finishes the activity.
 */
package com.telnevio.updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemUpdateActivity extends Activity {
    final String TAG = "SystemUpdateActivity";
	Context mContext;
	/**
	 * Used only in the download progress text and the cancel log line.
	 */
	String fileName = "svp3300.upgrade";
	SystemUpdateDownload sysDown;
	List<String> mServerList;
	ProgressDialog pdDownload, pdInfo;
	
	private String local_file="";
	
	/**
	 * Path returned by the file explorer, kept so the confirm dialog's click handler can read it.
	 */
	private String tmp_file="";
	AlertDialog _dialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// The extra is read before super.onCreate, and only the exact string "true" skips the
		// choice dialog.
		String auto_remote=this.getIntent().getStringExtra("auto_remote");
		
		super.onCreate(savedInstanceState);
		
		Log.i(TAG, "Create in...");
		
		mContext = this;
		// Both progress dialogs start null so that onDestroy can tell whether init_ui ever created
		// them.
		pdInfo = pdDownload = null;

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mServerList = new ArrayList<String>();
		// mSM must exist before init_ui or any dialog button uses it, and onDestroy calls destroy
		// on it without a null check.
		mSM = new SystemUpdateManager(this);
		
		
		if(auto_remote!=null&&auto_remote.equals("true"))init_ui();
		else
		{
			// An empty result means no upgrade.zip was found, and both the message and the neutral
			// button test for that.
			local_file=get_local_update_file();
			
			String _msg=getString(R.string.local_file_title)+" : ";
			if(local_file.equals("")) _msg+=getString(R.string.local_no_file);
			else _msg+=local_file;
			
			_dialog=new AlertDialog.Builder(this).setTitle(
				getString(R.string.update_name))
				.setMessage(_msg)
				.setPositiveButton(
					getString(R.string.remote_update),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							init_ui();
						}
									})
			    .setNegativeButton(
					getString(R.string.load_local_path),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();   
					   		intent.setClass(SystemUpdateActivity.this, FileExplorerActivity.class);
		
					   		// Request code 0 is passed, but onActivityResult switches only on the
					   		// result code.
					   		startActivityForResult(intent,0);   
						}
								})
			    .setNeutralButton(
			    	getString(R.string.local_title),new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(TAG, "local file update right now------"+local_file);
						// With no local file found this finishes without starting any update.
						if(!local_file.equals("")) mSM.localUpdateSystem(local_file);
						finish();
					}
					
				})
			    .setOnCancelListener(DialogCancel)
			    .create();
			// Touches outside are ignored, so the only ways out are the buttons or back, and back
			// reaches DialogCancel, which finishes.
			_dialog.setCanceledOnTouchOutside(false);
			_dialog.show();
		}
    }
    
	/**
	 * Shared by every dialog here, so cancelling any of them ends the activity.
	 */
	private DialogInterface.OnCancelListener DialogCancel=new DialogInterface.OnCancelListener( )
	{
		public void onCancel(DialogInterface dialog)
		{
			Log.i(TAG, "Dialog Cancel");
			finish();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(resultCode)
		{
		// Result 11 carries the chosen path in the "path" extra, and the user confirms before
		// localUpdateSystem runs.
		case 11:
			Bundle bd=data.getExtras();
			tmp_file=bd.getString("path");
			Dialog d=new AlertDialog.Builder(this).setTitle(
					getString(R.string.update_name))
					.setMessage(getString(R.string.local_file_title)+" : "+tmp_file)
					.setPositiveButton(getString(R.string.bt_sure),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!tmp_file.equals("")) mSM.localUpdateSystem(tmp_file);
							finish();
						}
						
					}).setNegativeButton(getString(R.string.bt_cancel),new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining returns to the first choice dialog instead of finishing.
							_dialog.show();
						}
						
					}).setOnCancelListener(DialogCancel)
					.create();
			d.setCanceledOnTouchOutside(false);
			d.show();
			break;
			// Any other result, such as backing out of the explorer, reopens the first choice
			// dialog.
			default:
				
				_dialog.show();
				break;
		}
	}
	/**
	 * Servers are tried one at a time. The head of mServerList is taken and removed, and each
	 * failure (DOWNLOAD_ERR) retries with the next one. This returns false only when the list is
	 * already empty.
	 */
	private boolean load_xml_from_servers()
	{
		if(mServerList.size()==0) return false;
		
		String server=mServerList.get(0);
		mServerList.remove(0);
		
		mSM.setServerIP(server);
		Log.i(TAG, "Try to download from server : " + server);
		
		// The handler runs once per attempt, and a DOWNLOAD_ERR with servers left calls this
		// method again, so pdInfo stays up across retries. With servers [a, b], a failure on a
		// tries b, and a failure on b shows the error for b's reason.
		mSM.getUpdateInfo(new Handler() {
		    public void handleMessage(Message msg) 
		    {
				switch (msg.what) {
				case SystemUpdateManager.DOWNLOAD_ERR: {
					// The failure reason comes as an Integer in msg.obj and selects the text in
					// getTipContent.
					int reason = (Integer) msg.obj;
					Log.e(TAG, "download file failed, server count "+mServerList.size());
					if(mServerList.size() == 0){
						pdInfo.dismiss();
						notify_network(reason);
					}else{
						load_xml_from_servers();
					}
					break;
				}
				// On DOWNLOAD_SUCCESS the fetch progress closes and doSystemUpdate decides whether a
				// download is offered.
				case SystemUpdateManager.DOWNLOAD_SUCCESS:
					pdInfo.dismiss();	
					doSystemUpdate();
					break;
				case SystemUpdateManager.DOWNLOAD_BEGIN:
					Log.e(TAG, "download xml file begin");
					break;
				}
		    }
		});
		return true;
	}
	 
	void init_ui(){
		// pdDownload is created here and shown later by mHandler on DOWNLOAD_BEGIN. mHandler only
		// reaches pdDownload through getBinPackage, which runs after this, so it is non-null there.
		pdDownload = new ProgressDialog(this);
    	// pdInfo is cancelable, and cancelling it while the info file loads finishes the activity.
    	pdInfo = ProgressDialog.show(this, getString(R.string.update_title), 
    			getString(R.string.update_message), false, true,new DialogInterface.OnCancelListener(){

					public void onCancel(DialogInterface dialog) {
						Log.i(TAG, "User Cancel get xml file!");
						finish();
					}
        		});
    	
    	// The manager's list replaces the empty one made in onCreate, and load_xml_from_servers
    	// then consumes it from the front.
    	mServerList = mSM.getServerList();
    	load_xml_from_servers();
	}
    
    SystemUpdateManager mSM = null;
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
			// A message handled on an interrupted thread is dropped without reaching any case or
			// super.handleMessage.
			if(Thread.currentThread().isInterrupted()) {
				Log.i(TAG, "this thread is not interrupted");				
			} else {
				switch (msg.what) {
				case SystemUpdateManager.DOWNLOAD_BEGIN: // total package size
		    		
		    		// arg1 becomes the bar maximum, and later DOWNLOAD_INFO messages set progress
		    		// against it in the same units.
		    		pdDownload.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    		pdDownload.setMessage(getString(R.string.download_title)+" "+fileName);
		    		pdDownload.setMax(msg.arg1);
		    		pdDownload.setOnCancelListener(new DialogInterface.OnCancelListener(){

						@Override
						public void onCancel(DialogInterface dialog) {
							Log.i(TAG, "User cancel dowload " + fileName);
							finish();
						}
		    			
		    		});
		    		pdDownload.setCanceledOnTouchOutside(false);
		    		pdDownload.show();
		    		break;
				case SystemUpdateManager.DOWNLOAD_INFO: // download packge size
		    		// arg1 is the amount downloaded so far, in the same units as the max set on
		    		// DOWNLOAD_BEGIN.
		    		pdDownload.setProgress(msg.arg1);
					break;
				case SystemUpdateManager.DOWNLOAD_SUCCESS:
					pdDownload.dismiss();
					update_rightnow();

					break;
				case SystemUpdateManager.DOWNLOAD_ERR: {
					int reason = (Integer) msg.obj;

					Log.e(TAG, "download file failed");
					pdDownload.dismiss();
					// The manager's update status is cleared before the error dialog is shown.
					mSM.setUpdateStatus(false);
					notify_network(reason);
					break;
				}
				default:
					Log.e(TAG, "Unknow message for " + msg.what);
				}
		        super.handleMessage(msg);
			}
        }
	};
	
	String get_local_update_file()
	{
		// Locations are checked in the order external_sd, usb_storage, sdcard, and the first
		// upgrade.zip that exists wins. If none exists, an empty string is returned.
		File file=new File("/mnt/external_sd/upgrade.zip");//not exit, scan others
		
		if(!file.exists())
		{
			file=new File("/mnt/usb_storage/upgrade.zip");
			if(!file.exists())
			{
				file=new File("/mnt/sdcard/upgrade.zip");
				if(!file.exists())
				{
					return "";
				}
			}
		}
	
		return file.getPath();
	}
	 
    @Override
    public void onRestart()
    {
    	Log.i(TAG,"restart now...");
    	super.onRestart();
    }
    
    @Override
    public void onStop()
    {
    	Log.i(TAG,"on stop ...");
    	super.onStop();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    }
    
    @Override
    public void onDestroy()
    {
    	Log.i(TAG,"on destroy ...");
    	// Both dialogs belong to this activity's window, so they are dismissed before it goes. The
    	// null checks cover the path where init_ui never ran.
    	if (pdInfo != null) pdInfo.dismiss();
    	if (pdDownload != null) pdDownload.dismiss();
    	
    	mSM.destroy();
    	
    	super.onDestroy();
    }
    
    /**
     * Back finishes at once, whatever stage the update is in.
     */
    public void onBackPressed() {
    	Log.i(TAG, "on BackPressed");
    	finish();
    }
    
    private String getCurrVersion()
    {
    	return mSM.getCurVersion();
    }
    
    private String getLastVersion()
    {
    	return mSM.getNewVersion();
    }
    
   // 将数字字符串转成数字串
    public long atoi(String s)
    {
    	int i;
    	long num = 0;
    
    	i = 0;
    	// Only leading digits are read, stopping at the first non-digit: "15rc" gives 15, and ""
    	// or "rc1" gives 0.
    	while (i < s.length() && s.charAt(i) >= '0' && '9' >= s.charAt(i)) {
    	    num = (num * 10) + (s.charAt(i) - '0');
    	    i++;
    	}
    
    	return num;
    }

    // 将字符串版本号转换成Long数字串
    private Long ver2long(String cur)
    {
    	// The version needs at least three dots. With fewer, one substring call gets -1 as an end
    	// index and throws. The first three fields must be plain numbers for parseLong, while the
    	// fourth may carry a suffix that atoi drops.
    	Long[] num = new Long[4];
    
    	int pos1 = cur.indexOf(".");
    	int pos2 = cur.indexOf(".", pos1+1);
    	int pos3 = cur.indexOf(".", pos2+1);
    	
    	num[0] = Long.parseLong(cur.substring(0, pos1));
    	num[1] = Long.parseLong(cur.substring(pos1+1, pos2));
    	num[2] = Long.parseLong(cur.substring(pos2+1, pos3));
    	num[3] = atoi(cur.substring(pos3+1));
    
    	return ((num[0] << 24) | (num[1] << 16) | (num[2] << 8) | num[3]);
    }


    // 判断是否需要更新
    private void doSystemUpdate()
    {
    	String currVersion = getCurrVersion();
    	String newVersion = getLastVersion();
    	
    	// The version strings are only logged here. Whether a download is offered is decided by
    	// mSM.isUpdate, not by comparing them.
    	Log.i(TAG, "currVersion : " + currVersion + ", newVersion : " + newVersion);
    	
    	if (!mSM.isUpdate()) {
    		notify_latest();
    		return;
    	}
    	
    	notify_download(newVersion); 	
    }
    
    private void notify_latest()
    {
    	Log.i(TAG, "notify_latest");
    	StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.curr_version));
		sb.append(" : ");
		sb.append(getCurrVersion());
		sb.append("\n");
		sb.append(getString(R.string.noneed_update));
		
    	Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.update_title))
		.setMessage(sb.toString())
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "notify_latest finish now.");
				finish();
			}
		})
		.setOnCancelListener(DialogCancel)
		.create();
    	dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }
    	
     	
    private void notify_download(String newVersion)
    {
		StringBuffer sb = new StringBuffer();
		sb.append(getString(R.string.curr_version));
		sb.append(" : ");
		sb.append(getCurrVersion());
		sb.append("\n");
		sb.append(getString(R.string.last_version));
		sb.append(" : ");
		sb.append(getLastVersion());
		sb.append("\n");
		sb.append(getString(R.string.download_message));
		
    	Dialog dialog = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.download_title))
    		.setMessage(sb.toString())
    		.setPositiveButton(getString(R.string.bt_sure), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "User Begin download file now");
    				// From here the download's progress and result are delivered to mHandler,
    				// whose DOWNLOAD_BEGIN case shows pdDownload.
    				mSM.getBinPackage(mHandler);
    			}
    		})
    		.setNegativeButton(getString(R.string.bt_cancel), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "User Cancel to download file and finish now!");
    				finish();
    			}
    		})
    		.setOnCancelListener(DialogCancel)
    		.create();
		dialog.setCanceledOnTouchOutside(false);
    	dialog.show();
    }
        
    private String getTipContent(int reason)
    {
    	String ret;
    	// A remote or local file failure picks its own message. Any other reason falls back to
    	// the generic failure text.
    	switch (reason) {
        	case SystemUpdateManager.DL_FAILED_REMOTE_FILE:
        		ret = getString(R.string.dl_failed_rf);
        		break;
        	case SystemUpdateManager.DL_FAILED_LOCAL_FILE:
        		ret = getString(R.string.dl_failed_lf);
        		break;
        	default:
        		ret = getString(R.string.update_failed);
        		break;
    	}
    	
    	return ret;
    	
    }
    private void notify_network(int reason)
    {
    	// Both the button and a cancel finish the activity, so this dialog always ends the flow.
    	String content = getTipContent(reason);
    	
    	Log.d(TAG, "notify_network reason : " + reason);
    	Dialog dialog = new AlertDialog.Builder(this)
    		.setTitle(getString(R.string.update_title))
    		.setMessage(content)
    		.setPositiveButton(getString(R.string.bt_sure), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				finish();
    			}
    		})
    		.setOnCancelListener(DialogCancel)
    		.create();
    	dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }
    void update_rightnow(){
    	Dialog dialog = new AlertDialog.Builder(SystemUpdateActivity.this)
		.setTitle(getString(R.string.update_title))
		.setMessage(getString(R.string.update_prompt))
		.setPositiveButton(getString(R.string.restart_now), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Before installing, the last update time is recorded and a broadcast is sent
				// through bootCompletedReceiver. The manager then installs with true, and this
				// branch does not call finish.
				bootCompletedReceiver.updateLastTime(mContext);
				bootCompletedReceiver.sendUpdateBroadcast(mContext);
				mSM.updateSystem(true);
				Log.i(TAG, "update right now");
			}
		})
		.setNegativeButton(getString(R.string.restart_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(TAG, "Cancel right now");
				// The manager drops the pending update before the activity finishes.
				mSM.cancelUpdate();
				finish();
			}
		})
		.setOnCancelListener(DialogCancel)
		.create();
    	
    	dialog.setCanceledOnTouchOutside(false);
		dialog.show();
    }
}
