package org.zaltenia;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileUtil;
import org.apache.commons.vfs.VFS;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/** One request: its path context, its context map, and the ways to answer it. */
public class Zaltenia {
	private static final VelocityEngine VELOCITY = new VelocityEngine();
	static {
		VELOCITY.init();
	}
	private final ZalteniaServletContext wsc;
	private final PathContext pc;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Map<String, Object> context = new HashMap<String, Object>();
	public Zaltenia(ZalteniaServletContext wsc, PathContext pc, HttpServletRequest request, HttpServletResponse response) {
		this.wsc = wsc;
		this.pc = pc;
		this.request = request;
		this.response = response;
	}
	public PathContext getPathContext() {
		return pc;
	}
	public HttpServletRequest getRequest() {
		return request;
	}
	public HttpServletResponse getResponse() {
		return response;
	}
	public Map<String, Object> getContext() {
		return context;
	}
	public String getThemePath() {
		return (String) pc.getAttribute("theme");
	}
	public String resolvePath(FileObject file) {
		return wsc.resolve(file);
	}
	/** Answers the file's bytes with its content type, or 404 where nothing is there. */
	public void forward(String path) throws IOException {
		FileObject file = VFS.getManager().resolveFile(path);
		if (!file.getType().hasContent()) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(wsc.getContainer().getFileInfo(file).getContentType());
		FileUtil.writeContent(file, response.getOutputStream());
	}
	/** Answers the Velocity template at path, or a folder's "index", merged with the context. */
	public void merge(String path, Map<String, Object> context) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		run(path, context, response.getWriter());
	}
	/** Runs the Velocity template at path for what it does; its output is thrown away. */
	public void event(String path, Map<String, Object> context, String event, Map<String, List<FileItem>> allParameters)
				throws IOException {
		context.put("allParameters", allParameters);
		run(path, context, new StringWriter());
	}
	private void run(String path, Map<String, Object> context, Writer out) throws IOException {
		FileObject file = VFS.getManager().resolveFile(path);
		if (file.getType().hasChildren()) {
			file = file.resolveFile("index");
		}
		InputStreamReader in = new InputStreamReader(file.getContent().getInputStream(), "UTF-8");
		try {
			VELOCITY.evaluate(new VelocityContext(context), out, path, in);
		} finally {
			in.close();
		}
	}
}
