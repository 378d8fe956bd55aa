/*
 * Callback that ReaderThread runs once per wakeup to render.
 */
package com.soldelia.ebokus.reader.viewpager;

public interface RenderInterface {

    public void render();

}
