/*
 * Fetches a file over FTP with Apache Commons Net, logging in as anonymous with an empty password.
 * getInputStream connects on demand; connect logs in, selects the transfer type and
 * data-connection mode from the two flags (binary and passive by default), then calls the base
 * connect. The file is read with retrieveFileStream using the base class's file name.
 */
package com.telnevio.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPClient;

public class ftpDownload extends Download {
    private final String TAG = "FTP";

    private final int FTP_PORT = 21;

    private boolean mActiveMode = false;
    private boolean mBinFileType= true;
    private FTPClient mFTPClient;

    public ftpDownload(URL url)
    {
        super(url);
        mUserName = "anonymous";
        mPasswd = "";
        mFTPClient = new FTPClient();
    }

    public void connect(String server) throws SocketException, IOException {
        connect(server, mPort);
    }

    @Override
    public void connect(String server, int port) throws SocketException, IOException {
        // Runs only while mConnected is false; a failed login logs out and records "login" in
        // mError without calling the base connect.
        if( ! mConnected) {
            mFTPClient.connect(server, port);
            if (! mFTPClient.login(mUserName, mPasswd)) {
                mFTPClient.logout();
                mError = "login";
            }
            else {
                setFileType();
                setFtpMode();
                super.connect(mServer, port);
            }
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if( ! mConnected) {
            connect(mServer);
        }
        return mFTPClient.retrieveFileStream(mFileName);
    }

    @Override
    public void disconnect() throws IOException {
        mFTPClient.logout();
        mFTPClient.disconnect();
    }

    /**
     * Called after connect and login, since FTPClient returns to active mode on each new
     * connection.
     */
    public void setFtpMode() {
        if (mActiveMode) {
            mFTPClient.enterLocalActiveMode();
        }
        else {
            mFTPClient.enterLocalPassiveMode();
        }
    }

    public void setFileType() throws IOException 
        {
            if (mBinFileType) {
                mFTPClient.setFileType(FTPClient.BINARY_FILE_TYPE);
            }
            else {
                mFTPClient.setFileType(FTPClient.ASCII_FILE_TYPE);
            }
        }
}
