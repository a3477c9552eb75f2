/*
 * Holds one VFS folder, set once at construction and never replaced.
 */
package org.zaltenia.commons.vfs;

import org.apache.commons.vfs.FileObject;

/** Holds a folder. */
public class CachingLister {
	protected final FileObject dir;
	public CachingLister(FileObject dir) {
		this.dir = dir;
	}
	public FileObject getDir() {
		return dir;
	}
}
