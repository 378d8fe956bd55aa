/*
 * Flattens a table-of-contents tree depth-first into two parallel lists, where each index pairs a
 * chapter title with its page position.
 */
package com.soldelia.ebokus.drm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TocExtractor {
	private final List<String> chapterList = new ArrayList<String>();    
	private final List<Double> pagePositionList = new ArrayList<Double>();

	/**
	 * A null-titled node is skipped with its whole subtree. Children A (holding A1) and B give [A,
	 * A1, B]; repeated calls append.
	 */
	public void addChildren(final Iterator<TocNode> tocNodeIterator) {
		while (tocNodeIterator.hasNext()) {
			final TocNode child = tocNodeIterator.next();
			final String title = child.getTitle();
			double pagePosition = child.getPagePosition();

			if(title != null) {
				chapterList.add(title);
				pagePositionList.add(pagePosition);
				addChildren(child.getChildren());
			}
		}
	}

	public List<String> getChapters() {
		return chapterList;
	}

	public List<Double> getPagePosition() {
		return pagePositionList;
	}
}
