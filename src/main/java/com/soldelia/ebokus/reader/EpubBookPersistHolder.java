/*
 * Bundles the page-rendering settings and the reading position that should persist, plus a flag
 * telling whether that position was already updated from remote read progress.
 */
package com.soldelia.ebokus.reader;

/**
 * 
 * Class for holding data that should persist.
 * 
 */
public class EpubBookPersistHolder {
	
	public EpubBookReaderSettings readerSettings;
	
	public EpubBookPageInfo pageInfo;

	public boolean updatedWithRemoteReadProgress;

	public EpubBookPersistHolder(){
		// The no-argument form leaves both references null, so callers must set them before use.
		updatedWithRemoteReadProgress=false;
	}
	
	public EpubBookPersistHolder(EpubBookReaderSettings readerSettings, EpubBookPageInfo pageInfo,boolean updatedReadProgress){
		this.readerSettings = readerSettings;
		this.pageInfo = pageInfo;
		this.updatedWithRemoteReadProgress=updatedReadProgress; 
	}
	
}
