/*
 * Stores book cover images as JPEG files under the app's internal files directory, with one
 * subfolder per cover size nested inside a common covers folder. getCoverForBook picks the size
 * folder and remote address, decodes the file if it is present, and otherwise hands off to
 * downloadCover. downloadCover writes the file through FileDownloader and then re-enters
 * getCoverForBook so the image is always decoded from disk. The public folder getters create their
 * directory on demand and return null if it cannot be made, while the private directory getters
 * only build paths.
 */
package com.soldelia.ebokus.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;

import java.io.File;

public class CoverFolder  {
    private static final String LOG_TAG = "CoverFolder.";

    /**
     * All size folders nest under this one, so deleting it in deleteCoversFolder removes every
     * size at once.
     */
    private static final String COVERS_FOLDER = File.separator + "covers";
    private static final String COVERS_SMALL = COVERS_FOLDER + File.separator + "covers_small";
    private static final String COVERS_MEDIUM = COVERS_FOLDER + File.separator + "covers_medium";
    private static final String COVERS_LARGE = COVERS_FOLDER + File.separator + "covers_large";
    private static final String COVERS_XLARGE = COVERS_FOLDER + File.separator + "covers_xlarge";

    /**
     * Each cover file is named by book id plus this suffix, so lookup, download and deletion all
     * resolve the same file name.
     */
    public static final String JPG_EXTENSION = ".jpg";

    /**
     * Returns the stored cover for the book in the given size, downloading it first if it is not stored yet.
     *
     * @param book - the book for the cover
     * @param size - the cover size
     * @return the drawable if the cover exists or could be downloaded, otherwise null
     */
    public static Drawable getCoverForBook(Context context, Book book, ImageHandler.CoverSize size) {
        File coversFolder = null;
        String url = null;

        // Any size not matched earlier falls to the small folder, and MEDIUM uses the book's plain
        // image address; for example, MEDIUM for book id "42" resolves to
        // covers/covers_medium/42.jpg.
        if(size == ImageHandler.CoverSize.XLARGE) {
            coversFolder = getXLargeCoversFolder(context);
            url = book.getXLargeImageUri();
        } else if(size == ImageHandler.CoverSize.LARGE) {
            coversFolder = getLargeCoversFolder(context);
            url = book.getLargeImageUri();
        } else if (size == ImageHandler.CoverSize.MEDIUM) {
            coversFolder = getMediumCoversFolder(context);
            url = book.getImageUri();
        } else {
            coversFolder = getSmallCoversFolder(context);
            url = book.getSmallImageUri();
        }

        File imageFile = new File(coversFolder, book.getBookId()+JPG_EXTENSION);

        // An existing file is decoded as is; this method never re-downloads a cover that is
        // already on disk.
        if (imageFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            return new BitmapDrawable(bitmap);
        } else { // Fetch the image from the network
            // This does network I/O on the calling thread; ImageHandler calls it from its own
            // worker thread.
            return downloadCover(imageFile, url, book, size, context);
        }
    }

    /**
     * Download and return the cover for the specified book
     *
     * @param imageFile the file the cover is written to
     * @param url the address of the cover
     * @return the downloaded cover, or null if the download failed
     */
    public static Drawable downloadCover(File imageFile, String url, Book book, ImageHandler.CoverSize size, Context context) {
        // Each call creates its own downloader, so concurrent downloads do not share its read
        // buffer.
        FileDownloader fileDownloader = new FileDownloader();
        // The null checks short-circuit before any network access; after a successful download,
        // the recursive call finds the new file and decodes it.
        if (imageFile != null && url != null && fileDownloader.downloadFromUrl(url, imageFile)) {
            return getCoverForBook(context, book, size);
        } else {
            return null;
        }
    }

    /**
     * Delete all cover images that are available for the specified bookId
     *
     * @param bookId
     */
    public static void deleteCoversForBookId(Context context, String bookId) {
        String coverName = bookId+JPG_EXTENSION;
        try {
            // The Directory getters only build paths, so deleting never creates missing folders;
            // File.delete on an absent file returns false instead of throwing.
            delete(new File(getXLargeCoversDirectory(context), coverName));
            delete(new File(getLargeCoversDirectory(context), coverName));
            delete(new File(getMediumCoversDirectory(context), coverName));
            delete(new File(getSmallCoversDirectory(context), coverName));
            Logg.d(LOG_TAG+"CoverFolder.deleteCoversForBookId() covers deleted for bookid="+bookId);
        } catch (Throwable e) {
            Logg.e(LOG_TAG+"CoverFolder.deleteCoversForBookId() Failed to delete covers for bookid="+bookId, e);
        }
    }

