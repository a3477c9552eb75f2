package org.zaltenia;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.vfs.FileObject;
import org.zaltenia.container.Container;
import org.zaltenia.ext.types.thumb;

/** What all requests share: the container and the type handlers by name. */
public class ZalteniaServletContext {
	private final Container container;
	private final Map<String, Object> typeHandlers = new HashMap<String, Object>();
	public ZalteniaServletContext() throws IOException {
		container = new Container();
		typeHandlers.put("thumb", new thumb());
	}
	public Container getContainer() {
		return container;
	}
	public Object getTypeHandler(String name) {
		return typeHandlers.get(name);
	}
	/** The String by which Zaltenia addresses a file: its VFS URI. */
	public String resolve(FileObject file) {
		return file.getName().getURI();
	}
}
