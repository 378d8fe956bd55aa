/*
 * Fetches one book's file over HTTP into a per-book folder on external storage, and records the
 * file's path, size and byte count on the Book. download sets the shared fields (book, listener,
 * buffer). doDownload then runs contactServer, generateAndStoreFileName, openFile and a read/write
 * loop, in that order. The connection and both streams are held in fields, so closeStreams in the
 * finally block can release them however the download ended. Network, response-code and
 * file-system failures delete the file recorded on the book before rethrowing. The entry point is
 * synchronized because all of this state is per instance.
 */
package com.soldelia.ebokus.download;

import android.net.Uri;
import android.text.TextUtils;

import com.soldelia.ebokus.app.DitoApplication;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.util.FileSystemException;
import com.soldelia.ebokus.util.FileUtil;
import com.soldelia.ebokus.util.FilenameUtility;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.StreamUtil;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;
import com.soldelia.ebokus.util.Util;
import com.soldelia.ebokus.util.exception.SoldeliaConnectionTimeoutException;
import com.soldelia.ebokus.util.exception.SoldeliaDownloadLimitExceededException;
import com.soldelia.ebokus.util.exception.SoldeliaDownloadTokenExpiredException;
import com.soldelia.ebokus.util.exception.SoldeliaException;
import com.soldelia.ebokus.util.exception.SoldeliaOrderNotActiveException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class used for downloading files from the Internet.
 */
public class Download {

	/**
	 * 8192 bytes is the floor; BUFFER_SIZE is 8192 * 8 = 65536 bytes.
	 */
	private static final int MIN_BUFFER_SIZE = 8192;
	private static final int BUFFER_SIZE = MIN_BUFFER_SIZE * 8;
	public static final String DEFAULT_FILENAME = "book.epub";

	private static final String LOG_TAG = "Download.";
	/**
	 * Set by contactServer from the response header, and read afterwards by
	 * getFileNameFromContentDisposition.
	 */
	private String mContentDisposition;

	public static interface DownloadListener {
		
		public void onProgress(Book book);
		
	}

	private DownloadListener listener;
	private Book book;

	/*
	 * Will be set when downloaded.
	 */
	private File downloadFile;

	/* Buffer used when downloading */
	private byte[] buffer;

	private InputStream in;

	private FileOutputStream out;

	private HttpURLConnection con = null;

	private File bookFolder;

	private File downloadFolder;
	

	/**
	 * Downloads a file for the given book. The location of the downloaded
	 * file is stored on the book.
	 * 
	 * Note: This method can not be run in the UI thread.
	 * 
	 * @param b
	 *            Book to download
	 * @param url
	 *            Url to download
	 * @param listener
	 *            Callback to notify of progress
	 * @return The folder of the downloaded file, or null if the book is canceled
	 * @throws SoldeliaException
	 */
	public synchronized File download(Book b, String url,
			DownloadListener listener) throws SoldeliaException	{
		// Assigned before the cancel check, so getBookToDownload returns this book even when it
		// comes back canceled.
		this.book = b;
		this.listener = listener;
		try {
			Logg.d(LOG_TAG + "Download() download uri: " + url);
			// This early return still passes through finally, which runs closeStreams and clears
			// the buffer.
			if (b.isCanceled()) {
				Logg.d(LOG_TAG + "Download() book is canceled, returning from download");
				return null;
			}

			// The buffer is allocated for each call and dropped in finally, so it is not kept
			// between downloads.
			buffer = new byte[getBufferSize()];
			return doDownload(url);
			
		} catch (NetworkException e){
			// removeFile deletes whatever path the book holds, which is the new partial file once
			// generateAndStoreFileName has run.
			removeFile();
			throw e;
		} catch (UnexpectedResponsecodeException e) {
			removeFile();
			throw e;
		} catch (FileSystemException e) {
			removeFile();
			throw e;
		} finally {
			closeStreams();
			buffer = null;
		}
	}

	/**
	 * Sizes the buffer to the available memory. For example, 20000 bytes available gives 20000,
	 * 4000 gives the 8192 floor, and 100000 gives 65536. The int cast only happens when the value
	 * is below 65536.
	 */
	private int getBufferSize(){
		long availableMemory = Util.availableMemory(DitoApplication.getInstance());
		if (availableMemory < BUFFER_SIZE) {
			if (MIN_BUFFER_SIZE < availableMemory) {
				return (int) availableMemory;
			}
			return MIN_BUFFER_SIZE;
		}
		return BUFFER_SIZE;
	}
	
