/*
 * Gathers a request's parameters into one map from field name to FileItems, in first-seen order.
 * commons-fileupload parses multipart parts, and each ordinary servlet parameter value is wrapped
 * as a text FileItem. Callers then read both kinds the same way. filterOutStrings reduces the map
 * to one string per name.
 */
package org.zaltenia.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** A request's parameters as FileItems, whether its body is a plain or a multipart form. */
public class MultipartFormUtil {
	public static Map<String, List<FileItem>> parseRequestAsMap(HttpServletRequest request) throws IOException {
		Map<String, List<FileItem>> map = new LinkedHashMap<String, List<FileItem>>();
		DiskFileItemFactory factory = new DiskFileItemFactory();
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				for (FileItem item : new ServletFileUpload(factory).parseRequest(request)) {
					add(map, item);
				}
			} catch (FileUploadException e) {
				// Parse failures surface as IOException, the one checked exception callers handle.
				throw new IOException(e);
			}
		}
		// Each value becomes its own item, so "a=1&a=2" gives two items under "a", appended after
		// any multipart items of that name.
		for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			for (String value : request.getParameterValues(name)) {
				// Passing true with no file name marks the item as a form field, which
				// filterOutStrings relies on. The value is written in UTF-8 to match the declared
				// charset.
				FileItem item = factory.createItem(name, "text/plain; charset=UTF-8", true, null);
				OutputStream out = item.getOutputStream();
				out.write(value.getBytes("UTF-8"));
				out.close();
				add(map, item);
			}
		}
		return map;
	}
	private static void add(Map<String, List<FileItem>> map, FileItem item) {
		List<FileItem> items = map.get(item.getFieldName());
		if (items == null) {
			items = new ArrayList<FileItem>();
			map.put(item.getFieldName(), items);
		}
		items.add(item);
	}
	/** The first form-field value under each name, in UTF-8; uploaded files are left out. */
	public static Map<String, String> filterOutStrings(Map<String, List<FileItem>> map) throws IOException {
		Map<String, String> strings = new LinkedHashMap<String, String>();
		for (Map.Entry<String, List<FileItem>> entry : map.entrySet()) {
			for (Iterator<FileItem> it = entry.getValue().iterator(); it.hasNext();) {
				FileItem item = it.next();
				if (item.isFormField()) {
					// Only the first form field per name is kept; a name that holds only uploads
					// gets no entry.
					strings.put(entry.getKey(), item.getString("UTF-8"));
					break;
				}
			}
		}
		return strings;
	}
}
