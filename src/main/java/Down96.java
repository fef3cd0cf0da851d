/*
 * Downloads files from an HTTP listing service through an AWT window. actionConn fetches a
 * comma-separated listing into the shared top vector and the visible list, one Dir96 per row, and
 * the two stay index-aligned. Button handlers only set select_flag. A worker thread started in
 * main polls that flag and calls Down off the event thread, which downloads one file or every file
 * in a subdirectory, or totals their sizes. stop_flag lets closeConn halt a transfer. Visited URLs
 * live in a popup menu that is saved to menu.dat.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

//---// HIOKI3196のファイルをダウンロードするためのクラス
public class Down96 extends Frame implements WindowListener, ActionListener, Runnable {
	//---// ポップメニュー
	class AL implements ActionListener {
		/**
		 * Copies the chosen popup label into the URL field, then moves focus away from that field.
		 */
		public void actionPerformed(ActionEvent ae) {
			String name = ae.getActionCommand();
			if (name != null) {
				t_url.setText(name);
			}
			t_url.transferFocus();
		}
	}

	/**
	 * Byte count requested per read in ExecDown.
	 */
	final int DSIZE = 2048;
	Panel p_url = new Panel();
	Panel p_sw = new Panel();
	Panel p_list = new Panel();
	Panel p_bt = new Panel();
	Panel p_etc = new Panel();
	MenuBar menubar = new MenuBar();
	Menu file_menu = new Menu("Menu", true);
	MenuItem mnQuit;
	Label l_url = new Label("URL:");
    TextField t_url = new TextField(28);
	List list = new List(5, false);
	List slist = new List(5, false);
	Button b_conn = new Button("Connect");
	/**
	 * Holds one Dir96 per row of list, in the same order. Down looks up the selected row's entry
	 * here by its index.
	 */
	Vector top = new Vector();
	Button b_down = new Button("Download");
	Button b_chk = new Button("Dir Check");
	Button b_stp = new Button("STOP!");
	Button b_pop = new Button("v");
	CheckboxGroup cbg_sel = new CheckboxGroup();
	Checkbox chb_card = new Checkbox("CARD", true, cbg_sel);
	Checkbox chb_mem = new Checkbox("MEMORY", false, cbg_sel);
	Label info = new Label("                              ");
	Label fno = new Label("           ", Label.CENTER);
	Label eno = new Label("           ", Label.CENTER);
	Label cnt = new Label("           ", Label.CENTER);
	Label fast = new Label("           ", Label.CENTER);
	PopupMenu popup;
	String str_url;
	/**
	 * The event thread writes this field and the run thread polls it. It is the only hand-off
	 * between them.
	 */
	int select_flag; // -1:待機, 0:Down, 1:DirCheck
	/**
	 * Set by closeConn. ExecDown reads it on each half-second tick and DownDir reads it after a
	 * failed file. run clears it before waiting for the next job.
	 */
	boolean stop_flag = false;

	//---// コンストラクタ
	public Down96(String title) {
		super(title);
		setBackground(new Color(128, 176, 160));
		this.setLayout(new BorderLayout());
		this.add("North", p_url);
		this.add("Center", p_list);
		this.add("East", p_bt);
		this.add("South", p_etc);
		p_url.setLayout(new FlowLayout());
		p_list.setLayout(new BorderLayout(5, 5));
		p_bt.setLayout(new GridLayout(8, 1, 16, 16));
		p_sw.setLayout(new GridLayout(2, 1, 2, 2));
		p_etc.setLayout(new FlowLayout());
		// menu
		setMenuBar(menubar);
		menubar.add(file_menu);
		file_menu.add(mnQuit = new MenuItem("Quit"));
		// url
		p_url.add(l_url);
		p_url.add(t_url);
		t_url.setText("http://");
		p_url.add(b_pop);
		p_url.add(b_conn);
		// list&info
		p_list.add("Center", list);
		p_list.add("North", info);
		info.setBackground(Color.white);
		p_list.add("South", slist);
		// p_bt&select
		p_bt.add(p_sw);
		p_sw.add(chb_card);
		p_sw.add(chb_mem);
		// fil
		p_bt.add(fno);
		fno.setBackground(Color.white);
		p_bt.add(eno);
		eno.setBackground(Color.white);
		p_bt.add(b_chk);
		p_bt.add(b_down);
		p_bt.add(b_stp);
		b_stp.setEnabled(false);
		p_bt.add(cnt);
		p_bt.add(fast);
		popup = new PopupMenu("List");
		t_url.add(popup);
		mnQuit.addActionListener(this);
		b_conn.addActionListener(this);
		t_url.addActionListener(this);
		b_down.addActionListener(this);
 		b_pop.addActionListener(this);
		b_chk.addActionListener(this);
		b_stp.addActionListener(this);
		addWindowListener(this);
	}

	//---// メインプログラム
	public static void main(String args[]) {
		Down96 f = new Down96("Down96 Ver 1.00 for HIOKI 3196");
		f.setSize(400, 400);
		f.show();
		(new Thread(f)).start();
		// Runs after the window is shown, so read errors can appear in the info label.
		f.loadMenu();
	}
	
	//---// ファイルダウンロード
	public boolean ExecDown(String src_file, String dest_file, int exp_size) {
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		byte readdata[] = new byte[DSIZE];
		Date d_start  = new Date();
		Date d_now;
		info.setText(src_file + " -> " + dest_file);
		boolean result = true; // 読み込み結果
		long start_time = d_start.getTime();
		long now_time;
		// Progress labels refresh only when this tick count changes, at most about twice a second.
		long old_time = 0; // 開始からの経過時間（500ms単位）
		long run_time;

		try { 
			URL url = new URL(src_file);
			try {
				bis = new BufferedInputStream(url.openStream(), 1024 * 4);
				FileOutputStream f_out = new FileOutputStream(dest_file);
				bos = new  BufferedOutputStream(f_out, 1024 * 4);
				int number;
				int file_size = 0;
				while (true) {
					// A negative read means end of stream. The byte total must equal the size from
					// the listing, or the download is marked failed.
					if ((number = bis.read(readdata, 0, DSIZE)) < 0) {
						if (file_size != exp_size) {
							result = false;
							info.setText("File size Error!!");
						}
						break;
					} else if (number == 0) {
						continue;
					}
					bos.write(readdata, 0, number);
					file_size += number;
					d_now = new Date();
					now_time = d_now.getTime();
					run_time = (now_time - start_time) / 500;
					if (run_time != old_time) {
						// Bytes per millisecond roughly equal kB per second. For example, 300000
						// bytes after 1500 ms shows "200 kB/s", and cnt shows 300000/1024+1 = 293
						// kB.
						fast.setText((file_size / (now_time - start_time)) + " " + "kB/s");
						cnt.setText((file_size / 1024 + 1) + " kB");
						old_time = run_time;
						// stop_flag is checked only on a tick, so a stop request takes effect at
						// the next tick after more data arrives.
						if(stop_flag) {
							result = false;
							info.setText("Manual Stop !!");
							break;
						}
					}
				}
				bis.close();
				bis = null;
				bos.close();
				bos = null;
			} catch (FileNotFoundException e) {
				info.setText(src_file + " : File not fount!");
				result = false;
			} catch (IOException e) {
				info.setText(src_file + " : I/O Error");
				result = false;
			}
		} catch (MalformedURLException e) {
			info.setText(src_file + " : Bad URL!");
			result = false;
		}
		// Closes any stream left open when an exception skipped the normal close above.
		try {
			if (bis != null) {
				bis.close();
				bis = null;
			}
			if (bos != null) {
				bos.close();
				bos = null;
			}
		} catch (FileNotFoundException e) {
			result = false;
		} catch (IOException e) {
			result = false;
		}
		if (result) {
			info.setText(src_file + " : Good !!");
		}
		d_now = new Date();
		now_time = d_now.getTime();
		// The final rate uses the expected size. The elapsed-time check avoids dividing by zero
		// when the transfer took under 1 ms.
		if ((now_time - start_time > 0) && result) {
			fast.setText((exp_size / (now_time - start_time)) + " " + "kB/s");
		}
		return result;
	}

	//---// 合計サイズの表示文字列
	String getChkString(int total_size, int no) {
		String tag = "Total size = ";
		// For example, 5000 bytes in 3 files gives "Total size = 4 kByte :  3 files".
		if (total_size < 1024) {
			tag = tag + total_size + " " + "Byte";
		} else if(total_size < (1024 * 1024)) {
			tag = tag + (total_size / 1024) + " " + "kByte";
		} else {
			tag = tag + (total_size / 1024) + " " + "kByte";
		}
		return (tag + " :  " + no + " files");
	}

	//---// サーバからディレクトリリストをダウンロード
	boolean DownList(String sr_url, Vector top, List list) {
		BufferedReader br = null;
		String line = null;
		int offset = 0;
		// Both containers are emptied first, so a failed fetch leaves them empty or only partly
		// filled.
		top.removeAllElements();
		list.removeAll();
		boolean result = true;
		boolean status = true;
		info.setText("Connecting....");
		try {
			URL url = new URL(sr_url);
			try {
				br = new BufferedReader(new InputStreamReader(url.openStream()));
				while (true) {
				   if ((line = br.readLine()) == null) {
					   break;
				   }
				   // offset counts the entries kept so far, which is exactly the index of the
				   // entry just appended. Removing at offset drops an unusable line, so top keeps
				   // only entries that have a list row.
				   Dir96 dir = new Dir96(line);
				   top.addElement(dir);
				   if (dir.isOk()) {
					   list.add(dir.getString());
					   offset++;
				   } else {
					top.removeElementAt(offset);
					if (line != null) {
						// The raw unusable line is shown so the reply is visible. The whole
						// listing then reports failure, but valid rows stay.
						info.setText(line);
						status = false;
						result = false;						
					}
				   }
				   dir = null;
			   	}
			   	if (status) {
					info.setText("OK");
				}
		   		br.close();
				// The URL is remembered only after the listing was read to the end, even if some
				// lines were rejected.
				addMenu(t_url.getText());
		   		return result;
			} catch (FileNotFoundException e) {
                                info.setText("The firmware installed in Model 3196 must be upgraded to be compatible with Down96.");
                                result = false;
			} catch (IOException e) {
				info.setText("Error:" + e.getMessage());
				result = false;
			}
		} catch (MalformedURLException e) {
			info.setText("Bad URL!!");
		}
		return result;
	}

	//---// ﾃﾞｨﾚｸﾄﾘのｻｲｽﾞ計算
	int CalcTotalSize(Vector top) {
		// Only valid file entries add their sizes, and directories contribute nothing. The sum is
		// an int.
		int siz = top.size();
		int total_size = 0;
		for (int i = 0; i < siz; i++) {
			Dir96 dir;
			dir = (Dir96)top.elementAt(i);
			if (dir.isOk() && (dir.isDir() == false)) {
				total_size = total_size + dir.getSize();
			}
			dir = null;
		}
		return total_size;
	}
	
	//---// ファイルのダウンロード（選択されたファイルまたはディレクトリ）
	void Down(int me_flag) {
		String out_dir = null;
		// Nothing happens on an empty list, so top is never indexed when it has no rows.
		if (list.getItemCount() > 0) { // リストに項目が存在する
			if (me_flag == 0) { // ダウンロード
				// The dialog is used only to choose a folder. The typed file name is ignored, and
				// cancelling returns null and aborts.
				FileDialog fd = new FileDialog(this, "Dir Select", FileDialog.SAVE);
				fd.setFile("default.dat");
				fd.show();
				out_dir = fd.getDirectory();
				if(out_dir == null) {
					return;
				}
			}	
			//---// selectedItems and select Buffers
	    		int no = list.getSelectedIndex();
			if (no < 0) { // ファイルが選択されていない
				return;
			}
			Dir96 dir;
			dir = (Dir96)top.elementAt(no);
			String temp = dir.getName();
			slist.removeAll();
			eno.setBackground(Color.white);
			fno.setBackground(Color.yellow);
			fno.setText(" ");
			eno.setText(" ");
			if (dir.isDir()) { // ディレクトリ
				if(me_flag == 0) { // ダウンロード
					DownDir(temp, out_dir);
				} else { // ＴＯＴＡＬサイズ
					ChkDir(temp);
				}
				dir = null;
				fno.setBackground(Color.white);
				return;
			}
			int exp_size = dir.getSize();
			dir = null;
			if (me_flag == 0) { // ダウンロード
				fno.setText("0 / 1");
				// isInsideDir runs first and short-circuits, so a name that resolves outside the
				// chosen folder is never downloaded.
				if (!isInsideDir(out_dir, temp) || !ExecDown(str_url + temp, out_dir + temp, exp_size)) {
					eno.setText("Error");
				} else {
					fno.setText("1 / 1");
				}
			} else { //ＴＯＴＡＬサイズ
				info.setText("Total size = " + exp_size + " Byte");
			}
			fno.setBackground(Color.white);
		}
	}
	
	//---// 保存先がディレクトリ内かを確認
	private boolean isInsideDir(String out_dir, String name) {
		try {
			// Canonical paths resolve ".." and links. A name like "../x" gives a target outside
			// base and yields false.
			String base = new File(out_dir).getCanonicalPath();
			String target = new File(out_dir + name).getCanonicalPath();
			// The trailing separator stops a sibling such as "/a/bc" from matching base "/a/b".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	//---// ディレクトリ内のファイルを転送
	public void DownDir(String download_dir, String out_dir) { // ディレクトリ内のファイルを転送
		int i;
		// A local vector keeps the subdirectory listing separate from the top-level top, while
		// slist shows it.
		Vector top = new Vector();
		String dir_url = null;
		int siz = 0;
		dir_url = str_url + download_dir + "/";
		if (DownList(dir_url, top, slist)) {
			siz = slist.getItemCount();
			int error_count = 0;
			for (i = 0; i < siz; i++) { 
				String temp;
				Dir96 dir;
				dir = (Dir96)top.elementAt(i);
				temp = dir.getName();
				int exp_size = dir.getSize();
				fno.setText(i + " / " + siz);
				if (dir.isDir() == false) {
					slist.select(i);
					slist.makeVisible(i);
					// The remote path includes the subdirectory, but each file is saved directly
					// in out_dir.
					if (!isInsideDir(out_dir, temp) || !ExecDown(str_url + download_dir + "/" + temp, out_dir + temp, exp_size)) {
						error_count++;
						slist.replaceItem(slist.getItem(i) + "Error!", i);
						eno.setBackground(Color.red);
						eno.setText("Err:" + error_count);
						// ExecDown returns false when stopped, so a stop request always arrives
						// here as a failure and ends the loop.
						if (stop_flag) {
							break;
						}
					}
				}
				dir = null;
				temp = null;
			} 
			// i equals siz after a full pass, or the failing index after a stop.
			fno.setText(i + " / " + siz);
			// After a full pass, "End" sits at index siz, so selecting i highlights it.
			slist.add("End");
			slist.select(i);
			slist.makeVisible(i);
		}
		return;
	}

	//---// ディレクトリをチェックする
	public void ChkDir(String check_dir) {
		Vector top = new Vector();
		String dir_url = null;
		int no = 0;
		int total_size = 0;
		dir_url = str_url + check_dir + "/";
		if (DownList(dir_url, top, slist)) {
			total_size = CalcTotalSize(top);
			// The count includes directory entries, while the size counts files only.
			no = top.size();
			info.setText(getChkString(total_size, no));
		}
	}

	//---// 実行中の転送を停止する
	void closeConn() {
		// Returns at once when no job is running.
		if (select_flag >= 0) {
			stop_flag = true;
			int j = 0;
			// Polls every 100 ms up to 100 times, about 10 seconds, for run to set select_flag
			// back to -1. It returns either way.
			while (j < 100) {
				if(select_flag >= 0) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {}
				} else {
					return;
				}
				j++;
			}
		}
	}
	
	//---// windowClosed event
	public void windowClosed(WindowEvent e) {
	}

	//---// windowDeiconified event
	public void windowDeiconified(WindowEvent e) {
	}

	//---// windowIconified event
	public void windowIconified(WindowEvent e) {
	}

	//---// windowActivated event
	public void windowActivated(WindowEvent e) {
	}

	//---// windowDeactivated event
	public void windowDeactivated(WindowEvent e) {
	}

	//---// windowOpened event
	public void windowOpened(WindowEvent e) {
	}

	//---// CloseWindow event
	public void windowClosing(WindowEvent e) {
		// Stops any transfer before saving the URL history and exiting.
		closeConn();
		saveMenu();
		System.exit(0);
	}

	//---// ポップアップメニューへの追加
	private void addMenu(String item) {
		String temp;
		// Labels already present are skipped, so the popup and menu.dat hold each URL once.
		int count = popup.getItemCount();
		for (int i = 0; i < count; i++) {
			temp = popup.getItem(i).getLabel();
			if (item.equals(temp)) {
				return;
			}
		}
		MenuItem apop = null;
		popup.add(apop = new MenuItem(item));
		apop.addActionListener(new AL());
	}


	//---// ロードメニュー
	private void loadMenu() {
		BufferedReader mbr = null;
		// Read from the working directory, one URL per line, each added through addMenu.
		File file = new File("menu.dat");
		try {
			if(file.exists() && file.canRead()) {
				try {
					mbr = new BufferedReader(new FileReader(file));
					String mline = null;
					while ((mline = mbr.readLine()) != null) {
					mline.trim();
					addMenu(mline);
					}
					mbr.close();
					file = null;
					mbr = null;
					mline = null;
				} catch (FileNotFoundException e) {
					info.setText(e.getMessage());
				} catch (IOException e) {
					info.setText(e.getMessage());
				}
			}
		} catch(SecurityException e) {
			file = null;
			mbr = null;
		}
	}

	//---// セーブメニュー
	private void saveMenu() {
		BufferedWriter mwr = null;
		try {
			// Overwrites menu.dat with the current popup labels, one per line, in menu order.
			mwr = new BufferedWriter(new FileWriter("menu.dat"));
			int max = popup.getItemCount();
			for (int i = 0; i < max; i++) {
				mwr.write(popup.getItem(i).getLabel());
				mwr.newLine();
			}
			mwr.flush();
			mwr.close();
			mwr = null;
		} catch (FileNotFoundException e) {
			info.setText(e.getMessage());
		} catch (IOException e) {
			info.setText(e.getMessage());
		} catch(SecurityException e) {
			mwr = null;
		}
	}

	//---// コネクションの動作
	private void actionConn() {
		str_url = t_url.getText();
		if (!str_url.startsWith("http://")) {
			str_url = "http://" + str_url;
		}
		// An empty field is caught only after the prefix is added.
		if (str_url.equals("http://")) {
			info.setText("INPUT URL !!");
			return;
		}
		if (!str_url.endsWith("/")) {
			str_url = str_url + "/";
		}
		str_url = str_url.toLowerCase();
		if (chb_card.getState()) {
			if (!str_url.endsWith("card/")) {
				str_url = str_url + "card/";
			}
			list.setEnabled(true);
			if (DownList(str_url, top, list) == false) {
				// Clearing str_url after a failed fetch means later downloads build URLs from
				// "null".
				str_url = null;
				slist.removeAll();
				return;
			}
		} else {
			if(!str_url.endsWith("/")) {
				str_url = str_url + "/";
			}
			top.removeAllElements();
			list.removeAll();
			Dir96 dir;
			// MEMORY mode skips the top-level listing and adds one fixed directory entry. It is
			// selected and the list is locked, so only that entry can be used.
			top.addElement(dir = new Dir96("1,MEMORY,<DIR>,--/--/--,--:--"));
			list.add(dir.getString());
			dir = null;
			list.select(0);
			list.setEnabled(false);
			// Runs the size check straight away on the event thread, not through the worker.
			Down(1); // Total Size
		}
		return;
	}
			
	//---// action event
	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		if ( obj == mnQuit) {
			closeConn();
			System.exit(0);
		}
		if (obj == b_conn) { // Connectボタン
			// Connect and Enter in the URL field are ignored while a job is running, so top and
			// list are not replaced mid-transfer.
			if(select_flag < 0) {
				actionConn();
			}
		}
		if (obj == b_pop) { // Popupボタン
			if (select_flag < 0) {
				if (popup.getItemCount() > 0) {
					popup.show(t_url, 0, 20);
				}
				// The history is saved on every press of the popup button, even when the menu is
				// empty.
				saveMenu();
			}
		}
		if (obj == t_url) {
			if (select_flag < 0) {
				actionConn();
			}
		}
		if (obj == b_down) { // Downボタン
			if (select_flag < 0) {
				// Only the flag is set here. The polling thread does the download, so the window
				// stays responsive.
				select_flag = 0;
			}
		}
		if (obj == b_chk) { // Selected Dir Totalボタン
			if (select_flag < 0) {
				select_flag = 1;
			}
		}
		if (obj == b_stp) { // Stopボタン
			if (select_flag >= 0) {
				closeConn();
			}
		}
	}

	//---// ダウンロード／チェックの実行スレッド
	public void run() {
		// Each pass clears both flags, sleeps in 100 ms steps until a job is set, and disables the
		// other buttons while Down runs. It enables them again afterward.
		while (true) {
			stop_flag = false;
			select_flag = -1;
			while (select_flag < 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			b_conn.setEnabled(false);
			b_down.setEnabled(false);
			b_chk.setEnabled(false);
			b_stp.setEnabled(true);
			Down(select_flag);
			b_conn.setEnabled(true);
			b_down.setEnabled(true);
			b_chk.setEnabled(true);
			b_stp.setEnabled(false);
		}
	}
}
