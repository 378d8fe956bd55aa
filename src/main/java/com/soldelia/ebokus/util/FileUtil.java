package com.soldelia.ebokus.util;

import com.soldelia.ebokus.download.DownloadFolder;
import com.soldelia.ebokus.model.Book;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

	public static final String MOUNTED = "mounted";
	public static final String NOMEDIA_FILENAME = ".nomedia";
	public static final String ALBUMART_FILENAME = "albumart_small.jpg";
	public static final String SMALL_ALBUMART_FILENAME = "albumart.jpg";
	public static final String MP3_EXTENSION = "mp3";
	public static final String EPUB_EXTENSION = "epub";
	public static final String PDF_EXTENSION = "pdf";
	/**
	 * Chunk size for the stream copies and for zip extraction.
	 */
	private static final int BUFFER_SIZE = 8192;

	public static String createHtmlString(InputStream rawResourceInputStream) {

		StringBuilder htmlString = new StringBuilder();
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			while ((len = rawResourceInputStream.read(buf)) > 0) {
				// Bytes are decoded with the platform default charset.
				htmlString.append(new String(buf, 0, len));
			}

		} catch (Throwable t) {
			Logg.e("Problem creating html string from raw resouce ", t);
		} finally {
			if (rawResourceInputStream != null) {
				StreamUtil.closeSilently(rawResourceInputStream);
			}
		}

		return htmlString.toString();
	}

	public static boolean deleteFile(File dest) {
		boolean status = false;
		if (dest.exists()) {
			dest.delete();
			status = true;
		}
		return status;
	}

	/**
	 * Reads until read returns 0 or -1. The input stream is always closed here, so the caller must
	 * not reuse it. Any failure while reading or writing returns false.
	 */
	public static boolean copy(InputStream from, File to) throws Exception {
		byte buf[] = new byte[BUFFER_SIZE];
		// An existing target is overwritten, so only a failed creation makes the copy fail.
		boolean status = true;
		if (!to.exists()) {
			status = to.createNewFile();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(to);
			int len;
			do {
				len = from.read(buf);
				if (len > 0) {
					fos.write(buf, 0, len);
				}

			} while (len > 0);
		} catch (Throwable t) {
			return false;
		} finally {
			if (from != null) {
				from.close();
			}
			if (fos != null) {
				fos.flush();
				fos.close();
			}
		}
		return status;
	}

	@SuppressWarnings("resource")
	public static boolean moveFile(File sourceFile, File targetFile)
			throws IOException {

		// The source is deleted only when copyFile returns true.
		FileInputStream fis = new FileInputStream(sourceFile);

		boolean status = copyFile(fis, targetFile);

		if (status) {
			status = sourceFile.delete();
		}

		return status;
	}

	/**
	 * Move book specified by {@link Book} from DigitalEdition download folder
	 * to dito folder.
	 * 
	 * @param book
	 * @return absolute path to new book
	 * @throws IOException
	 */
	public static String moveBookFromDigitalEditionToDito(Book book)
			throws IOException {
		File sourceFile = new File(book.getDownloadFile()); // valid file from
															// DigitalEditions
															// download folder

		File destFilePath = DownloadFolder.getBookFolder(book.getBookId());

		// The target name is the book id plus the lower-cased file type, e.g. 123.epub. Any file
		// already at that path is removed first.
		String fileName = book.getBookId() + "."
				+ book.getFileType().toString().toLowerCase();
		File targetFile = new File(destFilePath, fileName);
		if (targetFile.exists()) {
			targetFile.delete();
		}
		boolean status = FileUtil.moveFile(sourceFile, targetFile);

		if (!status) {
			throw new IOException("Failed to move book");
		}
		return targetFile.getAbsolutePath();
	}

	public static boolean copyFile(FileInputStream fis, File toFile)
			throws IOException {
		// An existing target is overwritten, so only a failed creation makes the copy fail.
		boolean status = true;
		if (!toFile.exists()) {
			status = toFile.createNewFile();
		}

		FileChannel inChannel = null, outChannel = null;

		try {
			inChannel = fis.getChannel();
			outChannel = new FileOutputStream(toFile).getChannel();
			// Copies the whole source starting at position 0. Closing the channels also closes the
			// caller's stream.
			outChannel.transferFrom(inChannel, 0, inChannel.size());
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}

		return status;
	}

	/**
	 * Create the file will all ancestor directories is needed.
	 * 
	 * @param f
	 *            File to create
	 * @throws IOException
	 *             If the creation of the file or one of the directories
	 *             fails
	 */
	public static void createIfNotExists(File f) throws IOException {
		// Does nothing when f already exists. mkdirs runs only when the parent is missing.
		if (!f.exists()) {
			File parent = f.getParentFile();
			boolean success = true;
			if (!parent.exists()) {
				success = parent.mkdirs();
			}
			if (!success) {
				throw new IOException("Could not create parent directory "
						+ f);
			}
			success = f.createNewFile();

			if (!success) {
				throw new IOException("Could not create file " + f);
			}
		}
	}

	/**
	 * Deletes a directory recursively.
	 * 
	 * @param dir
	 *            Directory to delete
	 * @return <code>true</code> if all files are successfully deleted,
	 *         <code>false</code> if any failed.
	 */
	public static boolean deleteDir(File dir) {
		boolean success = false;
		try {

			// Children are removed depth-first. The first child that fails stops the walk and
			// returns false, and the remaining entries stay in place. A plain file skips the loop
			// and is simply deleted.
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {
					success = deleteDir(new File(dir, children[i]));
					if (!success) {
						return success;
					}
				}
			}
		} catch (Throwable t) {
			Logg.e("Failed to remove directory! ", t);
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * 
	 * @param downloadFile
	 *            zip file to extract
	 * @param bookFolder
	 *            folder to extract into
	 * @param contentType
	 *            audiobook entries are flattened into the book folder
	 * @return true if unzipped successfully
	 * @throws FileSystemException
	 */
	public static boolean extractZipFile(File downloadFile, File bookFolder,
			Book.ContentType contentType) throws FileSystemException {
		try (ZipFile zipfile = new ZipFile(downloadFile)) {
			byte[] buffer = new byte[BUFFER_SIZE];
			// The trailing separator makes the prefix test exact. With folder /books/123, an entry
			// resolving into /books/1234 does not pass.
			String folderPath = bookFolder.getCanonicalPath() + File.separator;
			for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e
					.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (!entry.isDirectory()) {
					File f;

					// An audiobook entry keeps only its last name part, so every track lands
					// directly in the book folder and entries with the same name overwrite each
					// other.
					if (contentType == Book.ContentType.AUDIOBOOK) {
						File tmp = new File(entry.getName());
						String moddedFileName = tmp.getName();

						f = new File(bookFolder, moddedFileName);
					} else {
						f = new File(bookFolder, entry.getName());
					}

					// reject entries that would end up outside the book folder
					if (!f.getCanonicalPath().startsWith(folderPath)) {
						throw new IOException("Zip entry outside book folder: " + entry.getName());
					}

					// Creates any parent directories the entry path needs before writing to it.
					FileUtil.createIfNotExists(f);
					InputStream inStream = null;
					OutputStream outStream = null;
					try {
						inStream = zipfile.getInputStream(entry);
						outStream = new FileOutputStream(f);
						int nrBytesRead;
						while ((nrBytesRead = inStream.read(buffer)) > 0) {
							outStream.write(buffer, 0, nrBytesRead);
						}
					} finally {
						if (inStream != null) {
							inStream.close();
						}
						if (outStream != null) {
							outStream.close();
						}
					}
				}
			}

			return true;
		} catch (IOException ioe) {
			// Any I/O failure, a rejected entry included, surfaces as FileSystemException. Entries
			// already written stay on disk.
			throw new FileSystemException("Failed to extract zip", ioe);
		}
	}

	public static boolean isMediaMounted() {
		return MOUNTED.equals(MOUNTED);
	}

	/**
	 * Static class implementing file filtering.
	 * 
	 * 
	 */
	public static class BasicFilter implements FileFilter {
		boolean dirs, files;
		String nameFilter, extensionFilter;

		public BasicFilter(boolean dirs, boolean files, String nameFilter,
				String extensionFilter) {
			this.dirs = dirs;
			this.files = files;
			this.nameFilter = nameFilter;
			this.extensionFilter = extensionFilter;
		}

		/**
		 * Description of the Filter
		 */
		public String getDescription() {
			return null;
		}

		/**
		 * Implements the accept method of the FileFilter Interface.
		 */
		@Override
		public boolean accept(File f) {
			// First we try basic restrictions...
			boolean accept = (dirs && files || (f.isDirectory() && dirs) || (f
					.isFile() && files));

			// If we like it so far, we might want to go down and nit-pick a bit
			if (accept && (nameFilter != null || extensionFilter != null)) {

				String name = null, extension = null;

				String fullname = f.getName();
				int dotIx = fullname.lastIndexOf('.');
				// A dot splits name and extension only when it is neither first nor last.
				// ".nomedia" and "book." have no extension, so an extension filter rejects them.
				if (dotIx > 0 && dotIx < fullname.length() - 1) {
					name = fullname.substring(0, dotIx);
					extension = fullname.substring(dotIx + 1, fullname.length());
				} else
					name = fullname;

				// The name must match exactly, case included. The extension is compared ignoring
				// case.
				accept = ((nameFilter == null || (name != null && nameFilter.equals(name))) && (extensionFilter == null || (extension != null && extensionFilter
						.toLowerCase().equals(extension.toLowerCase()))));
			}
			return accept;
		}
	}

	public static String findLocalCopy(Book book) {
		File dir = DownloadFolder.getBookFolder(book.getBookId());

		String path = null;

		if (dir.exists()) {
			// Matches files whose extension equals the book's file type, e.g. EPUB matches
			// 123.epub.
			BasicFilter filter = new BasicFilter(false, true, null, book
					.getFileType().toString());
			path = getPath(filter, dir);
		}
		return path;
	}

	public static String findLocalAcsm(Book book) {
		String acsmFile = null;

		// Only DRM e-books look for an ACSM file. All other books return null.
		if (Book.ContentType.EBOOK_DRM.equals(book.getContentType())) {
			// check if ACSM file exists
			File boksFolder = DownloadFolder.getBookFolder(book.getBookId());

			String temp = null;
			try {
				URL url = new URL(book.getEpubDownloadUri());

				temp = url.getPath();

			} catch (MalformedURLException e) {
				Logg.w("FileUtil.findLocalAcsm failed to parse url", e);
			}

			// The last path segment without its extension is the name to look for, e.g.
			// /get/abc.acsm gives abc. An empty or unparseable URL path returns null.
			if (temp != null && temp.length() > 0) {
				if (temp.endsWith("/")) {
					temp = temp.substring(0, temp.length() - 1);
				}
				int start = temp.lastIndexOf("/");
				int end = temp.lastIndexOf(".");

				if (start != -1 && end > start) {
					temp = temp.substring(start + 1, end);

					BasicFilter filter = new BasicFilter(false, true, temp, null);

					acsmFile = getPath(filter, boksFolder);
				} else {
					temp = temp.substring(start + 1, temp.length());
					BasicFilter filter = new BasicFilter(false, true, temp, null);
					acsmFile = getPath(filter, boksFolder);
				}
			} else {
				acsmFile = null;
			}
		}

		return acsmFile;
	}

	private static String getPath(BasicFilter filter, File dir) {
		String path = null;
		// Returns the first match in listing order. Returns null when the folder is missing or
		// nothing matches.
		File[] boks = dir.listFiles(filter);
		if (boks != null && boks.length > 0) {
			path = boks[0].getPath();
		}
		return path;
	}
}