    /**
     * Skips null; the logged result is false both when the file was absent and when deletion
     * failed.
     */
    private static void delete(File file) {
        boolean result = false;
        if (file != null) {
            result = file.delete();
        }
        Logg.d("CoverFolder.delete result="+result);
    }

    /**
     * @return The folder where the cover images are stored, or null if unable to access the directory
     *         i.e. because it could not be created.
     */
    public static File getCoversFolder(Context context) {
        File coversFolder = getCoversDirectory(context);

        if (!coversFolder.exists()) {
            // mkdirs returns false if another thread created the directory first, so isDirectory
            // is checked before giving up; null is returned only when neither succeeds.
            if (!coversFolder.mkdirs() && !coversFolder.isDirectory()) {
                Logg.e(LOG_TAG+"CoverFolder.getCoversFolder() Cannot return covers folder, unable to create directory" + coversFolder.getPath());
                coversFolder = null;
            }
        }
        return coversFolder;
    }

    /**
     * Removes the whole covers tree including every size subfolder; FileUtil.deleteDir's result is
     * only logged.
     */
    public static void deleteCoversFolder(Context context) {
        File coversFolder = getCoversDirectory(context);
        if(coversFolder != null) {
            Logg.d("CoverFolder.CoverFolder.deleteCoversFolder() covers folder deleted="+FileUtil.deleteDir(coversFolder));
        }
    }

    /**
     * Builds the path only and creates nothing; the parent-child File constructor places the
     * separator-prefixed name beneath the files directory.
     */
    private static File getCoversDirectory(Context context) {
        return new File(context.getFilesDir(), COVERS_FOLDER);
    }

    /**
     * Follows the same create-on-demand pattern as getCoversFolder, returning null if the
     * directory cannot be made.
     */
    public static File getSmallCoversFolder(Context context) {
        File coversFolder = getSmallCoversDirectory(context);

        if (!coversFolder.exists()) {
            if (!coversFolder.mkdirs() && !coversFolder.isDirectory()) {
                Logg.e(LOG_TAG+"CoverFolder.getSmallCoversFolder() Cannot return covers folder, unable to create directory" + coversFolder.getPath());
                coversFolder = null;
            }
        }
        return coversFolder;
    }

    /**
     * Path only, with no creation; it is shared by the folder getter and by deletion.
     */
    private static File getSmallCoversDirectory(Context context) {
        return new File(context.getFilesDir(), COVERS_SMALL);
    }

    public static File getMediumCoversFolder(Context context) {
        File coversFolder = getMediumCoversDirectory(context);

        if (!coversFolder.exists()) {
            if (!coversFolder.mkdirs() && !coversFolder.isDirectory()) {
                Logg.e(LOG_TAG+"CoverFolder.getMediumCoversFolder() Cannot return covers folder, unable to create directory" + coversFolder.getPath());
                coversFolder = null;
            }
        }
        return coversFolder;
    }

    /**
     * Path only, with no creation; it is shared by the folder getter and by deletion.
     */
    private static File getMediumCoversDirectory(Context context) {
        return new File(context.getFilesDir(), COVERS_MEDIUM);
    }

    public static File getLargeCoversFolder(Context context) {
        File coversFolder = getLargeCoversDirectory(context);

        if (!coversFolder.exists()) {
            if (!coversFolder.mkdirs() && !coversFolder.isDirectory()) {
                Logg.e(LOG_TAG+"CoverFolder.getLargeCoversFolder() Cannot return covers folder, unable to create directory" + coversFolder.getPath());
                coversFolder = null;
            }
        }
        return coversFolder;
    }

    /**
     * Path only, with no creation; it is shared by the folder getter and by deletion.
     */
    private static File getLargeCoversDirectory(Context context) {
        return new File(context.getFilesDir(), COVERS_LARGE);
    }

    public static File getXLargeCoversFolder(Context context) {
        File coversFolder = getXLargeCoversDirectory(context);

        if (!coversFolder.exists()) {
            if (!coversFolder.mkdirs() && !coversFolder.isDirectory()) {
                Logg.e(LOG_TAG+"CoverFolder.getXLargeCoversFolder() Cannot return covers folder, unable to create directory" + coversFolder.getPath());
                coversFolder = null;
            }
        }
        return coversFolder;
    }

    /**
     * Path only, with no creation; it is shared by the folder getter and by deletion.
     */
    private static File getXLargeCoversDirectory(Context context) {
        return new File(context.getFilesDir(), COVERS_XLARGE);
    }

}
