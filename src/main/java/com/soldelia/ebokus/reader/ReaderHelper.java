package com.soldelia.ebokus.reader;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.soldelia.ebokus.model.Book;
import com.soldelia.ebokus.persistence.DatabaseManager;
import com.soldelia.ebokus.util.Logg;
import com.soldelia.ebokus.util.exception.SoldeliaException;

/**
 * Class with helper methods to be used by the Reader.
 */
public class ReaderHelper {

	/**
	 * Calculates the remote position of the book.
	 * 
	 * @param pageInfo
	 *            the page info information.
	 * @param databaseManager
	 *            the database for getting book information.
	 * @param bookId
	 *            the id of the book.
	 */
	public static double getRemotePosition(EpubBookPageInfo pageInfo, DatabaseManager databaseManager, String bookId) {

		// Stays 0.0 when no page info is given.
		double remotePosition = 0.0;

		if (pageInfo != null) {
			remotePosition = pageInfo.currentPagePosition;

			// If the book cannot be read, the result stays at the current page position.
			try {
				Book book = databaseManager.get(bookId);
				double savedReadProgress = book.getReadProgress();
				double endPagePosition = pageInfo.endPagePosition;

				// The stored progress is a percentage of the whole book, e.g. end 400 with
				// progress 25 gives 100.0.
				remotePosition = endPagePosition * (savedReadProgress / 100);
			} catch (SoldeliaException be) {
				// Will just set it as the currentPagePosition. No need for an
				// exception.
				Logg.w("error trying to get readProgress when opening a book");
			}

		}

		return remotePosition;
	}

	/**
	 * Loads an animation.
	 * 
	 * @param ctx
	 *            the context of the specifying.
	 * @param fromAnimationID
	 *            the id of the animation to load.
	 * @param isFillAfter
	 *            if applied for the owner view indefinitely or removed after
	 *            completion.
	 */
	public static Animation animationLoader(Context ctx, int fromAnimationID, boolean isFillAfter, Animation.AnimationListener listener) {
		Animation animator = AnimationUtils.loadAnimation(ctx, fromAnimationID);
		// Enabling fill and fill-after keeps the view at the final frame after the animation ends
		// instead of snapping back.
		if (isFillAfter) {
			animator.setFillEnabled(true);
			animator.setFillAfter(true);
		}
		// A null listener leaves any listener already defined by the animation resource in place.
		if (listener != null) {
			animator.setAnimationListener(listener);
		}
		return animator;
	}
}
