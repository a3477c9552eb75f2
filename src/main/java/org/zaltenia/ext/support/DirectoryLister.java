/*
 * Lists the children of a folder in a virtual file system and renders them through a themed
 * template view. Content-bearing targets are forwarded or thumbnailed instead. load reads each
 * child's attributes into one map per file and returns a lazy map that builds one sorted copy per
 * comparator on first lookup. The list overloads all funnel into the seven-argument list, which
 * does four things in order: fills the template context, runs any "Action." request parameters as
 * events, refreshes, then picks a sort order from orderBy and direction before merging the view.
 * OutputConfig carries the view and action directories, and StandardThemingOutputConfig resolves
 * them under a theme path.
 */
package org.zaltenia.ext.support;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;
import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.vfs.FileContent;
import org.apache.commons.vfs.FileObject;
import org.zaltenia.PathContext;
import org.zaltenia.ThemingFactory;
import org.zaltenia.Zaltenia;
import org.zaltenia.ZalteniaServletContext;
import org.zaltenia.collections.KeyedMapEntryComparator;
import org.zaltenia.commons.vfs.CachingLister;
import org.zaltenia.commons.vfs.ReloadingCachingLister;
import org.zaltenia.concurrent.TTLObject;
import org.zaltenia.container.FileInfo;
import org.zaltenia.ext.types.thumb;
import org.zaltenia.servlet.MultipartFormUtil;

