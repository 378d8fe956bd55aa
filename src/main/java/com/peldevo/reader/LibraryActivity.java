/*
 * Passes a tag made of the class name and the callback's name to Logger.d with the text "ran" in
 * each of three callbacks, and does nothing else.
 */
package com.peldevo.reader;

import pl.polidea.treeview.Logger;

public class LibraryActivity {
	
	private static final String TAG = LibraryActivity.class.getSimpleName() + ".";
	
	public void loadingFinished(){
		Logger.d(TAG + "loadingFinished", "ran");
	}
	
	public void presentIncorrectPassword(){
		Logger.d(TAG + "presentIncorrectPassword", "ran");
	}
	
	public void askUserForPassword(){
		Logger.d(TAG + "askUserForPassword", "ran");
	}
}
