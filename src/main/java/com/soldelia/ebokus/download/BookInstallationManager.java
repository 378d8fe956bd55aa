package com.soldelia.ebokus.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.io.File;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/*
 * Utility class used for notifying the media scanner that a new file exist.
 */
public class BookInstallationManager {

    private static final String LOG_TAG = "BookInstallationManager.";
    private static final long SCAN_TIMEOUT_SECONDS = 60;

    private MediaScannerConnection msc;

    private Semaphore semaphore = new Semaphore(1);

    private Context context;

    public BookInstallationManager(Context c) {
        this.context = c;
    }

    /**
     * Utility method for working with the android media scanner
     * 
     * @param book
     * @throws SoldeliaException
     */
    public synchronized void scanMedia(final Book book) throws SoldeliaException {
        // ensure sequential running here.
        try {
            scanBook(book);
        } catch (Exception e) {
            if (msc != null) {
                msc.disconnect();
            }
            semaphore.release();
            throw new SoldeliaException(
                    "Error when trying to run media scanner!", e);
        }
    }

    private void scanBook(Book media) {
        msc = new MediaScannerConnection(context, new BookScannerListener(media));
        // Drains the permits before connecting, so the acquire below blocks the caller until
        // onScanCompleted releases a permit.
        semaphore.drainPermits();
        msc.connect();
        try {
            // A scanner that never connects does not hold the download forever.
            if (!semaphore.tryAcquire(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                Logg.w(LOG_TAG + "Media scan did not complete in time");
                msc.disconnect();
            }
        } catch (InterruptedException e) {
            Logg.d(LOG_TAG + "InterruptedException, should never happen", e);
        }
    }

    class BookScannerListener implements
            MediaScannerConnection.MediaScannerConnectionClient {

        Book book;

        /**
         * Files whose completion has not come yet.
         */
        private int pendingScans;

        public BookScannerListener(Book book) {
            this.book = book;
        }

        @Override
        public synchronized void onMediaScannerConnected() {
            if (book != null) {


                Logg.d(LOG_TAG + "Start file scan. Path = "
                        + book.getDownloadFile());
                String mime = "audio/*";

                String downloadFile = book.getDownloadFile();
                if(downloadFile != null){
                    if(msc!=null){
                    	// Scans every .mp3 file in the book's own folder, not the single path
                    	// stored on the book.
                    	File filesFolder = new File( DownloadFolder.getDownloadDirectory(), book.getBookId() );
                    	FileUtil.BasicFilter BASIC_MP3_FILTER = new FileUtil.BasicFilter(false, true, null, FileUtil.MP3_EXTENSION);
                    	
                    	File[] mp3Files =  filesFolder.listFiles( BASIC_MP3_FILTER);
                    	
    					// With nothing to scan no completion comes, so the wait ends here.
    					if (mp3Files == null || mp3Files.length == 0) {
    						onScanCompleted(null, null);
    						return;
    					}
    					pendingScans = mp3Files.length;
    					for(File file : mp3Files)
    					{
    						msc.scanFile(file.getAbsolutePath(), mime);	
    					}
                    }

                } else {
                    onScanCompleted(null, null);
                }
            } else {
                onScanCompleted(null, null);
            }
        }

        /**
         * Once the last file of the scan is done, disconnects and releases the permit, which
         * unblocks the thread waiting in scanBook.
         */
        @Override
        public synchronized void onScanCompleted(String path, Uri uri) {
            Logg.d(LOG_TAG + "onScanCompleted result: " + (uri != null));
            if (--pendingScans > 0) {
                return;
            }
            if (msc != null) {
                msc.disconnect();
            }
            semaphore.release();
        }
    }
}
