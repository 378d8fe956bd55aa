/*
 * Worker thread that waits on a shared lock object and calls render once for each wakeup until
 * destroyed. Before each wait it clears isRendering and calls notifyAll, so threads waiting on the
 * same object learn that the last render has finished.
 */
package com.soldelia.ebokus.reader.viewpager;

import com.soldelia.ebokus.util.Logg;

public class ReaderThread extends Thread {

    private static final String LOG_TAG = "ReaderThread.";
    private final RenderInterface renderInterface;
    private final Object blockObject;
    private boolean destroyed;
    private boolean isRendering;

    public ReaderThread(Object blockObject, RenderInterface renderInterface) {
        this.blockObject = blockObject;
        this.renderInterface = renderInterface;
    }

    /**
     * Covers the running and rendering on a separate thread.
     */
    @Override
    public void run() {
        Logg.d(LOG_TAG + "starting next thread");
        while (!destroyed) {
            try {
                synchronized (blockObject) {
                    Logg.d(LOG_TAG + "Next render thread waiting");
                    isRendering = false;
                    // Wakes any thread waiting for the previous render to end before this thread
                    // itself waits.
                    blockObject.notifyAll();
                    blockObject.wait();
                    isRendering = true;
                }
                /*
                when we leave this synchronized block we are all set to render again.
                need to test if last wakeup was a destroy
                 */
                if (destroyed) {
                    // Whoever stops the thread sets destroyed before notifying, so the final
                    // wakeup exits without rendering.
                    break;
                }
            } catch (InterruptedException e) {
                Logg.e(LOG_TAG + "ReaderThread interrupted", e);
            }
            renderInterface.render();
            Logg.d(LOG_TAG + "ReaderThread rendered a page");
        }
        Logg.d(LOG_TAG + "ReaderThread is destroyed");
    }

    public boolean isRendering() {
        return isRendering;
    }

    public void setDestroyed(boolean destroyed) {
        this.destroyed = destroyed;
    }
}
