package com.peldevo.reader.jni;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
*
* This class is used by jni to get application env info
*/
public final class RMSDK_JNI
{
    // Log tag
    private static final String TAG = "DL Reader [RMSDK_JNI]";
    private static final String ANDROID_ID = "AndroidID";    
    private String XMLFileStoragePath = "";
    private String fulfilledBookPath  = "";

    /**
     * Loads the library when the class loads, before any native method here can run. If the
     * library is missing, the class fails to load.
     */
    static
    {
        // load the jni native library
        System.loadLibrary("dlreader-jni"); 
    }
    
    private native void initRMSDK( String productName,
                                   String userAgentString, 
                                   String clientOS, 
                                   String clientLanguage);
      
    /**
     * Only the context is kept, in the static field shared by all instances and by getContext. A
     * later instance or setCurrentContext replaces it.
     */
    public RMSDK_JNI( Context context, DisplayMetrics screen )
    {
        m_context = context;
    }
    
    static void checkThread() 
    {
    }
    
    // Keep an application context so we can get system stuff
    private static Context m_context = null;
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
    
    public static Context getContext()
    {
        return m_context;
    }
    

    public static void setCurrentContext( Context context )
    {
        m_context = context;
    }
    
    public void initRMSDK(  String productName,
                            String userAgentString, 
                            String clientOS, 
                            String clientLanguage, 
                            String XMLFileStoragePath, 
                            String fulfilledBookPath )
    {
        // The native init runs before the two paths are stored. Anything that reads the path
        // getters during this call still gets the previous values.
        initRMSDK( productName, 
                   userAgentString, 
                   clientOS, 
                   clientLanguage);
        this.XMLFileStoragePath = XMLFileStoragePath;
        this.fulfilledBookPath  = fulfilledBookPath;
    }


    // Convert an input stream into a array of bytes
    // Note: This will auto close the input stream
    private byte[] streamToBytes( InputStream input )
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        try 
        {
            while ((bytesRead = input.read(buffer)) != -1)
            {
                output.write(buffer, 0, bytesRead);
            }
        }
        catch ( IOException e )
        {
            Log.e( TAG, "streamToBytes IOException: ", e );
        }
        finally
        {
            try
            {
                input.close();
                output.close();
            } 
            catch ( IOException e ) 
            {
                e.printStackTrace();
            }
        }
        return output.toByteArray();
    }

    // Get the bytes of the given asset
    public byte[] getAssetBytes( String path )
    {
        // m_context must already be set, or this throws NullPointerException.
        Resources resources = m_context.getResources();
        AssetManager assetMan = resources.getAssets();

        InputStream asset = null;

        try
        {
            asset = assetMan.open( path );

            // A missing asset normally surfaces as an IOException from open, which also ends in a
            // null return.
            if ( asset == null ) {
                Log.e( TAG, "Cannot locate asset: " + path );
                return null;
            }

            byte[] bytes = streamToBytes( asset );

            RMLog.d( TAG, "getAssetBytes( " + path + " ) returned " + Integer.toString( bytes.length ) + " bytes" ); 

            return bytes;
        }
        catch ( IOException e )
        {
            Log.e( TAG, "getAssetBytes IOException: ", e );
        }
        finally
        {
            // Catches exceptions silently to ensure the close
            try 
            {
                // streamToBytes has already closed the stream when it ran. This close covers the
                // paths where it did not run.
                if ( asset != null )
                {
                    asset.close();
                }
            } 
            catch (IOException e) 
            {
            }
        }
        return null;
    }

    // Returns the application private files directory
    private String getAndroidAppPrivateStoragePath()
    {
        // These private getters have no caller in this class, so they are reachable only through
        // JNI or reflection.
        return m_context.getFilesDir().toString();
    }

    // Returns the path used for XML file storage
    private String getXMLFileStoragePath()
    {
        return XMLFileStoragePath;
    }

    // Returns the path used for fulfilled books
    private String getFulfilledBookPath()
    {
        return fulfilledBookPath;
    }

    // Returns a string that is some kind of unique id
    // In the case of Android, the pseudo-unique-ID of the device, derived 
    // from the Android ID. Note: This method is intended to supply a locally
    // consistent ID for the device, but is not guaranteed to supply a value,
    // and when it does, it might not be unique.
    // For more information, see: https://developer.android.com/reference/android/provider/Settings.Secure.html#ANDROID_ID
    private String getAndroidID()
    {
        // The Android_ID might not be set, so we try it first and if there is nothing,
        // generate some ID using a uuid mechanism. If the Android_ID is defined
        // (and not an empty string), we always return its value.
        
        String androidID;
        
        androidID = Settings.System.getString( getContext().getContentResolver(), Settings.Secure.ANDROID_ID );
        
        if (null == androidID || androidID.equals(""))
        {
            // A new random UUID is generated on every call while no Android ID is set. A caller
            // that needs a stable ID must store the first result.
            androidID = UUID.randomUUID().toString();
        }
        
        return androidID;
    }
    
    // Returns the Android Device Name as per Android Build Class
    private String getAndroidDeviceName()
    {
        String androidDeviceName;
        
        androidDeviceName = Build.MODEL;

        if (null == androidDeviceName || androidDeviceName.equals(""))
        {
            // Fallback so callers never receive a null or empty device name.
            androidDeviceName = "MyAndroidDevice";
        }
        
        return androidDeviceName;
    }
    
}
