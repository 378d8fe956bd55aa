/*
 * Wraps a native table-of-contents entry reached through a long handle, caching its title,
 * location and page position on first read and fetching children through native calls. The
 * constructor reads all three values at once, so they stay readable after release() zeroes the
 * handle. A null string or a position of -1 means the value has not been fetched yet.
 */
package com.peldevo.reader.jni;

public class RMTocItem
{
    private long handle;
    private String title;
    private String location;
    private double position;

    public String getLocation()
    {
        if ( handle != 0 && location == null )
        {
            location = getLocationNative( handle );
        }
        return location;
    }

    public double getPagePosition()
    {
        // A native result of exactly -1.0 looks unfetched, so it is fetched again on each call.
        if( handle != 0 && position == -1.0 )
        {
            position = getPagePositionNative( handle );
        }
        return position;
    }
    
    /**
     * Only fills a location that is still null and never overwrites one.
     */
    public void setLocation( String location )
    {
        if (this.location == null && location != null)
        {
            this.location = location;
        }
    }

    public String getTitle()
    {
        if ( handle != 0 && title == null )
        {
            title = getTitleNative( handle );
        }
        return title;
    }

    public void setTitle( String title )
    {
        if ( this.title == null && title != null )
        {
            this.title = title;
        }
    }

    public RMTocItem( long handle ) throws Exception
    {
        // The handle stays 0 until the check passes, so a zero handle throws before any native
        // call.
        this.handle = 0;
        title = null;
        location = null;
        position = -1;
        
        if ( handle == 0 )
        {
            throw new Exception( "No native object to attach to!" );
        }
        this.handle = handle;
        getTitle();
        getLocation();
        getPagePosition();
    }
    
    public RMTocItem getChild( int position )
    {
        if ( handle == 0 )
        {
            return null;
        }
        return getChildNative( handle, position );
    }

    public int getChildCount()
    {
        if ( handle == 0 )
        {
            return 0;
        }
        return getChildCountNative( handle );
    }
    
    public void release()
    {
        if ( handle != 0 ) 
        {
            releaseNative( handle );
        }
        // Zeroing the handle means a second release() skips releaseNative, and getChild then
        // returns null and getChildCount returns 0.
        handle = 0;
    }

    private native String getTitleNative( long handle );
    private native String getLocationNative( long handle );
    private native double getPagePositionNative( long handle );
    private native RMTocItem getChildNative( long handle, int position );
    private native int getChildCountNative( long handle );
    private native void releaseNative( long handle );
}
