/*
 * Holds a URL's host, file path, protocol and that protocol's default port for a transfer. connect
 * only records a server and port and sets the connected flag, and getInputStream returns null.
 */
package com.telnevio.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;

public class Download {

	URL mURL;
	boolean mConnected;
	String mServer, mFileName, mUserName, mPasswd;
	int mPort;
    String mProto;
	
	String mError;
	
	public Download(URL url) {
		mURL = url;
		mUserName = null;
		mPasswd = null;
		mServer = url.getHost();
		mFileName = url.getFile();
		mPort = url.getDefaultPort();
		mProto = url.getProtocol();
		
		mConnected = false;
		mError = null;
	}
	public void connect(String server, int port) throws SocketException, IOException {
		mConnected = true;
		mServer = server;
		// A port of 0 keeps the default port taken from the URL's protocol.
		if (port != 0) {
			mPort = port;
		}
	}
	
	public InputStream getInputStream() throws IOException {
		return null;
	}
	
	public void disconnect() throws IOException {
		
	}
}
