package org.zaltenia.container;

import java.util.Properties;

/** A file's content type, and the attributes that types.properties gives that type. */
public class FileInfo {
	private final String contentType;
	private final Properties types;
	public FileInfo(String contentType, Properties types) {
		this.contentType = contentType;
		this.types = types;
	}
	public String getContentType() {
		return contentType;
	}
	public Object getAttribute(String name) {
		return types.getProperty(contentType + "." + name);
	}
}
