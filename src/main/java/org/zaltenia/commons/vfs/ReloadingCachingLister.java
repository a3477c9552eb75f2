package org.zaltenia.commons.vfs;

import org.apache.commons.vfs.FileObject;

/** A CachingLister whose folder is read anew on each use. */
public class ReloadingCachingLister extends CachingLister {
	public ReloadingCachingLister(FileObject dir) {
		super(dir);
	}
}
