// HIOKI 3196 の代役（スタブ）: 実機ではなく、Down96 を動かすための小さな HTTP サーバ。
// 起動: java stubs/Hioki3196.java PORT FOLDER  （127.0.0.1 で待ち受け、FOLDER に card/ と MEMORY/）
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

//---// 3196のHTTPサーバの代役のクラス
public class Hioki3196 {
	//---// メインプログラム
	public static void main(String args[]) throws IOException {
		File root = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", ex -> answer(ex, new File(root, ex.getRequestURI().getPath())));
		server.start();
	}

	//---// ディレクトリならリスト、ファイルなら中身、その他は404を返す
	static void answer(HttpExchange ex, File file) throws IOException {
		byte body[];
		if (file.isDirectory()) {
			File files[] = file.listFiles();
			Arrays.sort(files);
			SimpleDateFormat date = new SimpleDateFormat("yy/MM/dd,HH:mm:ss"); // 日付,時刻
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < files.length; i++) {
				String name = files[i].getName();
				String time = date.format(new Date(files[i].lastModified()));
				if (files[i].isDirectory()) {
					buf.append((i + 1) + "," + name + ",<DIR>," + time + "\r\n");
				} else {
					int dot = name.lastIndexOf('.');
					buf.append((i + 1) + "," + name.substring(0, dot) + "," + name.substring(dot + 1) + "," + time + "," + files[i].length() + "\r\n");
				}
			}
			body = buf.toString().getBytes();
		} else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
