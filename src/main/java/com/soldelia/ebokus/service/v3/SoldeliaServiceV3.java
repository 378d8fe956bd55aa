/*
 * Implements the service by passing every call unchanged to a static MigrateManager method, and
 * holds no state of its own.
 */
package com.soldelia.ebokus.service.v3;

import com.soldelia.ebokus.manager.MigrateManager;
import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.model.BookShelf;
import com.soldelia.ebokus.service.SoldeliaService;
import com.soldelia.ebokus.util.NetworkException;
import com.soldelia.ebokus.util.UnexpectedResponsecodeException;

public class SoldeliaServiceV3 implements SoldeliaService {

	public SoldeliaServiceV3() {
		
	}

	/**
	 * This override and setReadProgress declare no checked exceptions, so code holding this
	 * concrete type need not catch them; setVisibilityStatus still declares both.
	 */
	@Override
	public BookShelf getBookShelf() {
		return MigrateManager.getBookShelf();
	}
	
	@Override
	public BookShelf getPreloadedBookshelf(String supplierId) {
		return MigrateManager.getPreloadedBookshelf(supplierId);
	}

	@Override
	public void setVisibilityStatus(String bookId, Book.Visibility visibility)
			throws UnexpectedResponsecodeException, NetworkException {
		MigrateManager.setVisibilityStatus(bookId, visibility);
	}

	@Override
	public void setReadProgress(String bookId, double progress) {
		MigrateManager.setReadProgress(bookId, progress);
	}

}
