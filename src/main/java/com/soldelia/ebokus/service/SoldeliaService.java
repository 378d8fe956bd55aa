/*
 * Abstraction over fetching the bookshelf and updating a book's visibility or reading progress.
 * getBookShelf and both setters declare network and unexpected response code failures, while
 * getPreloadedBookshelf declares none.
 */
package com.soldelia.ebokus.service;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.BookShelf;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

public interface SoldeliaService {
	BookShelf getBookShelf() throws NetworkException,
			UnexpectedResponsecodeException;

	BookShelf getPreloadedBookshelf(String supplierId);
	
	void setVisibilityStatus(String bookId, Book.Visibility visibility) throws UnexpectedResponsecodeException, NetworkException;
	
	void setReadProgress(String bookId, double progress) throws UnexpectedResponsecodeException, NetworkException;
}
