/*
 * Converts customer book records from the API model into the app's Book model, deriving the
 * download URI, file type, content type and read date along the way. toBookShelf maps each record
 * through toOldBook. The reverse direction, toCustomerBooks, yields one blank CustomerBook per
 * Book, because toNewBook never reads its argument.
 */
package com.soldelia.ebokus.util;

import com.soldelia.ebokus.api.model.CustomerBook;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.BookShelf;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class BookUtil {

	private static final String SUPPLIER_ID_GARDNERS = "GARDNERS_EBOOKS";
	private static final String EPUB = "epub";
	private static final String PDF = "pdf";
	/**
	 * Compared exactly, case included, with the book's format string to recognise audiobooks.
	 */
	private static final String AUDIO_BOOK = "MP3-bok";

	/**
	 * English locale keeps the month abbreviations fixed whatever the device language is. The
	 * dates are in GMT, so they are read in that zone and not the device's.
	 */
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);

	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	public static Book toOldBook(CustomerBook cb) {
		Book book = new Book();
		
		book.setBookId(String.valueOf(cb.getBook().getId()));
		book.setTitle(cb.getBook().getTitle());
		book.setDescription(cb.getBook().getDescription());

		List<String> authors = cb.getBook().getAuthors();
		// A null author list becomes a one-element list holding a fixed placeholder; an empty list
		// is kept as it is.
		if (authors == null) {
			String nullValue = "Okänd författare";
			authors = new ArrayList<String>();
			authors.add(nullValue);
		}
		book.setAuthors(authors);
		book.setPublisher(cb.getBook().getPublisher());
		book.setYear(String.valueOf(cb.getBook().getYear()));
		book.setImageUri(cb.getBook().getImageURL());
		String smallImageUri = cb.getBook().getSmallImageURL();
		if (smallImageUri != null) {
			book.setSmallImageUri(smallImageUri);
		}
		String largeImageUri = cb.getBook().getLargeImageURL();
		if (largeImageUri != null) {
			book.setLargeImageUri(largeImageUri);
		}
		String xlargeImageUri = cb.getBook().getExtraLargeImageURL();
		if (xlargeImageUri != null) {
			book.setXLargeImageUri(xlargeImageUri);
		}
		book.setReadProgress(cb.getReadingProgress());
		// A missing or unparseable timestamp yields 0, which leaves the read date unset rather
		// than storing zero.
		long date = dateStringToLong(cb.getReadingProgressUpdated());
		if (date != 0) {
			book.setReadDate(date);
		}
		String bookStatus = cb.getBookStatus();
		
		// hidden is matched case-sensitively and preloaded case-insensitively; any other status
		// sets neither flag.
		if ("hidden".equals(bookStatus)) {
			book.setHidden(true);
		} else if ("preloaded".equalsIgnoreCase(bookStatus)) {
			book.setPreloaded(true);
		}
		book.setRating(cb.getRating());
		
		book.setEpubDownloadUri(setDownloadUri(cb));
		book.setCustomerBookId(cb.getCustomerBookId());
		
		book.setFileType(getFileType(cb));
		book.setContentType(getContentType(cb));
		return book;
	}

	private static String setDownloadUri(CustomerBook cb) {
		
		String supplier = cb.getBook().getSupplierId();	
		String remoteBookUri = cb.getRemoteBookURI();				
		// For this one supplier the supplier id is appended to the remote URI; for any other
		// supplier the URI is returned as it is.
		if (SUPPLIER_ID_GARDNERS.equals(supplier)) {
			remoteBookUri = remoteBookUri + SUPPLIER_ID_GARDNERS;
		} 
		return remoteBookUri;
	}

	private static Book.FileType getFileType(CustomerBook cb) {
		String ext = "";
		Book.FileType fileType = Book.FileType.OTHER;
		
		// When a default format exists, only its name is used, even if that name is null; in that
		// case ext stays empty and the file type is OTHER, because the URI is never consulted.
		if (cb.getBook().getDefaultDownloadableFormat() != null) {	
			if (cb.getBook().getDefaultDownloadableFormat().getName() != null) {
				ext = cb.getBook().getDefaultDownloadableFormat().getName().toLowerCase();
			}
		} else {
			if (cb.getRemoteBookURI() != null) {
				ext = cb.getRemoteBookURI().toLowerCase();
			}
		}
				
		// These are substring checks and PDF is tested first: a name such as "pdf-epub" gives PDF,
		// and a name containing neither gives OTHER.
		if(ext.contains(PDF)) {
			fileType = Book.FileType.PDF; 
		} else if (ext.contains(EPUB)) {
			fileType = Book.FileType.EPUB;
		} 
		return fileType;
	}

	private static Book.ContentType getContentType(CustomerBook cb) {
		Book.ContentType contentType = null;
		
		// A non-empty DRM value on the default format wins over the audiobook check, so a book
		// with DRM is never classed as AUDIOBOOK.
		if (cb.getBook().getDefaultDownloadableFormat() != null && !StringUtils.isEmpty(cb.getBook().getDefaultDownloadableFormat().getDrm())) {
			contentType = Book.ContentType.EBOOK_DRM;
		}
		
		if (contentType == null) {
			String format = cb.getBook().getFormat();
			if (AUDIO_BOOK.equals(format)) {			
				contentType = Book.ContentType.AUDIOBOOK;
			} else {
				contentType = Book.ContentType.EBOOK;
			}
		}
		
		return contentType;
	}

	public static CustomerBook toNewBook(Book book) {
		return new CustomerBook();
	}

	public static BookShelf toBookShelf(List<CustomerBook> books) {
		List<Book> oldBooks = new ArrayList<Book>();

		for (CustomerBook book : books) {
			oldBooks.add(toOldBook(book));
		}

		return new BookShelf(oldBooks);
	}

	public static List<CustomerBook> toCustomerBooks(BookShelf books) {
		List<CustomerBook> customers = new ArrayList<CustomerBook>();
		for (Book book : books.getBooks()) {
			customers.add(toNewBook(book));
		}
		return customers;
	}

	/**
	 * Parses with the pattern in DATE_FORMAT; any failure to parse is logged and gives 0.
	 */
	private static long dateStringToLong(String date) {
		long time = 0;
		try {
			Date d = DATE_FORMAT.parse(date);
			time = d.getTime();

		} catch (Exception e) {
			Logg.e("Failed to parse date " + date, e);
		}
		return time;

	}
}