	/**
	 * Returns the book folder that generateAndStoreFileName produced, not the file itself; the
	 * file's path is on the book.
	 */
	private File doDownload(String url) throws SoldeliaException {
		contactServer(url);
		File downloadObject = generateAndStoreFileName(url);
		openFile();
		long totalBytes = 0;
		int nbrBytesRead;

		// A read of -1 ends the loop, and writeChunk skips counts that are not positive. Progress
		// is reported on every pass, including the final one, and a cancel is checked after each
		// chunk.
		do {
			nbrBytesRead = readChunk();
			writeChunk(nbrBytesRead);
			if (nbrBytesRead > 0) {
				totalBytes += nbrBytesRead;
				book.setDownloaded(totalBytes);
			}

			if (listener != null) {
				listener.onProgress(book);
			}

		} while (nbrBytesRead > 0 && !book.isCanceled());

		// A cancel in the middle of the loop clears the stored path and returns null, as the
		// contract for canceled books promises.
		if (book.isCanceled()) {
			Logg.d(LOG_TAG + "doDownload is canceled");
			book.setDownloadFile(null);
			return null;
		}
		return downloadObject;

	}

	private void contactServer(String url) throws SoldeliaException {

		try {

			URL server = new URL(url);

			con = (HttpURLConnection) server.openConnection();
			// Redirects are followed by hand. Only 301, 302 and 303 count as redirects; any other
			// status leaves the loop with the current connection.
			con.setInstanceFollowRedirects(false); // Handling redirects
			// manually..
			boolean redirect = false;
			int redirectCount = 0;
			do {
				redirect = false;
				// normally, 3xx is redirect
				int status = con.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					if (status == HttpURLConnection.HTTP_MOVED_TEMP
							|| status == HttpURLConnection.HTTP_MOVED_PERM
							|| status == HttpURLConnection.HTTP_SEE_OTHER) {
						redirect = true;
						redirectCount++;
					}
				}
				// Prevent too many redirects
				if (redirectCount == 10) {
					redirect = false;
				}
				// A missing Location header makes new URL throw MalformedURLException, which is an
				// IOException and ends up as a NetworkException.
				if (redirect) {
					// get redirect url from "location" header field
					String newUrl = con.getHeaderField("Location");
					// Open the new connection again
					con = (HttpURLConnection) new URL(newUrl).openConnection();
				}
			} while (redirect);

			// Gone is told by its status alone, whatever error page comes with it.
			if (con.getResponseCode() == HttpURLConnection.HTTP_GONE) {
				// A 410 response is rejected before the content-type check, so its body is never
				// read.
				throw new UnexpectedResponsecodeException("Download is gone",
						HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_GONE);
			}

			String contentType = con.getHeaderField("Content-Type");
			// A null type, or exactly text/html; charset=utf-8 (ignoring case), is treated as an
			// error body. Its lowercased prefix selects the exception: token expired, limit
			// exceeded or order not active. Any other body gives a generic SoldeliaException.
			if (contentType == null
					|| contentType.equalsIgnoreCase("text/html; charset=utf-8")) {
				String error = StreamUtil.toStringSilently(
						con.getInputStream(), "utf-8");

				if (error != null && error.toLowerCase().startsWith("download token has expired")) {
					throw new SoldeliaDownloadTokenExpiredException("Wrong content type. " + error);
				}
				if (error != null && error.toLowerCase().startsWith("download limit exceeded")) {
					throw new SoldeliaDownloadLimitExceededException("Wrong content type. " + error);
				}
				if (error != null && error.toLowerCase().startsWith("order not active")) {
					throw new SoldeliaOrderNotActiveException("Wrong content type. " + error);
				}

				else {
					throw new SoldeliaException(
							"Wrong content type, probably an error message");
				}
			}
			int statusCode = con.getResponseCode();
			
			mContentDisposition = con.getHeaderField("Content-Disposition");
			

			// This rejects any status other than 200 that got past the redirect loop, such as 404
			// or 307.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new UnexpectedResponsecodeException(
						"Problems contacting server for download",
						HttpURLConnection.HTTP_OK, statusCode);
			}

			// getContentLength returns -1 when the length is unknown, and that -1 is stored on the
			// book as is.
			long totalsize = con.getContentLength();
			book.setSize(totalsize);

			in = new BufferedInputStream(con.getInputStream());

		} catch (IOException e) {
			e.printStackTrace();
			// A refused or failed connect becomes the timeout exception; every other IOException
			// is wrapped as a NetworkException.
			if (e instanceof ConnectException) {
				throw new SoldeliaConnectionTimeoutException();
			}
			throw new NetworkException("Problem contacting server for download", e);
		}
	}

	private File generateAndStoreFileName(String url) throws SoldeliaException {
		bookFolder = createBookFolder();
		Logg.d(LOG_TAG+"Download:generateAndStoreFileName: uri " + url);

		// The name comes from Content-Disposition when it has one, otherwise from the last path
		// segment of the URL.
		String fileName = getFileNameFromContentDisposition();
		Logg.d(LOG_TAG+"Download:getFileNameFromContentDisposition: fileName " + fileName);
		if(fileName == null) {
			fileName = Uri.parse(url).getLastPathSegment();
		}

		downloadFile = new File(bookFolder, fileName);

		downloadFile = FilenameUtility.createUniqueSafeFilename(downloadFile);
		try {
			// Stops names such as ../x from leaving the folder. With folder /s/books/42, the
			// canonical path /s/books/x does not start with /s/books/42/.
			if (!isInsideFolder(downloadFile, bookFolder)) {
				throw new FileSystemException(
						"Download file name points outside the book folder");
			}
		} catch (IOException e) {
			throw new FileSystemException(
					"Could not resolve download file path", e);
		}
		// The absolute path stored here is what removeFile deletes on failure.
		book.setDownloadFile(downloadFile.getAbsolutePath());
		
		Logg.d(LOG_TAG+"generateAndStoreFileName generatedFileName: " + book.getDownloadFile());
		
		return bookFolder;
	}
	
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		// The trailing separator keeps a sibling such as /s/books/42abc from matching /s/books/42.
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * 
	 * @return value for filename field or null if filename field not found
	 */
	private String getFileNameFromContentDisposition() {
		String fileName = null;
		// Example: attachment; filename="a.acsm"; x=1. Reading starts just after filename= and
		// stops at the next semicolon, giving "a.acsm". Trimming and removing the quotes leaves
		// a.acsm. Without a semicolon, the rest of the header is used.
		if (!TextUtils.isEmpty(mContentDisposition)) {
			final String FILENAME_MARKER = "filename=";
			int startIndex = mContentDisposition.indexOf(FILENAME_MARKER);
			if (startIndex != -1) {
				startIndex += FILENAME_MARKER.length();
				String file = null;
				int endIndex = mContentDisposition.indexOf(";", startIndex);
				if (endIndex > 0) {
					file = mContentDisposition.substring(startIndex, endIndex);
				} else {
					file = mContentDisposition.substring(startIndex);
				}
				// A quoted name, filename="a.acsm", is stored without its quotes.
				fileName = file.trim().replaceAll("^\"|\"$", "");
			}
		}
		return fileName;
	}

	private File createBookFolder() throws FileSystemException {
		downloadFolder = DownloadFolder.getDownloadFolder();
		// A null folder means storage is not mounted or could not be created, and it is turned
		// into a FileSystemException.
		if (downloadFolder == null) {
			throw new FileSystemException("No external storage for the book folder");
		}
		File bookFolder = new File(downloadFolder + File.separator
				+ book.getBookId());

		// Ensure that we have the book directory on the memory card
		if (!bookFolder.exists()) {
			Logg.d(LOG_TAG + "Creating new book directory "+bookFolder.getAbsolutePath());
			// mkdir creates only this last level; its parents already exist because
			// getDownloadFolder created them with mkdirs.
			if (!bookFolder.mkdir()) {
				throw new FileSystemException(
						" Failed to create root directory for book");
			}
		}

		// create nomedia file
		if (book.getContentType() == Book.ContentType.EBOOK
				|| book.getContentType() == Book.ContentType.EBOOK_DRM) {
			Logg.d(LOG_TAG + "Creating nomedia file in new book directory.");
			// Only ebook content types get this file. A failure is logged and ignored, so the
			// download still goes ahead.
			try {
				File nomedia = new File(DownloadFolder.getDownloadDirectory(),
						book.getBookId()
								+ File.separator + FileUtil.NOMEDIA_FILENAME);

				FileUtil.createIfNotExists(nomedia);
			} catch (Exception e1) {
				Logg.e(LOG_TAG + "Exception when Creating nomedia file", e1);
			}
		}
		return bookFolder;
	}

	private void openFile() throws FileSystemException {
		try {
			// Creates the file, or truncates an existing one at this path.
			out = new FileOutputStream(downloadFile);
		} catch (FileNotFoundException e) {
			throw new FileSystemException(
					"Could not open file for downloading", e);
		}
	}

	private int readChunk() throws NetworkException {
		try {
			// Returns -1 at the end of the stream, which ends the loop in doDownload.
			return in.read(buffer);
		} catch (IOException ioe) {
			throw new NetworkException(
					"Problem reading from network while downloading", ioe);
		}
	}

	private void writeChunk(int bytesRead) throws FileSystemException {
		if (bytesRead > 0) {
			try {
				out.write(buffer, 0, bytesRead);
			} catch (IOException ioe) {
				throw new FileSystemException("Problem writing to file", ioe);
			}
		}
	}

	private void closeStreams() {

		
		// The connection is nulled so a later call does not disconnect it twice. The stream fields
		// are replaced on the next download.
		if (con != null ) {
			con.disconnect();
			con = null;
		}
		StreamUtil.closeSilently(out);
		StreamUtil.closeSilently(in);
	}

	private void removeFile() {
		if (book.getDownloadFile() != null) {
			File file = new File(book.getDownloadFile());
			if (file.exists()) {
				boolean b = file.delete();
				if (!b) {
					Logg.w(LOG_TAG
							+ "Could not delete temporary file: "
							+ file.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Returns the book from the latest download call, or null before any call.
	 */
	public Book getBookToDownload() {
		return book;
	}

}
