/*
 * Abstraction for reading a whole packaged asset into a byte array.
 */
package com.soldelia.ebokus.drm;

public interface AssetsLoader {

    public byte[] getAssetBytes(String path);
}
