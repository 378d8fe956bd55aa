package com.soldelia.ebokus.reader;

import com.soldelia.ebokus.drm.DRMHandler;
import com.soldelia.ebokus.drm.TocExtractor;
import com.soldelia.ebokus.drm.TocNode;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the chapter titles and their page positions from the DRM table of contents.
 */
public class ChapterHandler {

	private TocNode rootNode;
	TocExtractor tocExtractor;
	
	public ChapterHandler(){
		setupChapters();
	}
	
	public List<String> getChapters() {
		return tocExtractor.getChapters();
	}
	
	public List<Double> getPagePositions() {
		return tocExtractor.getPagePosition();
	}
	
	private void setupChapters() {
		
		// 1. Normal case, root node object is returned and registered in DRMHandler
		this.rootNode = DRMHandler.getInstance().getTOCRootNode();

		// 2. Error case, no root node available, so an empty one at position -1 is used
		if (rootNode == null) {
			// A root node stands in when none is registered, so the extractor still gets a child
			// iterator instead of failing on null.
			this.rootNode = new TocNode(null, -1.0);
		}
		
		Iterator<TocNode> rootIterator = this.rootNode.getChildren();
		tocExtractor = new TocExtractor();
		tocExtractor.addChildren(rootIterator);
		
	}
}
