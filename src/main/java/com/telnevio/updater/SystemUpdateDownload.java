/*
 * Downloads one remote file into external storage on a background thread and reports its progress
 * to a Handler as Message objects. setURLFile must be called before startDownload, because run
 * reads the URL once at its start. The worker picks an FTP or HTTP reader, copies the stream in 1
 * KiB chunks, and posts begin, periodic progress, success or failure. The caller and the worker
 * share the handler and threadRunning fields. Clearing the handler under the object's lock stops
 * further messages, and clearing threadRunning or interrupting the thread ends the copy loop
 * before its next read.
 */
package com.telnevio.updater;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class SystemUpdateDownload {
	static final String TAG = "SystemUpdateDownload";

	String mFileName;
	String mURL;
	Thread downthread;
	Handler handler;
	int id;
	boolean downloadOK;
	boolean threadRunning = false;
	/**
	 * Sent as arg1 of DOWNLOAD_BEGIN; it keeps the constructor default until setFileSize is
	 * called.
	 */
	int mFileSize;
	static int uniqId = 0;

	public SystemUpdateDownload(Handler h) {
		handler = h;
		downthread = new Thread(new DownLoadThread());
		id = uniqId++;
		downloadOK = false;
		mFileSize = 0x10000000;
	}

	public void setFileSize(int l) {
		mFileSize = l;
	}

	public void setURLFile(String url, String filename) {
		mURL = url;
		mFileName = filename;
		if (mFileName == null) {
			mFileName = url.substring(url.lastIndexOf('/') + 1);
		}
	}

	public String getURL() {
		return mURL;
	}

	public String getFile() {
		return mFileName;
	}

	public File getDownloadDir() {
		return Environment.getExternalStorageDirectory();
	}

	public String getFullFile() {
		String f = getDownloadDir().toString();

		f += "/" + mFileName;
		return f;
	}

	/**
	 * A Thread can be started only once, so each instance serves a single download.
	 */
	public void startDownload() {
		threadRunning = true;
		downthread.start();
	}

	public void waitDownload() {
		if (threadRunning) {
			try {
				// The handler is dropped first so that no message reaches the caller after
				// cancellation. The cleared flag and the interrupt let the loop exit, and join
				// then blocks until the worker returns.
				handler = null;
				threadRunning = false;
				downthread.interrupt();
				downthread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void stopDownload() {
		if (threadRunning) {
			waitDownload();
		}
	}

	public boolean isDownloadOK() {
		return downloadOK;
	}

	/**
	 * Same shutdown as waitDownload, but it does not join, so the caller does not wait for the
	 * worker to finish.
	 */
	public void destroy() {
		synchronized (this) {
			handler = null;
			threadRunning = false;
			downthread.interrupt();
		}
	}

	public void notifyDownloadBegin(int file_length) {
		synchronized (this) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = SystemUpdateManager.DOWNLOAD_BEGIN;
				// arg1 carries mFileSize, the size given through setFileSize, not the length the
				// worker measured.
				msg.arg1 = mFileSize;
				handler.sendMessage(msg);
			}
		}
	}

	public void notifyDownloadInfo(int down_len) {
		synchronized (this) {
			if (handler != null) {
				Message msg = new Message();
				msg.what = SystemUpdateManager.DOWNLOAD_INFO;
				msg.arg1 = down_len;
				handler.sendMessage(msg);
			}
		}
	}

	public void notifyDownloadOK() {
		synchronized (this) {
			downloadOK = true;
			if (handler != null) {
				handler.sendEmptyMessage(SystemUpdateManager.DOWNLOAD_SUCCESS);
			}
		}
	}

	public void notifyDownloadFailed(int reason) {
		synchronized (this) {
			if (handler != null) {
				Message msg = new Message();

				msg.what = SystemUpdateManager.DOWNLOAD_ERR;
				msg.obj = reason;
				handler.sendMessage(msg);
			}
		}
	}

	private class DownLoadThread implements Runnable {
		private Download mDL;

		/**
		 * The scheme "ftp" selects the FTP reader; every other scheme, https included, gets the
		 * HTTP reader.
		 */
		private Download createDownLoad(URL url) {
			if ("ftp".equals(url.getProtocol())) {
				return new ftpDownload(url);
			}
			return new httpDownload(url);
		}

		public DownLoadThread() {
		}

		public void run() {
			String urlString = getURL();
			int down_len = 0;
			String localName = "";

			Log.i(TAG, "DownLoadThread(" + id + ") '" + urlString + "' .....");
			try {
				URL url = new URL(urlString);

				// The written file is named after the last segment of the URL's file part.
				// setURLFile uses the same rule when it is given a null name, and in that case
				// getFullFile points at this file.
				localName = new File(url.getFile().trim()).getName();

				mDL = createDownLoad(url);
				InputStream is = null;
				int file_size;
				try {
					is = mDL.getInputStream();
					if (is == null) {
						Log.d(TAG, "Remote failed not exist");
						notifyDownloadFailed(SystemUpdateManager.DL_FAILED_REMOTE_FILE);
						return;
					}
					file_size = is.available();
				} catch (IOException e) {
					Log.d(TAG, "Get remote stream exception : " + e);
					notifyDownloadFailed(SystemUpdateManager.DL_FAILED_NETWORK);
					return;
				}
				// This check comes after the possibly slow stream open, so a cancel issued in the
				// meantime ends the thread before any local file is created.
				if (Thread.currentThread().isInterrupted() || !threadRunning) {
					Log.d(TAG, "Thread(" + id + ") alread exit!");
					is.close();
					return;
				}
				// A value of 0 or 2048 from available() is treated as an unknown size and reported
				// as 0.
				if (file_size == 0 || file_size == 2048) {
					file_size = 0;
				}

				FileOutputStream fos = null;
				try {
					File f = new File(getDownloadDir(), localName);
					fos = new FileOutputStream(f);
				} catch (FileNotFoundException ee) {
					Log.d(TAG, "Open Local file failed : " + localName);
					ee.printStackTrace();
					is.close();
					notifyDownloadFailed(SystemUpdateManager.DL_FAILED_LOCAL_FILE);
					return;
				}
				int msg_count = 0;
				byte buffer[] = new byte[1024];
				int rd = 0;

				notifyDownloadBegin(file_size);
				while (!(Thread.currentThread().isInterrupted()) && threadRunning) {
					try {
						rd = is.read(buffer, 0, buffer.length);
					} catch (IOException ee) {
						fos.close();
						is.close();
						// Rethrown so that the outer handler reports DL_FAILED_NETWORK after both
						// streams are closed.
						throw ee;
					}
					if (rd == -1) {
						break;
					}
					try {
						fos.write(buffer, 0, rd);
					} catch (IOException ee) {
						Log.d(TAG, "Write local file failed " + ee);
						fos.close();
						is.close();
						notifyDownloadFailed(SystemUpdateManager.DL_FAILED_LOCAL_FILE);
						return;
					}
					down_len += rd;
					msg_count++;
					// Progress is posted every 20 reads, so with full 1 KiB reads the first report
					// carries down_len 20480.
					if (msg_count == 20) {
						msg_count = 0;
						notifyDownloadInfo(down_len);
					}
				}
				is.close();
				if (fos != null) {
					fos.flush();
					fos.close();
				}
				// Only end of stream counts as success. A loop left by cancellation keeps rd at
				// its last positive count and posts nothing.
				if (rd == -1) {
					notifyDownloadOK();
				}
			} catch (IOException e) {
				Log.i(TAG, "DownLoadThread  " + urlString + " failed !");
				e.printStackTrace();
				notifyDownloadFailed(SystemUpdateManager.DL_FAILED_NETWORK);
			}
			Log.i(TAG, "DownLoadThread exit for " + urlString);
			threadRunning = false;
		}
	}

}
