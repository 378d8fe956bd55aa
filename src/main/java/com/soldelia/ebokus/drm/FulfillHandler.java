/*
 * Runs fulfillment synchronously for one stored book. It loads the book, has the DRM handler
 * process its download file, decodes the returned path, sets the file type from the extension and
 * moves the file with FileUtil. The book's state and status are persisted whether or not this
 * succeeds. The callback then gets onDone or onFailed on the calling thread.
 */
package com.soldelia.ebokus.drm;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FulfillHandler {
	private static final String LOG_TAG = "FulfillHandler.";
	private static final String ABSOLUTE_FILE_LINK = "file://";

	public static void fulfill(String bookId, Callback callback, DatabaseManager databaseManager) {

		Book book = null;
		Exception e = null;
		
		// Persisted on any failure; only a non-empty path from fulfillL switches them to FINISH.
		Book.State state = Book.State.UN_FULFILLED;
		Book.Status status = Book.Status.OK;
		
		DRMHandler drmHandler = DRMHandler.getInstance();
		try {
			book = databaseManager.get(bookId);
			
			String downloadFilePath = book.getDownloadFile();
			
			if(downloadFilePath == null) {
				Logg.e(LOG_TAG + "Fulfilling with empty filepath " + null + " - will fail. bookid is: " +bookId );
			}
			
			String digitalEditionPath = drmHandler.fulfillL(downloadFilePath);

			
			if(digitalEditionPath != null && digitalEditionPath.length() > 0) {
				digitalEditionPath = decodePath(digitalEditionPath);
				book.setDownloadFile(digitalEditionPath);
				Book.FileType filetype = checkFileType(digitalEditionPath);
				if (filetype != null ) {
					book.setFileType(filetype);
				}
				
				String dPath = FileUtil.moveBookFromDigitalEditionToDito(book);
				book.setDownloadFile(dPath);
				status = Book.Status.OK;
				state = Book.State.FINISH;
			} else {
				// Turns a null or empty result into an exception carrying the handler's last error
				// text, so the shared catch and finally handle it.
				throw new SoldeliaException(drmHandler.getLastErrorL());
			}		

		} catch (Exception e2) {
			e = e2;
		} finally {
			// book stays null when databaseManager.get throws or returns null; nothing is then
			// persisted.
			if (book != null) {
				try {
					book.setState(state);
					book.setStatus(status);
					databaseManager.persist(book);
				} catch (SoldeliaException e3) {
					// A persistence failure replaces any earlier exception as the one reported.
					e = e3;
				}
			}
		}
	
		if(e == null) {
			Logg.d(LOG_TAG + "fulfill: persisted book:"+ book.getTitle() +"with download path: " + book.getDownloadFile());
			callback.onDone();
		} else {
			callback.onFailed(e);
		}
	}

	private static String decodePath(String digitalEditionPath) {
		Logg.d(LOG_TAG + "fulfill raw filepath: "+digitalEditionPath);
		digitalEditionPath = digitalEditionPath.replace(ABSOLUTE_FILE_LINK, "");
		try {
			// A plus sign is part of the file name, not an encoded space.
			digitalEditionPath = URLDecoder.decode( digitalEditionPath.replace("+", "%2B"), "UTF-8" );
		} catch (UnsupportedEncodingException e) {
			Logg.e(LOG_TAG + "decodePath: " +e);
		}
		
		Logg.d(LOG_TAG + "fulfill decoded filepath: "+digitalEditionPath);
		return digitalEditionPath;
	}
	
	private static Book.FileType checkFileType(String filePath) {
		// With no dot, lastIndexOf gives -1, so the whole path is taken as the extension. An
		// unknown extension makes valueOf throw, null is returned, and the book keeps its file
		// type.
		String extension = filePath.substring(filePath.lastIndexOf(".") +1);
		Book.FileType filetype = null;

		try {
			filetype = Book.FileType.valueOf( extension.toUpperCase() );
		} catch (Exception e2) {
			Logg.w(LOG_TAG + "checkFileType: failed to set enum", e2);
		}	
		
		return filetype;
	}
	
	public static interface Callback {
		public void onDone();
		public void onFailed(Exception e);
	}
}
