/*
 * Copies a reader TOC tree into a TocNode tree by depth-first recursion, keeping each item's title
 * and page position.
 */
package com.soldelia.ebokus.util;

import com.soldelia.ebokus.drm.TocNode;
import com.peldevo.reader.jni.RMTocItem;

/**
 * Common utility methods for DRM.
 * 
 */
public class DRMUtil {


	public static TocNode toTocNode(RMTocItem parentNode) {
		//create parent node
		TocNode rootNode = createTocNode(parentNode);

		for (int i=0; i<parentNode.getChildCount(); i++) {
			RMTocItem rmChildNode = parentNode.getChild(i);

			TocNode childNode;
			// Leaf items are built directly and only items with children recurse, so the copy
			// keeps both the shape of the tree and the order of the children.
			if (rmChildNode.getChildCount() > 0) {
				childNode = toTocNode(rmChildNode);
			} else {
				childNode = createTocNode(rmChildNode);
			}
			rootNode.AddChild( childNode );
		}    	

		return rootNode;
	}

	static TocNode createTocNode(RMTocItem tocItem) {	
		if (tocItem != null) {	
			return new TocNode(tocItem.getTitle(), tocItem.getPagePosition());
		} else {
			// A null item gives a node with no title and a position of -1.
			return new TocNode(null, -1.0);
		}		
	}
}
