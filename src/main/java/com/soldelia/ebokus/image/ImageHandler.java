package com.soldelia.ebokus.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.soldelia.ebokus.R;
import com.soldelia.ebokus.model.Book;

/**
 * Utility for creating covers either from the local files stored on the device, from memory cache or fetched from
 * source. New covers from source will be stored both in memory and on the device.
 */
public class ImageHandler {

    /**
     * The first context passed to getInstance is kept for good. Later contexts are ignored.
     */
    private static ImageHandler instance = null;
    private Context context;

    private ImageCache cache;

    public enum CoverSize {
        SMALL,
        MEDIUM,
        LARGE,
        XLARGE;
    }

    public static synchronized ImageHandler getInstance(Context context) {
        if(instance == null) {
            instance = new ImageHandler(context);
        }
        return instance;
    }

    private ImageHandler(Context context) {
        this.context = context;
        this.cache = new ImageCache();
    }

    /**
     * Returns the cached image for the given book and size if there is one. Otherwise the image is fetched
     * in the background and the callback is called when it is ready. Note that the given callback will not
     * always be called, the imageLoaded method will not be called if no cover could be retrieved.
     *
     * @param book the book for which an image should be fetched
     * @param imageCallback a callback to call when the cover has been downloaded
     *
     * @return the cached image, or otherwise a placeholder image
     */
    public Drawable getImageAsync(final Book book, final CoverSize size, final ImageCallback imageCallback) {
        int resourceId;

        final String uri = getUri(book, size);

        // The cache is keyed by cover URI, so books sharing a URI share an entry.
        if(cache.contains(uri)) {
            return cache.get(uri);
        } else {
            // A Handler built without a Looper binds to the calling thread's looper. This method
            // must therefore run on a Looper thread, and the callback runs there.
            final Handler handler = new Handler() {
                @Override
                public void handleMessage(final Message message) {
                    if(imageCallback != null) {
                        imageCallback.imageLoaded((Drawable) message.obj, book.getBookId());
                    }
                }
            };

            // Each uncached request starts its own thread. Two calls for the same cover before the
            // first finishes both load it.
            new Thread() {
                public void run() {
                    final Drawable drawable = getImageFromSource(book, size, uri);
                    // A null result sends no message, so the callback never fires for that
                    // request.
                    if(drawable != null) {
                        Message message = handler.obtainMessage(0, drawable);
                        handler.sendMessage(message);
                    }
                }
            }.start();

            // Audiobooks always get the same placeholder. Other books choose one by size, and
            // SMALL and MEDIUM share the default.
            if(book.getContentType() == Book.ContentType.AUDIOBOOK) {
                resourceId = R.drawable.audiobook_placeholder;
            } else {
                switch (size) {
                    case LARGE:
                        resourceId = R.drawable.book_placeholder_large;
                        break;
                    case XLARGE:
                        resourceId = R.drawable.book_placeholder_xlarge;
                        break;
                    default:
                        resourceId = R.drawable.book_placeholder;
                        break;
                }
            }

            return context.getResources().getDrawable(resourceId);
        }
    }

    /**
     * Returns null for a null size or when the book has no URI for that size.
     */
    private String getUri(Book book, final CoverSize size) {

        String uri = null;
        if(size == CoverSize.SMALL) {
            uri = book.getSmallImageUri();
        } else if (size == CoverSize.MEDIUM) {
            uri = book.getImageUri();
        } else if(size == CoverSize.LARGE) {
            uri = book.getLargeImageUri();
        } else if(size == CoverSize.XLARGE) {
            uri = book.getXLargeImageUri();
        }

        return uri;
    }

    /**
     * Retrieve a drawable for the given URL. Attempts to first get the drawable from the device and if
     * it is not there it will download it. A retrieved drawable is put in the memory cache.
     *
     * @param book  The book for which the cover is to be retrieved
     * @return a drawable for the given book, or null if none could be retrieved
     */
    private Drawable getImageFromSource(Book book, CoverSize size, String uri) {
        Drawable drawable = null;

        // A null URI skips both disk and network, so the result is null.
        if (uri != null) {
            drawable = CoverFolder.getCoverForBook(context, book, size);
            if (drawable != null) {
                // After caching, later getImageAsync calls for this URI return the drawable
                // directly.
                cache.put(uri, drawable);
            }
        }

        return drawable;
    }

    public interface ImageCallback {
        void imageLoaded(Drawable imageDrawable, String bookId);
    }

}
