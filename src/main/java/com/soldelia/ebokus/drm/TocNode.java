package com.soldelia.ebokus.drm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Title and position are fixed; parent and children change only through AddChild.
 */
public final class TocNode {

    private TocNode parent;
    private final List<TocNode> children = new ArrayList<TocNode>();
    private final String title;
    private final double pagePosition;
 
    /**
     * Basic constructor
     * @param pTitle node title
     * @param pPagePosition position in book
     */
    public TocNode(String pTitle, double pPagePosition) {
        title = pTitle;
        pagePosition = pPagePosition;
    }
 
    /**
     * Creates a string representation of this object
     */
    @Override
    public String toString() {
        return title;
    }
 
    /**
     * Accessor for title
     * @return a string describing this object
     */
    public String getTitle () {
        return title;
    }
    
    /**
     * Accessor for page position
     * @return the position of this node in the book
     */
    public double getPagePosition () {
    	return pagePosition;
    }
 
    /**
     * Adds pChild to the tree.
     * @param pChild node to add
     */
    public void AddChild(TocNode pChild) {
        // Adding a node to a second parent leaves it listed under the first, with parent pointing
        // at the last. Adding it twice lists it twice.
        pChild.parent = this;
        children.add(pChild);
    }
 
    /**
     * Accessor for the parent node.
     * @return the parent node, null if root
     */
    public TocNode getParent() {
        return parent;
    }
 
    /**
     * Returns an iterator over node children.
     * @return an iterator over the child nodes
     */
    public Iterator<TocNode> getChildren() {
        // The iterator is over the live list; AddChild during iteration makes next() throw
        // ConcurrentModificationException.
        return children.iterator();
    }
 
 
    /**
     * Returns the number of children
     * @return the child count
     */
    public int getChildCount() {
        return children.size();
    }
 
	/**
     * Returns the child node at a certain index.
     * @param pChildIndex index number
     * @return the TocNode at specified index, null if no found.
     */
    public TocNode getChild(int pChildIndex) {
        // Out-of-range indices give null instead of throwing.
        return ((pChildIndex < 0) || (pChildIndex >= children
                .size())) ? null : children.get(pChildIndex);
    }
}
