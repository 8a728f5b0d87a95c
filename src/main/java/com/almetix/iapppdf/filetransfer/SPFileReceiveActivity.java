/*
 * Runs the receiving side of a LAN file transfer. A background task opens the TCP server, answers
 * UDP searches until a sender connects and sends a header, turns that header into target files,
 * then receives them. Both servers report through one listener into ReceiveTask.report, whose
 * codes reach the UI thread: negative codes are state changes and non-negative ones are file
 * indexes. The task's result, a file count or -1, chooses the closing dialog.
 */
package com.almetix.iapppdf.filetransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almetix.iapppdf.network.TcpServer;
import com.almetix.iapppdf.network.UdpServer;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 接收端: UdpServer 回答发送端的搜索 (告诉它 SPConfiguration.currentTcpPort),
 * TcpServer 接收文件头和文件, 存到 sdcard/kgpdffiles/receive
 */
public class SPFileReceiveActivity extends Activity {
	/** 发送端搜索用的UDP端口 (与 UdpClient 的默认端口相同) */
	public static final int UDP_PORT = 8888;
	private static final int STATE_LISTENING = -10;
	private static final int STATE_FOUND = -11;
	private static final int STATE_HEADER = -12;
	/**
	 * This class never publishes -3 itself; it can only arrive through report, when a server
	 * passes it as the fileIndex.
	 */
	private static final int STATE_WAIT_TIMEOUT = -3;

