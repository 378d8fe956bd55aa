/*
 * Reads an app asset into memory through the given Activity's AssetManager. getAssetBytes opens
 * the stream and hands it to streamToBytes, which copies it in 1 KB chunks. Failures are logged
 * rather than thrown.
 */
package com.soldelia.ebokus.drm;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.soldelia.ebokus.util.Logg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetsLoaderImpl implements AssetsLoader {

    private static final String LOG_TAG = "AssetsLoaderImpl.";
    private final Activity ctx;

    public AssetsLoaderImpl(Activity ctx) {
        this.ctx = ctx;
    }

    /**
     * Returns null when opening the asset fails. The stream is closed in finally, even after an
     * error.
     */
    @Override
    public byte[] getAssetBytes(String path) {
        byte[] bytes = null;
        InputStream in = null;
        Resources res = ctx.getResources();
        AssetManager am = res.getAssets();
        
        try {
            in = am.open(path);
            if (in == null) {
                Logg.e(LOG_TAG + "Cannot locate asset: " + path);
                return bytes;
            }

            bytes = streamToBytes(in);
        } catch(IOException ex) {
            Logg.e(LOG_TAG + "getAssetBytes IOException: " + ex);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch(IOException ex) {
                Logg.e(LOG_TAG + "getAssetBytes IOException: " + ex);
            }
        }
        
        return bytes;
    }

    /**
     * On a read error it logs the error and returns whatever bytes were copied up to that point.
     */
    private byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        
        try {
            int len;
            // read returns -1 at end of stream. Each pass copies only len bytes, which can be
            // fewer than the buffer size.
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            
            is.close();
            os.close();
        } catch (IOException ex) {
            Logg.e(LOG_TAG + "streamToBytes: failed to stream bytes", ex);
        }
        
        return os.toByteArray();
    }
}