public class DirectoryLister extends TTLObject<Map<Comparator, Map<String, Map<String, Object>>>> {
	static {
		// Registers the class-wide default TTL that TTLObject uses for instances of
		// DirectoryLister.
		TTLObject.setDefaultTTLForClass(DirectoryLister.class, 1000L);
	}
	/**
	 * Ascending by name after sequence; getFiles uses it, and so does list when orderBy is absent
	 * or unrecognised.
	 */
	private final static Comparator DEFAULT_COMPARATOR = new FileSorter("name", false);
	public final ZalteniaServletContext wsc;
	public final FileObject base;
	public final String path;
	public final FileObject file;	
	public DirectoryLister(ZalteniaServletContext parent, FileObject base, String path)
				throws IOException {
		this.wsc = parent;
		this.base = base;
		// Leading slashes are stripped so path is stored and resolved relative to base, e.g.
		// "//docs/a" becomes "docs/a".
		while (path.length() > 0 && path.startsWith("/")) {
			path = path.substring(1);
		}
		this.path = path;
		this.file = base.resolveFile(path);
	}
	/**
	 * Sorts first by the integer "sequence" entry every datum carries, then falls back to the
	 * keyed comparison of the superclass; direction reverses the sequence order as well.
	 */
	protected static class FileSorter extends KeyedMapEntryComparator {
		protected FileSorter(String key, boolean direction) {
			super(key, direction);
		}
		@Override
		public int compare(Map o1, Map o2) {
			Integer sequence1 = (Integer) o1.get("sequence");
			Integer sequence2 = (Integer) o2.get("sequence");
			// Example: sequences 2 and 5 give -3, so 2 sorts first ascending; with direction true
			// it returns 3 and 5 comes first.
			int r = sequence1.intValue() - sequence2.intValue();
			if (0 == r) {
				return super.compare(o1, o2);
			} else {
				return direction ? -r : r;
			}
		}
	}
	@Override
	protected Map<Comparator, Map<String, Map<String, Object>>> load(Map<Comparator, Map<String, Map<String, Object>>> oldContext)
				throws IOException {
		// The refresh comes first so getType and getChildren see the current state of the folder
		// rather than cached file-system data.
		file.refresh();
		if (!file.getType().hasChildren()) {
			// A target without children yields null; getFiles then returns null and list forwards
			// the target instead of listing it.
			return null;
		}
		
		// Keyed by base name in getChildren order; the transformer below closes over this map, so
		// every sorted view is built from the same snapshot.
		final Map<String, Map<String, Object>> unsortedFiles = new LinkedHashMap<String, Map<String, Object>>();
		FileObject[] children = file.getChildren();
		for (int i = 0; i < children.length; i++) {
			FileObject child = children[i];
			FileContent content = child.getContent();
			Map<String, Object> datum = new HashMap<String, Object>();
			datum.put("path", child.getName().getPath());
			datum.put("time", new Timestamp(content.getLastModifiedTime()));
			
			datum.put("description", content.getAttribute("description"));
			FileInfo fileInfo = wsc.getContainer().getFileInfo(child);
			
			datum.put("content-type", fileInfo.getContentType());
			String icon = (String) fileInfo.getAttribute("icon");
			if (icon == null) {
				icon = "unknown.png";
			}
			datum.put("icon", icon);
			
			// A missing sequence attribute counts as 0, so unmarked files tie and are ordered by
			// the FileSorter key alone; a non-numeric value makes Integer.valueOf throw and the
			// load fails.
			String sequence = (String) fileInfo.getAttribute("sequence");
			if (sequence == null) {
				sequence = "0";
			}
			datum.put("sequence", Integer.valueOf(sequence));
			
			// Folders get a trailing "/" on their name and an "alt" type, and no "size" entry;
			// only plain files record a size.
			if (child.getType().hasChildren()) {
				datum.put("name", child.getName().getBaseName()+"/");
				datum.put("alt", "inode/directory");
			} else {
				datum.put("name", child.getName().getBaseName());
				datum.put("size", new Long(content.getSize()));
			}
			unsortedFiles.put(child.getName().getBaseName(), datum);
		}
		// each comparator's sorted listing is built lazily on first lookup
    	return LazyMap.decorate(new ReferenceMap(ReferenceMap.HARD, ReferenceMap.SOFT), new Transformer() {
    			@Override
    			public Object transform(Object o) {
    				// The comparator breaks ties by the maps' text, so the TreeSet keeps every file.
    				TreeSet<Map<String, Object>> set = new TreeSet<Map<String, Object>>((Comparator) o);
    				set.addAll(unsortedFiles.values());
    				// Keys are display names, so a folder "a/" and a file "a" stay distinct
    				// entries, and iteration follows the TreeSet order.
    				Map<String, Map<String, Object>> files = new LinkedHashMap<String, Map<String, Object>>(set.size());
    				for (Iterator<Map<String, Object>> it = set.iterator(); it.hasNext();) {
    					Map<String, Object> datum = it.next();
    					files.put((String) datum.get("name"), datum);
    				}
    				return files;
    			}
    		});
	}
	/**
	 * Returns the default name-sorted listing, or null when the target has no children.
	 */
	public Map<String, Map<String, Object>> getFiles() throws IOException {
		Map<Comparator, Map<String, Map<String, Object>>> sorted = getObject();
		return sorted != null? sorted.get(DEFAULT_COMPARATOR) : null;
	}
	/**
	 * Convenience overloads take the path context, request, response or context from zaltenia when
	 * not given, and resolve the OutputConfig for the current theme path.
	 */
	public void list(Zaltenia zaltenia,
				String prefix,
				ThemingFactory<OutputConfig> configFactory
	) throws IOException, ServletException {
		list(zaltenia,
				zaltenia.getPathContext(),
				zaltenia.getRequest(),
				zaltenia.getResponse(),
				zaltenia.getContext(),
				prefix,
				configFactory.getThemedObject(zaltenia.getThemePath()));
	}
	public void list(Zaltenia zaltenia,
				Map<String, Object> context,
				String prefix,
				ThemingFactory<OutputConfig> configFactory
	) throws IOException, ServletException {
		list(
				zaltenia,
				zaltenia.getPathContext(),
				zaltenia.getRequest(),
				zaltenia.getResponse(),
				context,
				prefix,
				configFactory.getThemedObject(zaltenia.getThemePath()));
	}
	public void list(Zaltenia zaltenia,
				HttpServletRequest request,
				HttpServletResponse response,
				Map<String, Object> context,
				String prefix,
				ThemingFactory<OutputConfig> configFactory
	) throws IOException, ServletException {
		list(zaltenia,
				zaltenia.getPathContext(),
				request,
				response,
				context,
				prefix,
				configFactory.getThemedObject(zaltenia.getThemePath()));
	}
	public void list(Zaltenia zaltenia,
				String prefix,
				OutputConfig config
	) throws IOException, ServletException {
		list(zaltenia,
				zaltenia.getPathContext(),
				zaltenia.getRequest(),
				zaltenia.getResponse(),
				zaltenia.getContext(),
				prefix,
				config);
	}
	public void list(Zaltenia zaltenia,
				Map<String, Object> context,
				String prefix,
				OutputConfig config
	) throws IOException, ServletException {
		list(zaltenia,
				zaltenia.getPathContext(),
				zaltenia.getRequest(),
				zaltenia.getResponse(),
				context,
				prefix,
				config);
	}
	public void list(Zaltenia zaltenia,
			PathContext pc,
			HttpServletRequest request,
			HttpServletResponse response,
			Map<String, Object> context,
			String prefix,
			OutputConfig config
    ) throws IOException, ServletException {
		// Parameters already parsed and stored in the context are reused so the request body is
		// not parsed a second time; only the string fields are used for the options below.
		Map<String, List<FileItem>> allParameters = (Map<String, List<FileItem>>) context.get("allParameters");
		if (allParameters == null) {
			allParameters = MultipartFormUtil.parseRequestAsMap(request);
		}
		Map<String, String> parameters = MultipartFormUtil.filterOutStrings(allParameters);
		
		// Files with content are not listed: a "thumb" parameter serves a thumbnail with the
		// arguments 100, 100, otherwise the file itself is forwarded.
		if (file.getType().hasContent()) {
			if (parameters.get("thumb") != null) {
				thumb thumbHandler = (thumb) wsc.getTypeHandler("thumb");
				thumbHandler.serveThumb(wsc.resolve(file), request, response, 100, 100);
			} else {
				zaltenia.forward(wsc.resolve(file));
			}
			return;
		}
		
		context.put("TargetFile", file);
		context.put("Base", base);
		context.put("Path", path);
		context.put("Config", config);
		// Example: prefix "/files" and path "docs" give "/files/docs".
		context.put("ListingPath", prefix+'/'+path);
		context.put("Errors", new ArrayList());
		
		context.put("DateFormat", DateFormat.getDateInstance(DateFormat.LONG));
		context.put("TimeFormat", DateFormat.getTimeInstance(DateFormat.LONG));
		context.put("DateTimeFormat", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL));
		
