/*
 * Static helpers that map books to paths under external storage, for example
 * storage/dito/books/bookId, plus two digital-editions directories at the storage root. Of the
 * getters, only getDownloadFolder checks that storage is mounted and creates its directory; the
 * rest just build File objects that may not exist. clearStorage,
 * clearHiddenDigitalEditionsDirectory and removeFile delete whole trees through
 * FileUtil.deleteDir, and removeFile also deletes a single file.
 */
package com.soldelia.ebokus.download;

import android.net.Uri;
import android.os.Environment;

import com.soldelia.ebokus.image.CoverFolder;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;

import java.io.File;

/**
 * Logic for getting download directories.
 * 
 */
public class DownloadFolder {

    /**
     * Root dito folder.
     */
    private static final String DITO_ROOT = File.separator + "dito";
    
    /**
     * Root ebokus folder.
     */
    private static final String EBOKUS_ROOT = File.separator + "ebokus";
    /**
     * Resolves to /dito/books/ under the storage root, which is the parent of every per-book
     * folder.
     */
    private static final String DOWNLOAD_DIRECTORY = DITO_ROOT + File.separator + "books" + File.separator;
    private static final String LOG_TAG = "DownloadFolder.";

    private static final String DIGITAL_EDITIONS_DIRECTORY = "Digital Editions";

    private static final String HIDDEN_DIGITAL_EDITIONS_DIRECTORY = ".adobe-digital-editions";

    /**
     * Get the download directory for books.
     * 
     * @return Directory for where books should be saved/downloaded.
     */
    public static File getDownloadFolder() {
        File folder;
        // Returns null when storage is not mounted. Download.createBookFolder turns that null into
        // a FileSystemException.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            folder = getDownloadDirectory();
            
            if (!folder.exists()) {
                // mkdirs also creates the missing parent dito folder. If it fails, null is
                // returned instead of a folder that is not there.
                if (!folder.mkdirs()) {
                    Logg.e(LOG_TAG+"Cannot return book media folder, unable to create directory " + folder.getPath());
                    folder = null;
                }
            }
        }
        else {
            Logg.w(LOG_TAG+"Cannot return book media folder, no memory card available.");
            folder = null;
        }

        return folder;
    }

    /**
     * Deletes both the dito and ebokus trees. The results are only logged, so a failed delete goes
     * unreported to the caller.
     */
    public static void clearStorage() {
        File file = new File(Environment.getExternalStorageDirectory(), DITO_ROOT);
        boolean res = FileUtil.deleteDir(file);
        Logg.d(LOG_TAG+"clearStorage deleteDir "+file+" "+res);

        File file2 = new File(Environment.getExternalStorageDirectory(), EBOKUS_ROOT);
        res = FileUtil.deleteDir(file2);
        Logg.d(LOG_TAG+"clearStorage deleteDir "+file2+" "+res);
    }


    /**
     * Returns download direcory file. Not guaranteed to exist!
     * @return
     */
    public static File getDownloadDirectory() {
        // Builds the path only; getDownloadFolder is the method that checks for it and creates it.
        return new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIRECTORY);
    }
    
    public static File getDigitalEditionsDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIGITAL_EDITIONS_DIRECTORY);
    }
    
    public static File getHiddenDigitalEditionsDirectory() {
        return new File(Environment.getExternalStorageDirectory(), HIDDEN_DIGITAL_EDITIONS_DIRECTORY);
    }
    
    public static void clearHiddenDigitalEditionsDirectory() {
        File dir = getHiddenDigitalEditionsDirectory();
        // The directory goes with its files and is made again empty.
        if(dir.exists()){
            FileUtil.deleteDir(dir);
            // Recreated only when the directory existed before, so it ends up present and empty.
            getHiddenDigitalEditionsDirectory().mkdirs();
        }
    }
 
    
    public static Uri getContentFileUri(String bookId){
    	
    	String DITO_MP3_EXTENSION = ".mp3";
		File base	= DownloadFolder.getDownloadDirectory();
    	File folder = new File(base, bookId);
    	File file = new File(folder, bookId+DITO_MP3_EXTENSION);
    	String bookContentPathAsFileUrl = "file://" + file ;
    	
    	Uri fileUri =   Uri.parse(bookContentPathAsFileUrl );
    	
    	return fileUri;
    }

    /*
     * Get's the book folder for a Book Id
     * 
     */
    public static File getBookFolder(String bookId){   	
 		File base	= DownloadFolder.getDownloadDirectory();
    	File folder = new File(base, bookId );
    	return folder;
    }

    /**
     * Deletes the book's folder and the sibling file named bookId plus CoverFolder.JPG_EXTENSION.
     * A null id does nothing, and any Throwable is logged, so this never throws.
     */
    public static void removeFile(Book book) {
        try {
            if (book.getBookId() != null) {
                File file = new File(DownloadFolder.getDownloadDirectory(), book.getBookId());
                boolean res = FileUtil.deleteDir(file);
                Logg.d(LOG_TAG+"removeFile deleteDir "+res);

                File imageFile = new File(DownloadFolder.getDownloadDirectory(), book.getBookId()+CoverFolder.JPG_EXTENSION);
                res = imageFile.delete();
                Logg.d(LOG_TAG+"removeFile imageFile.delete() "+res);
            }

        } catch (Throwable e) {
            Logg.e(LOG_TAG + "Failed to remove file! ", e);
        }
    }
    
}
