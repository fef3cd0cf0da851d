/*
 * Parses one comma-separated line of a directory listing into a number, name, suffix, directory
 * flag and size. For example "3,DATA,TXT,--/--/--,--:--,1024" gives no 3, name DATA, suffix TXT
 * and size 1024. Any missing token or non-numeric number leaves no at 0, so isOk reports the entry
 * as unusable.
 */
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

//---// 3196のDir情報のクラス
class Dir96 {
	int no;
	int size;
	String name;
	String suf;
	boolean dir;

	public Dir96() {
		no = 0;
		size = 0;
		name = null;
		suf = null;
	}

	/**
	 * Expected field order is number, name, suffix or "<DIR>", date, time, then a size only for
	 * files.
	 */
	public Dir96(String buf) {
		String temp = null;
		StringTokenizer tokens = new StringTokenizer(buf, ",");
		try {
			temp = tokens.nextToken();
		} catch (NoSuchElementException e) {
			no = 0;
			size = 0;
			name = null;
			suf = null;
			return;
		}
		temp = temp.trim();
		try {
			no = Integer.valueOf(temp).intValue();
		} catch (NumberFormatException e) {
			no = 0;
			size = 0;
			name = null;
			suf = null;
			return;
		}
		try {
			name = tokens.nextToken(); //ファイル名
			name = name.trim();
			suf = tokens.nextToken(); //拡張子
			suf = suf.trim();
			if (suf.equals("<DIR>")) {
				dir = true;
			} else {
				dir = false;
			}
			tokens.nextToken(); // 日付
			// Passing ",\n\r" switches the delimiter set for this and every later token, so the
			// size token is cut only at commas or line ends.
			tokens.nextToken(",\n\r"); //時刻
			if (!dir) {
				temp = tokens.nextToken(",\n\r").trim(); // サイズ
				try {
					size = Integer.valueOf(temp).intValue();
				} catch (NumberFormatException e) {
					no = 0;
					size = 0;
					name = null;
					suf = null;
					return;
				}
			}
		} catch (NoSuchElementException e) {
			no = 0;
			size = 0;
			name = null;
			suf = null;
			return;
		}
	}

	public String getString() {
		if (!dir) {
			return name + "." + suf + "   " + size + "byte";
		}
		return name + "  <DIR>";
	}

	public String getName() {
		if (!dir) {
			return name + "." + suf;
		}
		return name;
	}

	public int getSize() {
		return size;
	}

	/**
	 * A parsed number of 0 also counts as failure, because 0 is the marker for a failed parse.
	 */
	public boolean isOk() {
		if (no == 0) {
			return false;
		}
		return true;
	}

	public boolean isDir() {
		return dir;
	}
}
