package com.soldelia.ebokus.reader;

/**
 * 
 * Class containing all information about the book reading progress
 * (position).
 * 
 */
public class EpubBookPageInfo {

	/**
	 * The leading ", " lets this string be appended after other fields in a combined description.
	 */
	private static final String CURRENTPAGEPOSITION = ", currentPagePosition=";
	
	public double currentPagePosition;
	
	public double nextPagePosition;
	
	public double startPagePosition;
	
	public double endPagePosition;
	public double ScreenBeginning;
	public double ScreenEnd;
	
	 @Override
	public String toString() {
		return CURRENTPAGEPOSITION + currentPagePosition;
	}

}
