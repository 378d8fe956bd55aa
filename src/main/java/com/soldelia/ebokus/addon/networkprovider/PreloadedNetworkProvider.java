/*
 * Holds a single public constant, NAME, which is set to null.
 */
package com.soldelia.ebokus.addon.networkprovider;

public class PreloadedNetworkProvider {
    public static final String NAME = null;
}
