/*
 * Builds the remote URLs of the update description and the update package from a protocol, a
 * server and a file name. Each of these comes from a setter override or from the defaults in
 * updateInfo, and both files are fetched with SystemUpdateDownload. The description is parsed
 * lazily: isInfoOK reads the downloaded XML into mInfo the first time it is asked after that
 * download has succeeded. The version, size and force queries call it before reading. Changing the
 * server, protocol or description name stops running downloads and drops the parsed info. The
 * class also hands packages to the recovery system and runs shell commands through su.
 */
package com.telnevio.updater;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SystemUpdateManager {
	static final String TAG = "SystemUpdateManager";
	static final String LAST_VERSION = "LastVersion";

	/**
	 * Failure reasons travel in a message's obj, while the DOWNLOAD_ codes below go in what, so
	 * the shared numbers 3 and 4 do not clash.
	 */
	static final int DL_FAILED_REMOTE_FILE = 0;
	static final int DL_FAILED_LOCAL_FILE = 1;
	static final int DL_FAILED_NETWORK = 2;
	static final int DL_FAILED_UNKNOWN = 3;
	static final int DL_FAILED_TIMEOUT = 4;

	static final int DOWNLOAD_BEGIN = 5;
	static final int DOWNLOAD_INFO = 6;
	static final int DOWNLOAD_SUCCESS = 4;
	static final int DOWNLOAD_ERR = 3;

	private String mConffile;
	private String mProtocol;
	private String mServerIP;
	private boolean mForceUpdate;
	private updateInfo mInfo;
	private Context mContext;
	private SystemUpdateDownload xmlDownload;
	private SystemUpdateDownload binDownload;

	SystemUpdateManager(Context ctx) {
		mContext = ctx;
		xmlDownload = null;
		binDownload = null;
		mInfo = new updateInfo();
		mConffile = null;
		mProtocol = null;
		mServerIP = null;
		mForceUpdate = false;
	}

	public void destroy() {
		if (xmlDownload != null) {
			xmlDownload.destroy();
		}
		if (binDownload != null) {
			binDownload.destroy();
		}
		xmlDownload = null;
		binDownload = null;
	}

	private String get_server_protocol() {
		if (mProtocol != null) {
			return mProtocol;
		}
		return mInfo.get_def_protocol();
	}

	private String get_server_ip() {
		if (mServerIP != null) {
			return mServerIP;
		}
		// With no override, the first entry of the semicolon-separated default list is used.
		List<String> l = parse_server_addr(mInfo.get_def_server_ip());
		return l.get(0);
	}

	private String get_server_conffile() {
		if (mConffile != null) {
			return mConffile;
		}
		return mInfo.get_conf_filename();
	}

	private String get_server_update_file() {
		return mInfo.get_server_update_file();
	}

	public String get_remote_config_filename() {
		String proto = get_server_protocol();
		String ip = get_server_ip();
		String conffile = get_server_conffile();
		return proto + "://" + ip + "/" + conffile;
	}

	public String get_remote_update_file() {
		String newfile = null;
		// Returns null until the description has downloaded and parsed, and also when it names no
		// package file.
		if (isInfoOK()) {
			String proto = get_server_protocol();
			String ip = get_server_ip();
			String updatefile = get_server_update_file();
			if (updatefile != null) {
				newfile = proto + "://" + ip + "/" + updatefile;
			}
		}
		return newfile;
	}

	public String getNewVersion() {
		// Called only to trigger parsing of the description if it is ready; the returned value is
		// ignored.
		isInfoOK();
		return mInfo.get_new_show_version();
	}

	public String getCurVersion() {
		return mInfo.get_curr_show_version();
	}

	public void getUpdateInfo(Handler handler) {
		String url = get_remote_config_filename();
		// Each call creates a new downloader, and isInfoOK consults only the latest one.
		xmlDownload = new SystemUpdateDownload(handler);
		xmlDownload.setURLFile(url, null);
		xmlDownload.startDownload();
	}

	public void getBinPackage(Handler handler) {
		String file = get_remote_update_file();
		int size = getBinSize();

		if (file == null) {
			// With no package URL the caller still gets DOWNLOAD_ERR, with DL_FAILED_UNKNOWN in
			// obj, so it can handle this like any failed download.
			handler.sendMessage(handler.obtainMessage(DOWNLOAD_ERR, DL_FAILED_UNKNOWN));
		} else {
			binDownload = new SystemUpdateDownload(handler);
			binDownload.setURLFile(file, null);
			binDownload.setFileSize(size);
			binDownload.startDownload();
		}

	}

	public int getBinSize() {
		// This default is kept when the description gives no size, or a size that is not a decimal
		// integer such as "12ab".
		int intFullFileSize = 0x10000000;
		isInfoOK();
		String fullFileSize = mInfo.getNewestFullFileSize();
		if (fullFileSize != null && !fullFileSize.equals("")) {
			try {
				intFullFileSize = Integer.parseInt(fullFileSize);		
			} catch (NumberFormatException nfe) {
				Log.d(TAG, "Get File Size from server failed : " + fullFileSize);
			}
		}
		return intFullFileSize;
	}

	private boolean isInfoOK() {
		boolean ok = false;
		if (xmlDownload != null && xmlDownload.isDownloadOK()) {
			// A non-null getInfo means the XML was already parsed, so the file is read once per
			// successful download until cancelUpdateInfo clears it.
			if (mInfo.getInfo() != null) {
				ok = mInfo.isInfoOK();
			} else {
				mInfo.setInfo(xmlInfo.parseXML(xmlDownload.getFullFile()));
				ok = mInfo.isInfoOK();
			}
		}
		return ok;
	}

	public void cancelUpdateInfo() {
		if (xmlDownload != null) {
			xmlDownload.stopDownload();
		}
		if (binDownload != null) {
			binDownload.stopDownload();
		}
		if (mInfo != null) {
			mInfo.setInfo(null);
		}
	}
	public void cancelUpdate() {
		Log.i(TAG, "cancelUpdate now!");
		String cmd = "/system/bin/enter_recover.sh cancel";
		runRootCommand(cmd);
	}

	public void updateSystem(boolean now) {
		if (binDownload != null) {
			updateSystem(binDownload.getFullFile(), now);
		}
	}

	public void updateSystem(String updatefile, boolean now) {
			Log.i(TAG, "updateSystem :  " + updatefile + ", immediately " + now);
			try {
				// If installPackage throws, no reboot follows.
				RecoverySystem.installPackage(mContext, new File(updatefile));
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// Reboots into recovery only when now is true; otherwise the caller decides when to
			// reboot.
			if (now) {
				((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
			}
	}

	public void localUpdateSystem(String updatefile) {
		Log.i(TAG, "localUpdateSystem  path :  " + updatefile);
		try {
			RecoverySystem.installPackage(mContext, new File(updatefile));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
	}

	public static boolean runRootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			// The command and then "exit" are written to the su shell's standard input, and
			// waitFor blocks until that shell ends.
			process = Runtime.getRuntime().exec("/system/xbin/su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			Log.i(TAG, "do su command : " + command);
			process.waitFor();
		} catch (Exception e) {
			Log.d(TAG, "Unexpected error do command " + command);
			e.printStackTrace();
			// Any exception, including a missing su binary, gives false. True means only that the
			// shell ran and finished, not what status the command returned.
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				process.destroy();
			} catch (Exception e) {
			}
		}
		return true;
	}

	public void setServerIP(String ip) {
		// A null argument is ignored, leaving the current value and any downloads untouched.
		if (ip != null) {
			mServerIP = ip;
			cancelUpdateInfo();
		}
	}

	public void setProtocol(String proto) {
		if (proto != null) {
			mProtocol = proto;
			cancelUpdateInfo();
		}
	}

	public void setUpdateXML(String conf) {
		if (conf != null) {
			mConffile = conf;
			cancelUpdateInfo();
		}
	}

	public void setUpdateForce(boolean force) {
		mForceUpdate = force;
	}

	public void setUpdateStatus(boolean succ) {
		mInfo.setUpdateStatus(succ);
	}

	public boolean isUpdateForce() {
		isInfoOK();
		return (mForceUpdate || mInfo.isForceUpdate());
	}

	public boolean isUpdate() {
		// Compare the server version with the system version
		if (isUpdateForce()) {
			return true;
		}
		String new_version = mInfo.get_new_abbr_version();
		String curr_version = mInfo.get_curr_abbr_version();
		Log.d(TAG, "new ver : " + new_version + ", oldver : " + curr_version);
		// With no new version in the description no update is reported; otherwise version_cmp
		// decides.
		return new_version == null ? false : mInfo.version_cmp(new_version, curr_version);
	}

	private List<String> parse_server_addr(String input) {
		Log.d(TAG, "parse : " + input);
		// Only the whole string is trimmed, so "a; b" gives "a" and " b" with its leading space.
		String[] urlDelimited = input.trim().split(";");
		List<String> ret = new ArrayList<String>();

		for (int i = 0; i < urlDelimited.length; i++) {
			ret.add(urlDelimited[i]);
		}
		return ret;
	}

	public List<String> getServerList() {
		String server_addr = mContext.getSharedPreferences(SystemUpdateSetting.PREF_NAME,
				Context.MODE_PRIVATE).getString(SystemUpdateSetting.KEY_SERVER_ADDR, null);
		List<String> serverList = null;
		// The stored server address wins unless it is missing or empty, in which case the default
		// list is used.
		if (server_addr == null || server_addr.equals("")) {
			serverList = parse_server_addr(mInfo.get_def_server_ip());
		} else {
			Log.d(TAG, "system update server is " + server_addr);
			serverList = parse_server_addr(server_addr);
		}
		return serverList;
	}

}
