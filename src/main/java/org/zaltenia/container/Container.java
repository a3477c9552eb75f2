/*
 * Loads types.properties from this class's package once, then makes a FileInfo per file over that
 * one Properties. A folder gets "inode/directory"; any other file gets the content type VFS
 * reports.
 */
package org.zaltenia.container;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;

/** Knows the content types of files and their attributes, from types.properties. */
public class Container {
	private final Properties types = new Properties();
	public Container() throws IOException {
		InputStream in = Container.class.getResourceAsStream("types.properties");
		try {
			types.load(in);
		} finally {
			// Closing in finally releases the stream even when loading fails.
			in.close();
		}
	}
	public FileInfo getFileInfo(FileObject file) throws IOException {
		String type = file.getType().hasChildren() ? "inode/directory" : file.getContent().getContentInfo().getContentType();
		return new FileInfo(type, types);
	}
}
