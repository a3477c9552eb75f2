/*
 * Answers each request under the servlet by handing it to a DirectoryLister for the request's
 * path. init() builds the shared pieces once: the root folder, the theme folder configuration, the
 * shared ZalteniaServletContext and the PathContext. service() reuses them and builds a fresh
 * Zaltenia for each request.
 */
package org.zaltenia;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.VFS;
import org.zaltenia.ext.support.DirectoryLister;

/** Serves the folder named by the system property zaltenia.root through DirectoryLister. */
public class ZalteniaServlet extends HttpServlet {
	/**
	 * One lister per path info string, made on first use and kept for the servlet's life; the map
	 * is guarded by its own monitor.
	 */
	private final Map<String, DirectoryLister> listers = new HashMap<String, DirectoryLister>();
	private ZalteniaServletContext wsc;
	private PathContext pc;
	private FileObject base;
	private DirectoryLister.StandardThemingOutputConfig themes;
	@Override
	public void init() throws ServletException {
		try {
			FileSystemManager vfs = VFS.getManager();
			// Without the property the root is the working folder; making it absolute first gives
			// VFS a full local path.
			base = vfs.resolveFile(new File(System.getProperty("zaltenia.root", ".")).getAbsolutePath());
			themes = new DirectoryLister.StandardThemingOutputConfig(
					vfs.resolveFile(getServletContext().getRealPath("/themes")), "views", "global-actions", "file-actions");
			wsc = new ZalteniaServletContext();
		} catch (IOException e) {
			throw new ServletException(e);
		}
		pc = new PathContext(getServletConfig());
	}
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// A request to the servlet's own root has no path info, so it maps to the empty key.
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		DirectoryLister lister;
		synchronized (listers) {
			lister = listers.get(path);
			if (lister == null) {
				lister = new DirectoryLister(wsc, base, path);
				listers.put(path, lister);
			}
		}
		// The lister runs outside the lock, so requests for one path may use the same lister at
		// once. The prefix is the context path followed by the servlet path.
		lister.list(new Zaltenia(wsc, pc, request, response), request.getContextPath() + request.getServletPath(), themes);
	}
}
