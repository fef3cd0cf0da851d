/*
 * Drives the Down96 window against the Hioki3196 stub server, which is started once on a free port
 * over a temporary folder of card/ and MEMORY/ files. Each test opens a fresh window through
 * start(), then clicks buttons or calls download methods directly. It then checks the lists, the
 * info text and the menu.dat history file, which close() deletes after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Component;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//---// Down96 の各機能のテスト（stubs/ の 3196 代役が相手）
public class Down96Test {
	@ClassRule
	public static TemporaryFolder device = new TemporaryFolder();
	@Rule
	public TemporaryFolder out = new TemporaryFolder();
	static String host;
	Down96 f;

	//---// 3196 代役をテスト用のフォルダで起動
	@BeforeClass
	public static void startDevice() throws Exception {
		// These byte sizes (5, 5, 11, 3, 5) give the expected totals, e.g. SUB 5+11=16 and MEMORY
		// 3+5=8.
		put("card/A001.MEA", "hello");
		put("card/SUB/B001.MEA", "first");
		put("card/SUB/B002.MEA", "second file");
		put("MEMORY/M001.MEA", "abc");
		put("MEMORY/M002.MEA", "defgh");
		// Port 0 makes the system pick a free port, and the socket is closed so the stub can bind
		// that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		host = "127.0.0.1:" + port;
		Hioki3196.main(new String[] {"" + port, device.getRoot().getPath()});
	}

	//---// 3196 代役にファイルを置く
	static void put(String name, String data) throws Exception {
		File file = new File(device.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data.getBytes());
	}

	//---// main() で起動し、スレッドが待機するまで待つ
	void start() {
		Down96.main(new String[0]);
		// Windows disposed by earlier tests stay in getFrames() but are no longer displayable, so
		// only the new window is picked.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof Down96 && frame.isDisplayable()) {
				f = (Down96)frame;
			}
		}
		// The tests take a negative select_flag to mean the worker is idle.
		waitFor(() -> f.select_flag < 0);
	}

	//---// 条件が成り立つまで待つ
	static void waitFor(BooleanSupplier cond) {
		// Up to 100 checks 100 ms apart, about 10 seconds; then the assert fails the test if the
		// condition still does not hold.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(cond.getAsBoolean());
	}

	//---// ボタン等を押す
	static void click(Component c) {
		// dispatchEvent runs the action listeners on the calling thread before click returns.
		c.dispatchEvent(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ""));
	}

	//---// URL を入れて Connect
	void connect(String url) {
		f.t_url.setText(url);
		click(f.b_conn);
	}

	@After
	public void close() {
		if (f != null) {
			f.dispose();
		}
		// menu.dat in the working directory holds the URL history, so deleting it keeps one test's
		// history out of the next.
		new File("menu.dat").delete();
	}

	@Test
	public void startLoadsHistory() throws Exception {
		Files.write(new File("menu.dat").toPath(), Arrays.asList("http://a/", host));
		start();
		assertTrue(f.isShowing());
		assertEquals(2, f.popup.getItemCount());
		assertEquals(host, f.popup.getItem(1).getLabel());
	}

	@Test
	public void connectListsCard() {
		start();
		connect(host);
		assertArrayEquals(new String[] {"A001.MEA   5byte", "SUB  <DIR>"}, f.list.getItems());
		assertEquals("OK", f.info.getText());
		// A second connect to the same URL must not add a duplicate popup entry.
		connect(host);
		assertEquals(1, f.popup.getItemCount());
		assertEquals(host, f.popup.getItem(0).getLabel());
	}

	@Test
	public void connectMemory() {
		start();
		f.chb_mem.setState(true);
		connect(host);
		assertArrayEquals(new String[] {"MEMORY  <DIR>"}, f.list.getItems());
		assertArrayEquals(new String[] {"M001.MEA   3byte", "M002.MEA   5byte"}, f.slist.getItems());
		assertEquals("Total size = 8 Byte :  2 files", f.info.getText());
	}

	@Test
	public void dirCheck() {
		start();
		connect(host);
		// Index 1 is SUB; the check runs on the worker, so the test waits for idle before reading
		// results.
		f.list.select(1);
		click(f.b_chk);
		waitFor(() -> f.select_flag < 0);
		assertArrayEquals(new String[] {"B001.MEA   5byte", "B002.MEA   11byte"}, f.slist.getItems());
		assertEquals("Total size = 16 Byte :  2 files", f.info.getText());
		f.list.select(0);
		click(f.b_chk);
		waitFor(() -> f.select_flag < 0);
		assertEquals("Total size = 5 Byte", f.info.getText());
	}

	@Test
	public void downloadFile() throws Exception {
		start();
		connect(host);
		assertTrue(f.ExecDown(f.str_url + "A001.MEA", out.getRoot() + "/A001.MEA", 5));
		assertEquals("hello", new String(Files.readAllBytes(new File(out.getRoot(), "A001.MEA").toPath())));
		assertTrue(f.info.getText().endsWith("Good !!"));
	}

	@Test
	public void downloadDir() throws Exception {
		start();
		connect(host);
		f.DownDir("SUB", out.getRoot() + File.separator);
		assertEquals("first", new String(Files.readAllBytes(new File(out.getRoot(), "B001.MEA").toPath())));
		assertEquals("second file", new String(Files.readAllBytes(new File(out.getRoot(), "B002.MEA").toPath())));
		assertEquals("End", f.slist.getItem(f.slist.getItemCount() - 1));
	}

	@Test
	public void stopDownload() throws Exception {
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/D/", ex -> {
			String path = ex.getRequestURI().getPath();
			// B is sent as 100 chunks of 10 bytes, 50 ms apart, about 5 seconds in all; length 0
			// below means the body length is not announced.
			byte[] data = path.endsWith("/") ? "1,A,MEA,26/12/11,00:00:00,5\n2,B,MEA,26/12/11,00:00:00,1000\n".getBytes() : new byte[0];
			if (path.endsWith("A.MEA")) {
				f.stop_flag = true; // 1 つ目の終わりに STOP!
				data = "hello".getBytes();
			}
			ex.sendResponseHeaders(200, 0);
			OutputStream os = ex.getResponseBody();
			try {
				os.write(data);
				for (int i = 0; path.endsWith("B.MEA") && i < 100; i++) {
					os.write(new byte[10]);
					os.flush();
					Thread.sleep(50);
				}
				os.close();
			} catch (Exception e) {
			}
		});
		slow.start();
		// start() must run first because the handler writes to f; str_url is then pointed at this
		// server instead of the stub.
		start();
		f.str_url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/";
		// stop_flag is set while A is served, so the run must end with the manual stop message.
		f.DownDir("D", out.getRoot() + File.separator);
		assertEquals("Manual Stop !!", f.info.getText());
		slow.stop(0);
	}

	@Test
	public void historySavedAndChosen() throws Exception {
		start();
		connect(host);
		click(f.b_pop);
		assertEquals(Arrays.asList(host), Files.readAllLines(new File("menu.dat").toPath()));
		f.t_url.setText("");
		MenuItem item = f.popup.getItem(0);
		// The label is passed as the action command, and choosing the item copies that URL back
		// into the text field.
		item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
		assertEquals(host, f.t_url.getText());
	}

	@Test
	public void emptyUrl() {
		start();
		connect("");
		assertEquals("INPUT URL !!", f.info.getText());
	}

	@Test
	public void noCardOnDevice() {
		start();
		// No such folder exists in the stub's tree, so it answers 404 and no listing is read.
		connect(host + "/none"); // card/ の無い場所
		assertEquals(0, f.list.getItemCount());
		assertTrue(f.info.getText().startsWith("The firmware installed in Model 3196 must be upgraded"));
	}

	@Test
	public void badListingLine() throws Exception {
		start();
		File listing = out.newFile("list");
		Files.write(listing.toPath(), Arrays.asList("1,A001,MEA,26/12/11,02:37:37,5", "garbage"));
		// A file: URL lets DownList read a local listing; the good first line is still added
		// before "garbage" stops it and becomes the info text.
		assertFalse(f.DownList(listing.toURI().toString(), f.top, f.list));
		assertEquals("garbage", f.info.getText());
		assertArrayEquals(new String[] {"A001.MEA   5byte"}, f.list.getItems());
	}

	@Test
	public void fileSizeError() {
		start();
		connect(host);
		// The file holds 5 bytes, so expecting 6 makes ExecDown fail with a size error.
		assertFalse(f.ExecDown(f.str_url + "A001.MEA", out.getRoot() + "/A001.MEA", 6));
		assertEquals("File size Error!!", f.info.getText());
	}
}
