package com.soldelia.ebokus.image;

import android.text.TextUtils;

import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.StreamUtil;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A utility for downloading files from an URL
 */
public class FileDownloader {
    private static final String LOG_TAG = "FileDownloader.";
    private static final int BUFFER_SIZE = 8192;

    /**
     * The buffer is shared by every call on this instance, so one instance must not download on
     * two threads at once.
     */
    private byte[] buffer = new byte[BUFFER_SIZE];

    /**
     * Attempts to download the specified URL to a file
     *
     * @param fileURL   The URL from which a file will be downloaded
     * @param toFile    The File to where the content of the downloaded file should be written
     * @return True if download was successfull, otherwise false
     */
    public boolean downloadFromUrl(String fileURL, File toFile) {
        boolean success = false;

        // A null or empty URL returns false without opening a connection or touching the file.
        if(! TextUtils.isEmpty(fileURL)) {
            InputStream is = null;
            FileOutputStream fos = null;

            try {
                URL url = new URL(fileURL);
                URLConnection conn = url.openConnection();

                // Check HTTP response code
                if (conn instanceof HttpURLConnection) {
                    int httpResponseCode = ((HttpURLConnection) conn).getResponseCode();
                    // A non-200 status throws. The throw is caught below, and the call returns
                    // false.
                    if (httpResponseCode != HttpURLConnection.HTTP_OK) {
                        throw new UnexpectedResponsecodeException(LOG_TAG+"problems contacting server for download", HttpURLConnection.HTTP_OK, httpResponseCode);
                    }
                }

                is = conn.getInputStream();
                // The output file is opened only after the status check, so a rejected response
                // never creates or truncates it.
                fos = new FileOutputStream(toFile);

                int bytesRead;
                // read returns -1 at end of stream, which ends the loop.
                do {
                    bytesRead = is.read(buffer);
                    if (bytesRead > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                } while (bytesRead > 0);

                // Only reached after the whole stream was copied. Any exception leaves success
                // false.
                success = true;
            } catch (Exception e) {
                Logg.w(LOG_TAG+"FileDownloader: Error: ", e);
            } finally {
                // Both streams are closed on success and on failure.
                StreamUtil.closeSilently(fos);
                StreamUtil.closeSilently(is);
            }
        }
        return success;
    }
}
