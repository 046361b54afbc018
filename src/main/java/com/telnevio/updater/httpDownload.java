/*
 * Fetches a file through the URLConnection opened from the base class's URL; server and port are
 * passed on only to the base connect, and disconnect does nothing.
 */
package com.telnevio.updater;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;

public class httpDownload extends Download {
    private final String TAG = "HTTP";

    private final int HTTP_PORT = 80;

    private URLConnection  mConn;

    public httpDownload(URL url)
    {
        super(url);
    }

    @Override
    public void connect(String server, int port) throws SocketException, IOException {
        if( ! mConnected) {
            mConn = mURL.openConnection();
            mConn.connect();
            super.connect(server, port);
        }
    }

    @Override
    public void disconnect() throws IOException {
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Calls connect on every read; the mConnected check there keeps an existing connection
        // from being reopened.
        connect(mServer, mPort);
        return mConn.getInputStream();
    }

}