	private TextView stateText;
	private ListView fileListView;
	private SPFileProgressAdapter adapter;
	private ArrayList<HashMap<String, String>> fileItems = new ArrayList<HashMap<String, String>>();
	private ArrayList<Integer> progressList = new ArrayList<Integer>();
	private ArrayList<Integer> statusList = new ArrayList<Integer>();
	private File receiveDir;
	private UdpServer udpServer;
	private TcpServer tcpServer;
	private ReceiveTask receiveTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the last path component of each sent name is used, so every received file lands
		// directly in this directory.
		receiveDir = new File(Environment.getExternalStorageDirectory(), "kgpdffiles/receive");
		LinearLayout rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		int padding = SPLayoutUtil.dip2px(this, 16);
		rootLayout.setPadding(padding, padding, padding, padding);
		stateText = new TextView(this);
		stateText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		stateText.setText("正在准备接收...");
		fileListView = new ListView(this);
		fileListView.setDividerHeight(10);
		rootLayout.addView(stateText);
		rootLayout.addView(fileListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(rootLayout);
		adapter = new SPFileProgressAdapter(getApplicationContext(), fileItems, progressList, statusList);
		fileListView.setAdapter(adapter);
		SPProgressListener listener = new SPProgressListener() {
			@Override
			public void updateProgress(int fileIndex, long finishedSize, long totalSize, int speed) {
				// Finished bytes become a whole percent, so 512 of 2048 gives 25; an empty file
				// reports 100 at once.
				int percent = totalSize > 0 ? (int) (finishedSize * 100 / totalSize) : 100;
				receiveTask.report(fileIndex, percent, speed);
			}
		};
		udpServer = new UdpServer(UDP_PORT, listener);
		tcpServer = new TcpServer(listener);
		receiveTask = new ReceiveTask();
		receiveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onDestroy() {
		// cancel(false) only sets the flag the search loop checks and does not interrupt the
		// thread; once cancelled, onPostExecute will not run.
		receiveTask.cancel(false);
		udpServer.close();
		tcpServer.close();
		super.onDestroy();
	}

	/**
	 * 接收线程: 回答搜索, 等发送端连上, 读文件头, 接收文件; 结果为收到的文件数, 失败为 -1
	 */
	class ReceiveTask extends AsyncTask<Void, Integer, Integer> {
		private ArrayList<HashMap<String, String>> headerItems = new ArrayList<HashMap<String, String>>();

		void report(int code, int percent, int speed) {
			// The percent is stored on the reporting thread before publishing, which requires code
			// below progressList's size; that holds once the header loop has added one entry per
			// file.
			if (code >= 0) {
				progressList.set(code, percent);
			}
			publishProgress(code, percent, speed);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Listening comes first so SPConfiguration.currentTcpPort is set before the UDP
				// server hands it out and before the state text shows it.
				tcpServer.listen();
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
			publishProgress(STATE_LISTENING, 0, 0);
			String header = null;
			// A search that is not followed by a header within 60 seconds sends the loop back to
			// waiting for the next search; only cancellation ends the loop without a header.
			while (header == null && !isCancelled()) {
				if (udpServer.waitClient() == null) {
					continue;
				}
				publishProgress(STATE_FOUND, 0, 0);
				header = tcpServer.acceptSender(60 * 1000);
			}
			if (header == null) {
				return -1;
			}
			ArrayList<File> targets = new ArrayList<File>();
			ArrayList<Long> sizes = new ArrayList<Long>();
			// Entries are split by backtick, and lastIndexOf keeps any '~' inside the name. For
			// "docs/a.pdf~2048`b.pdf~10" this gives a.pdf of 2048 bytes and b.pdf of 10; an entry
			// with no '~', an empty name or a bad size is skipped.
			for (String entry : header.split("`")) {
				int split = entry.lastIndexOf('~');
				if (split <= 0) {
					continue;
				}
				long size;
				try {
					size = Long.parseLong(entry.substring(split + 1).trim());
				} catch (NumberFormatException e) {
					continue;
				}
				File target = new File(receiveDir, new File(entry.substring(0, split)).getName());
				HashMap<String, String> item = new HashMap<String, String>();
				item.put(SPFileSendActivity.FILENAME_MK, target.getName());
				item.put(SPFileSendActivity.FILESIZE_MK, SPFileTransferUtil.getHumanReadableSize(size));
				item.put(SPFileSendActivity.PROGRESS_MK, "0");
				item.put(SPFileSendActivity.SPEED_MK, "等待中");
				// Rows collect in headerItems here and reach fileItems only on the UI thread, so
				// the adapter's item list never changes off that thread.
				headerItems.add(item);
				targets.add(target);
				sizes.add(size);
				progressList.add(0);
				statusList.add(0);
			}
			publishProgress(STATE_HEADER, 0, 0);
			return tcpServer.receiveFiles(targets, sizes);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int code = values[0];
			if (code == STATE_LISTENING) {
				stateText.setText("本机 " + SPFileTransferUtil.getLocalHostLanIP() + ", TCP端口 "
						+ SPConfiguration.currentTcpPort + ", 等待发送端搜索...");
			} else if (code == STATE_WAIT_TIMEOUT) {
				stateText.setText("本机 " + SPFileTransferUtil.getLocalHostLanIP() + ", TCP端口 "
						+ SPConfiguration.currentTcpPort + ", 仍在等待发送端...");
			} else if (code == STATE_FOUND) {
				stateText.setText("发送端已找到本机, 等待发送...");
			} else if (code == STATE_HEADER) {
				fileItems.addAll(headerItems);
				stateText.setText("正在接收 " + fileItems.size() + " 个文件...");
				adapter.notifyDataSetChanged();
			} else if (code >= 0 && code < fileItems.size()) {
				fileItems.get(code).put(SPFileSendActivity.SPEED_MK,
						SPFileTransferUtil.getHumanReadableSize(values[2] * 1024L) + "/S");
				if (values[1] >= 100) {
					statusList.set(code, 1);
				}
				setTitle("正在接收[" + (code + 1) + "/" + fileItems.size() + "]");
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			tcpServer.close();
			AlertDialog.Builder builder = new AlertDialog.Builder(SPFileReceiveActivity.this);
			if (result >= 0) {
				stateText.setText(result + "个文件已接收, 保存在 " + receiveDir.getPath());
				builder.setTitle("提示");
				builder.setMessage(result + "个文件已接收成功!");
			} else {
				stateText.setText("接收失败");
				builder.setTitle("发生错误");
				builder.setMessage("接收文件失败, 请重试!");
			}
			builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}
}
