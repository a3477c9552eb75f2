/*
 * Starts the webapp in an embedded Jetty on a free loopback port, with zaltenia.root pointed at a
 * new temporary folder. It checks listing, sorting, views, file serving, folder actions, uploads
 * and thumbnails over real HTTP. Each test writes into its own subfolder of the shared root, so
 * tests do not see each other's files. Small helpers write files, open connections, read bodies
 * and check the order of text in a page.
 */
package org.zaltenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.VFS;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zaltenia.ext.support.DirectoryLister;

/** Runs src/main/webapp in Jetty on a temporary folder and speaks HTTP to it. */
public class ZalteniaServletTest {
	private static File root;
	private static Server server;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		root = Files.createTempDirectory("zaltenia").toFile();
		// Set before the server starts so the servlet's init() reads this folder as its root.
		System.setProperty("zaltenia.root", root.getPath());
		// Port 0 lets the system pick a free port; the real one is read back from the connector
		// after start.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Parent loader priority makes the webapp load classes from the test classpath first.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/files/";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void listsFoldersFirstThenFilesByName() throws Exception {
		write("list/b.txt", "bb");
		write("list/a.txt", "a");
		write("list/sub/c.txt", "ccc");
		String page = get("list/");
		// Folders come before files, and each group is ordered by name; "2" is the size of b.txt
		// in bytes.
		assertOrder(page, ">sub/<", ">a.txt<", ">b.txt<");
		assertTrue(page.contains("<td>2</td>"));
		// A path with no trailing slash still lists the folder, and links are the servlet prefix
		// plus the file's path.
		page = get("list/sub");
		assertTrue(page.contains("<a href=\"/files/list/sub/c.txt\">c.txt</a>") && page.contains("<td>3</td>"));
	}

	@Test
	public void sortsByColumnAndDirection() throws Exception {
		write("sort/a", "aaa");
		// b and both folders get an older fixed time than a, which keeps the time it was written.
		write("sort/b", "b").setLastModified(1000000000000L);
		for (String d : new String[] {"sort/d1", "sort/d2"}) {
			new File(root, d).mkdir();
			new File(root, d).setLastModified(1000000000000L);
		}
		assertOrder(get("sort/?orderBy=name&direction=desc"), ">b<", ">a<");
		String byTime = get("sort/?orderBy=time");
		// By time ascending, the older d1 and b come before a; d2 shares their time, so only its
		// presence is checked.
		assertOrder(byTime, ">d1/<", ">b<", ">a<");
		assertTrue(byTime.contains(">d2/<"));
		String bySize = get("sort/?orderBy=size");
		// By size, folders come before b (1 byte) and a (3 bytes). The header links offer desc for
		// the current column and asc for the others.
		assertOrder(bySize, ">d", ">b<", ">a<");
		assertTrue(bySize.contains(">d1/<") && bySize.contains(">d2/<"));
		assertTrue(bySize.contains("orderBy=size&amp;direction=desc") && bySize.contains("orderBy=name&amp;direction=asc"));
		// An unknown column gives ascending name order even with direction=desc.
		assertOrder(get("sort/?orderBy=nope&direction=desc"), ">a<", ">b<");
	}

	@Test
	public void viewParameterBeatsPathContext() throws Exception {
		write("view/a.txt", "a");
		// With no view parameter the table view is shown; view=List gives a bulleted list with no
		// table.
		assertTrue(get("view/").contains("<table>"));
		String list = get("view/?view=List");
		assertTrue(list.contains("<li><a href=\"/files/view/a.txt\">a.txt</a></li>") && !list.contains("<table>"));
	}

	@Test
	public void servesFilesWithTheirTypeOr404() throws Exception {
		write("serve/a.txt", "hello");
		HttpURLConnection c = open("serve/a.txt", null, null);
		assertEquals("text/plain", c.getContentType());
		assertEquals("hello", new String(read(c), "UTF-8"));
		assertEquals(404, open("serve/missing", null, null).getResponseCode());
	}

	@Test
	public void getFilesKeepsItsListingForTheTTL() throws Exception {
		write("ttl/a.txt", "a");
		FileObject base = VFS.getManager().resolveFile(root.getPath());
		// Built directly so getFiles() can be reached without HTTP.
		DirectoryLister lister = new DirectoryLister(new ZalteniaServletContext(), base, "/ttl");
		Map<String, Map<String, Object>> files = lister.getFiles();
		assertEquals(Arrays.asList("a.txt"), new ArrayList<String>(files.keySet()));
		write("ttl/b.txt", "b");
		// Within the TTL the same map object comes back even though b.txt now exists; refresh()
		// forces the next call to reload.
		assertSame(files, lister.getFiles());
		lister.refresh();
		assertEquals(Arrays.asList("a.txt", "b.txt"), new ArrayList<String>(lister.getFiles().keySet()));
		// A path that names a file rather than a folder gives null.
		assertNull(new DirectoryLister(new ZalteniaServletContext(), base, "ttl/a.txt").getFiles());
	}

	@Test
	public void mkdirMakesTheFolderOrShowsTheMessage() throws Exception {
		new File(root, "mk").mkdir();
		// A name posted under Action.Global.mkdir creates that folder and the page lists it. An
		// empty name creates nothing and shows the message instead.
		assertTrue(post("mk/", "Action.Global.mkdir=new").contains(">new/<"));
		assertTrue(new File(root, "mk/new").isDirectory());
		assertTrue(post("mk/", "Action.Global.mkdir=").contains("a folder name is needed"));
		assertEquals(1, new File(root, "mk").list().length);
	}

	@Test
	public void uploadWritesTheFileIntoTheFolder() throws Exception {
		new File(root, "up").mkdir();
		// A hand-built multipart body with boundary "b" holds the file part and an
		// Action.Global.upload field that triggers the upload. The CRLF inside the file part must
		// survive into the written file.
		String body = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"u.txt\"\r\n\r\nup\r\nloaded\r\n"
				+ "--b\r\nContent-Disposition: form-data; name=\"Action.Global.upload\"\r\n\r\n1\r\n--b--\r\n";
		// read() makes sure the request is sent and answered before the file is checked.
		read(open("up/", "multipart/form-data; boundary=b", body.getBytes("UTF-8")));
		assertEquals("up\r\nloaded", new String(Files.readAllBytes(new File(root, "up/u.txt").toPath()), "UTF-8"));
	}

	@Test
	public void renameKeepsTheDotsAndDeleteRemoves() throws Exception {
		write("rn/a.b.txt", "x");
		// The file name in the action key has dots of its own, and everything after
		// "Action.File.rename." is taken as the name.
		post("rn/", "Action.File.rename.a.b.txt=c.txt");
		assertTrue(new File(root, "rn/c.txt").exists() && !new File(root, "rn/a.b.txt").exists());
		post("rn/", "Action.File.delete.c.txt=1");
		assertEquals(0, new File(root, "rn").list().length);
	}

	@Test
	public void skippedActionsChangeNothing() throws Exception {
		new File(root, "skip").mkdir();
		// A wrong group, a missing action name, and an action name with a slash are all ignored.
		post("skip/", "Action.Other.mkdir=x&Action.Global=x&Action.Global./mkdir=x");
		assertEquals(0, new File(root, "skip").list().length);
	}

	@Test
	public void thumbScalesImagesToFit() throws Exception {
		File p = write("th/p.png", "");
		// write() makes the folder and an empty file first; ImageIO then overwrites it with a
		// 300×150 PNG.
		ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", p);
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", write("th/q.png", ""));
		BufferedImage thumb = ImageIO.read(open("th/p.png?thumb=1", null, null).getInputStream());
		// 300×150 fits as 100×50 and the square 200×200 comes out 100 tall. A request without
		// thumb gets the stored bytes unchanged.
		assertEquals(100, thumb.getWidth());
		assertEquals(50, thumb.getHeight());
		assertEquals(100, ImageIO.read(open("th/q.png?thumb=1", null, null).getInputStream()).getHeight());
		assertArrayEquals(Files.readAllBytes(p.toPath()), read(open("th/p.png", null, null)));
		assertTrue(get("th/").contains("<img src=\"/files/th/p.png?thumb=1\">"));
	}

	@Test
	public void thumbOfNoImageAnswers415() throws Exception {
		write("th2/a.txt", "a");
		// A text file cannot be decoded as an image, so the thumb request answers 415.
		assertEquals(415, open("th2/a.txt?thumb=1", null, null).getResponseCode());
	}

	private static File write(String path, String text) throws IOException {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * The first part must occur, and each later part must first occur after the one before it.
	 */
	private static void assertOrder(String page, String... parts) {
		for (int i = 1; i < parts.length; i++) {
			assertTrue(parts[i - 1] + " before " + parts[i], -1 < page.indexOf(parts[i - 1]) && page.indexOf(parts[i - 1]) < page.indexOf(parts[i]));
		}
	}

	/**
	 * With no body this stays a GET; with a body, setDoOutput makes HttpURLConnection send a POST.
	 */
	private static HttpURLConnection open(String path, String contentType, byte[] body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body);
		}
		return c;
	}

	private static byte[] read(HttpURLConnection c) throws IOException {
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// getInputStream throws on error statuses, so tests that expect 404 or 415 call
		// getResponseCode instead of read().
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	private static String get(String path) throws IOException {
		return new String(read(open(path, null, null)), "UTF-8");
	}

	private static String post(String path, String form) throws IOException {
		// The form text is sent as given, so callers pass text that is already url-encoded.
		return new String(read(open(path, "application/x-www-form-urlencoded", form.getBytes("UTF-8"))), "UTF-8");
	}
}
