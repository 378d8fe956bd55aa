/*
 * Static bridge to native EPUB code. The native methods open a book into a Container, check a root
 * path for EPUB 3, release native pointers and set a cache path. The private helpers build string
 * lists and growable byte buffers.
 */
package org.readium.sdk.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class EPub3
{

    private EPub3()
    {
    }

    public static native Container openBook(String packagePath);
    public static native boolean isEpub3Book(String bookRootPath);
    public static native void releaseNativePointer(long nativePointer);

    public static void closeBook(Container container)
    {
        container.close();
    }

    public static native void setCachePath(String cachePath);

    private final static String TAG = "EPub3";

    private final static int BUFFER_SIZE_INCREMENT = 2097152; // 2mb

    private static List<String> createStringList()
    {
        return new ArrayList<String>();
    }

    private static void addStringToList(List<String> list, String value)
    {
        list.add(value);
    }

    private static ByteBuffer createBuffer(int size)
    {
        // Position and limit are both set to zero, so the buffer reads as empty until bytes are
        // appended.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(0);

        return buffer;
    }

    private static void appendBytesToBuffer(ByteBuffer buffer, byte[] arr) {
        // The limit is raised by the array length before put, which writes at the current position
        // and needs that room. With 3 bytes held, adding 4 gives limit 7 and position 7. A limit
        // above capacity throws IllegalArgumentException.
        int newLimit = buffer.limit() + arr.length;
        ((Buffer) buffer).limit(newLimit);

        buffer.put(arr);
    }
}
