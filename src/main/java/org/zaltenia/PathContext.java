package org.zaltenia;

import javax.servlet.ServletConfig;

/** The attributes of a path: the servlet's init parameters. */
public class PathContext {
	private final ServletConfig config;
	public PathContext(ServletConfig config) {
		this.config = config;
	}
	public Object getAttribute(String name) {
		return config.getInitParameter(name);
	}
}
