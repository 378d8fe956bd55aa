package com.soldelia.ebokus.drm;

import java.util.LinkedList;
import java.util.List;

/**
 * Class representing a chapter in a book
 *
 */
public class Chapter {

    /**
     * Screens are kept in the order they were added.
     */
    double pagePosition;
    List<Integer> screensInChapter = new LinkedList<Integer>();

    public void addScreen(int screen) {    	
        screensInChapter.add(screen);
    }    
}
