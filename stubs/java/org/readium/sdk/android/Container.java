/*
 * Stand-in for the EPUB 3 SDK's container of an opened book (no registry serves it). Nothing in
 * the app opens one; closing it releases nothing.
 */
package org.readium.sdk.android;

public class Container {

    public void close() {
    }
}
