package com.peldevo.reader.jni;

import android.net.Uri;

import com.peldevo.reader.DRMProcessorClient;

import java.net.URLDecoder;
import java.util.HashSet;

/**
*
* This class is a java class that jni invokes callbacks on to communicate the result of Adept actions (Fulfilling, Activating, Joining, etc)
*/
public final class RMDRMProcessorClient 
{
    //java DRMProcessor invokes C++ methods on this class
    public native void activateDevice( String username, String password, String adeptDeviceName, Object drmProcessor );
    public native void activateDeviceWithToken( String activationUrl, String tokenNodeBase64Encoded, String osSpecificDeviceId, Object drmProcessor );
    public native void joinAccounts( String userAccountToJoin, String userAccountPassword, String adeptDeviceName, Object drmProcessor );
    public native void destroyDeviceActivations( Object drmProcessor );
    public native void activateJoinedAccounts( Object drmProcessor );
    public native void deactivateDevice( String username, String password, String adeptDeviceName, Object drmProcessor );
    public native byte[] getDeviceFingerprint();
    public native byte[] signChallenge( String challenge, String activationUrl );
    public native String[] getListOfActivatedUsers();
    public native RMActivationRecord[] getListOfActivations();
    public native void fulfillBook( String adeptBookId, Object bookFile, String adeptDeviceName );
    
    //private stuff
    private static final String TAG = "DL Reader [RMDRMProcessorClient]";
    private String fulfillmentUri;
    private String followUpUrl;
    /**
     * Error codes collected from receiveErrorFromJNI until the next *Finished callback. The set
     * drops duplicate codes and keeps no order. Each callback passes this same set and then clears
     * it, so a receiver that keeps the reference afterwards sees it empty.
     */
    private HashSet<String> errorMessages = new HashSet<String>();
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Cloning always fails. Object.clone is shallow, so a copy would share the errorMessages
        // set with this instance.
        throw new CloneNotSupportedException();
    }

    private Uri getFulfillmentUri()
    {
        Uri.Builder uriBuilder = new Uri.Builder();
        // build() always returns a Uri, so finishFulfillment gets a Uri even when no filename
        // arrived since the last fulfillment.
        uriBuilder.path( fulfillmentUri );
        return uriBuilder.build();
    }

    private Uri getFollowUpUri()
    {
        Uri followUpUri = null;
        // Stays null when no URL was received, and finishJoinAccounts then gets null.
        if ( followUpUrl != null )
        {
            followUpUri = Uri.parse( followUpUrl );
        }
        return followUpUri;
    }

    //callback to communicate the result of a dpd event
    public void activationFinished()
    {
        DRMProcessorClient.getInstance().finishActivation( errorMessages );
        errorMessages.clear();
    }
    
    //callback from a C++ thread to communicate the result of a dpd event
    public void activationDestructionFinished()
    {
        DRMProcessorClient.getInstance().finishActivationDestruction( errorMessages );
        errorMessages.clear();
    }

    public void deactivationFinished()
    {
        DRMProcessorClient.getInstance().finishDeactivation( errorMessages );
        errorMessages.clear();
    }

    public void fulfillmentFinished()
    {
        DRMProcessorClient.getInstance().finishFulfillment( errorMessages, getFulfillmentUri() );
        errorMessages.clear();
        // Reset so a later fulfillment does not report this book's path again.
        fulfillmentUri = null;
    }
    
    //callback from a c++ threads to communicate the result of a dpd event
    public void joinAccountsFinished()
    {
        DRMProcessorClient.getInstance().finishJoinAccounts( errorMessages, getFollowUpUri() );
        errorMessages.clear();
        // Reset so a later join does not report this follow-up URL again.
        followUpUrl = null;
    }
   
    //callback from C++ threads to set the result of a dpd event
    public void receiveFulfillmentFilenameFromJNI( String pFilename )
    {
        String fileName = pFilename;
        // JNI strings or toString'd objects may hold the file scheme prefixed to a resource path...
        if ( pFilename.contains( "file://" ) )
        {
            //...if so, strip out the file scheme and just pass along the raw path
            fileName = pFilename.replace( "file://", "" );
        }
        fileName = URLDecoder.decode( fileName );
        fulfillmentUri = fileName;
    }

    //callback from C++ threads to set the result of a dpd event
    public void receiveURLFromJNI( String pURL )
    {
        followUpUrl = pURL;
    }
    
    //callback from C++ threads to set the result of a dpd event
    public void receiveErrorFromJNI( String errMsgCode )
    {
        errorMessages.add( errMsgCode );
    }
}