		// The view comes from the request, then the target's "listing-view" attribute, then the
		// path context's, and finally defaults to "Details".
		String view = parameters.get("view");
		if (view == null) {
			if (file.exists()) {
				view = (String) file.getContent().getAttribute("listing-view");
			}
			if (view == null) {
				view = (String) pc.getAttribute("listing-view");
				if (view == null) {
					view = "Details";
				}
			}
		}
		context.put("View", view);
	    // Keys have the form "Action.<Global|File>.<action>[.<argument>]"; any other key, unknown
	    // group, missing action or null lister is skipped.
	    for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext();) {
	    	Map.Entry<String, String> entry = it.next();
	    	String key = entry.getKey();
	    	if (!key.startsWith("Action.")) {
	    		continue;
	    	}
	    	StringTokenizer st = new StringTokenizer(key.substring(7), ".");
	    	if (st.hasMoreTokens()) {
	    		String whichName = st.nextToken();
	    		CachingLister actionLister;
	    		if ("Global".equals(whichName)) {
	    			actionLister = config.globalActions;
	    		} else if ("File".equals(whichName)) {
	    			actionLister = config.fileActions;
	    		} else {
	    			continue;
	    		}
	    		
	    		if (actionLister == null) {
	    			continue;
	    		}
	    		
	    		if (!st.hasMoreTokens()) {
	    			continue;
	    		}
	    		
	    		String action = st.nextToken();
	    		FileObject actionDir = actionLister.getDir();
	    		FileObject actionFile = actionDir.resolveFile(action);
	    		// Only action names that resolve to a descendant of the group's directory are run.
	    		if (!actionDir.getName().isDescendent(actionFile.getName())) {
	    			continue;
	    		}
	    		context.put("Name", entry.getValue());
	    		// Example: "Action.File.delete.a.txt" gives 7+4+1+6 = 18, substring ".a.txt", and
	    		// the leading dot is dropped to leave "a.txt"; "Action.File.delete" gives an empty
	    		// argument.
	    		String argument = key.substring(7 + whichName.length() + 1 + action.length());
	    		if (st.hasMoreTokens()) {
	    			argument = argument.substring(1);
	    		}
	    		context.put("ActionArgument", argument);
	    		zaltenia.event(zaltenia.resolvePath(actionFile), context, "action", allParameters);
	    		// Calls the inherited refresh after each action, before the listing is read below,
	    		// so the listing can reflect what the action changed.
	    		refresh();
	    	}
	    }
		Map<Comparator, Map<String, Map<String, Object>>> sorted = getObject();
		if (sorted == null) {
			zaltenia.forward(wsc.resolve(file));
			return;
		}
		String orderBy = parameters.get("orderBy");
		// The sorted column's link direction is the inverse of the current one so its header
		// toggles; e.g. orderBy=time&direction=asc sorts ascending by time and sets timeDirection
		// to "desc" while name and size stay "asc".
		boolean descending = "desc".equals(parameters.get("direction"));
		boolean nameDirection = descending, timeDirection = descending, sizeDirection = descending;
		
		Map<String, Map<String, Object>> files;
		ArrayList<String> qParams = new ArrayList<String>();
		if ("name".equals(orderBy)) {
			nameDirection = !descending;
			// A new FileSorter is the lookup key; on a miss the lazy map sorts the snapshot for
			// it.
			files = sorted.get(new FileSorter("name", descending));
			qParams.add("orderBy=name");
		} else if ("time".equals(orderBy)) {
			timeDirection = !descending;
			files = sorted.get(new FileSorter("time", descending));
			qParams.add("orderBy=time");
		} else if ("size".equals(orderBy)) {
			sizeDirection = !descending;
			files = sorted.get(new FileSorter("size", descending));
			qParams.add("orderBy=size");
		} else {
			files = sorted.get(DEFAULT_COMPARATOR);
		}
		qParams.add("desc="+(descending ? "desc" : "asc"));
		
		context.put("ListingFiles", files);
		context.put("ListingFilesList", new ArrayList<Map<String, Object>>(files.values()));
		
		context.put("orderBy", orderBy);
		context.put("direction", descending ? "desc" : "asc");
		context.put("nameDirection", nameDirection ? "desc" : "asc");
		context.put("timeDirection", timeDirection ? "desc" : "asc");
		context.put("sizeDirection", sizeDirection ? "desc" : "asc");
		
		// Renders the theme's views directory with the filled context.
		zaltenia.merge(wsc.resolve(config.views.getDir()), context);
	}

	/**
	 * Holds the listers for the view templates and the two action directories; a null action
	 * lister makes list ignore that group of actions.
	 */
	public static class OutputConfig {
		public final CachingLister views;
		public final CachingLister globalActions;
		public final CachingLister fileActions;
		public OutputConfig(CachingLister views, CachingLister globalActions, CachingLister fileActions) {
			this.views = views;
			this.globalActions = globalActions;
			this.fileActions = fileActions;
		}
		public CachingLister getViews() {
			return views;
		}
		public CachingLister getGlobalActions() {
			return globalActions;
		}
		public CachingLister getFileActions() {
			return fileActions;
		}
	}
	
	/**
	 * Resolves the theme path under root on every call and builds fresh listers for the three
	 * subdirectories beneath it.
	 */
	public static class StandardThemingOutputConfig implements ThemingFactory<OutputConfig> {
		private final FileObject root; 
		private final String viewsDir;
		private final String globalActionsDir;
		private final String fileActionsDir;
		public StandardThemingOutputConfig(
					FileObject root,
					String viewsDir,
					String globalActionsDir,
					String fileActionsDir
		) {
			this.root = root;
			this.viewsDir = viewsDir;
			this.globalActionsDir = globalActionsDir;
			this.fileActionsDir = fileActionsDir;
		}
		@Override
		public OutputConfig getThemedObject(String themePath) throws IOException {
			return makeOutputConfig(root.resolveFile(themePath), viewsDir, globalActionsDir, fileActionsDir);
		}
	}
	
	/**
	 * Resolves each directory name under base and wraps it in a ReloadingCachingLister, in views,
	 * global, file order.
	 */
	public static OutputConfig makeOutputConfig(
				FileObject base,
				String viewsDir,
				String globalActionsDir,
				String fileActionsDir
	) throws IOException {
		return new OutputConfig(
			new ReloadingCachingLister(base.resolveFile(viewsDir)),
			new ReloadingCachingLister(base.resolveFile(globalActionsDir)),
			new ReloadingCachingLister(base.resolveFile(fileActionsDir)));
	}
}
