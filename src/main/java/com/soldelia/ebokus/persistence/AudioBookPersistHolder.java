/*
 * Mutable public holder pairing an audiobook chapter and progress with a remote read progress
 * flag; the no-argument constructor leaves them 0, 0 and false.
 */
package com.soldelia.ebokus.persistence;

public class AudioBookPersistHolder {

    public int chapter;
    public int progress;

    public boolean updatedWithRemoteReadProgress = false;

    public AudioBookPersistHolder() {

        super();

    }

    public AudioBookPersistHolder(final int chapter, final int progress, final boolean updatedWithRemoteReadProgress) {

        super();
        this.chapter = chapter;
        this.progress = progress;
        this.updatedWithRemoteReadProgress = updatedWithRemoteReadProgress;

    }

}
