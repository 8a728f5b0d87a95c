/*
 * Lets the user pick several files, find a receiver on the local network and send the files to it
 * over TCP, with progress shown per file in a list. The choose button opens SPFileSelectorActivity
 * for a result, and onActivityResult refills three parallel lists (files, progress and status)
 * that share one index. The send button creates a UdpClient and runs SearchTask; a found
 * HostAddress is offered in a confirm dialog, and accepting it starts TransferTask, which sends
 * the files through TcpClient and publishes progress back to the visible rows. The transferring
 * flag is set and cleared by TransferTask on the UI thread, and while it is set no new send, no
 * reselection and no leaving the screen is allowed.
 */
package com.almetix.iapppdf.filetransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almetix.iapppdf.network.HostAddress;
import com.almetix.iapppdf.network.TcpClient;
import com.almetix.iapppdf.network.UdpClient;
import com.almetix.iapppdf.util.SPLayoutUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SPFileSendActivity extends Activity
{
	/**
	 * Keys of the per-file item maps that buildFileItems builds and hands to
	 * SPFileProgressAdapter.
	 */
	public static String FILENAME_MK = "fileName";// 文件名称
	public static String FILESIZE_MK = "fileSize";// 文件尺寸
	public static String PROGRESS_MK = "progress";// 进度
	public static String SPEED_MK = "speed";// 速度
    /**
     * Set in TransferTask.onPreExecute and cleared in showTransferResult, both on the UI thread;
     * the two button handlers and onBackPressed read it.
     */
    private boolean transferring = false;
    /**
     * Parallel lists: entry i of selectedFiles, progressList and statusList describe the same
     * file, and i is the fileIndex that TcpClient reports back, so the three are always cleared
     * and filled together.
     */
    private ArrayList<File> selectedFiles = new ArrayList<File>();
    private ArrayList<Integer> progressList = new ArrayList<Integer>();
    private ArrayList<Integer> statusList = new ArrayList<Integer>();
	private ListView fileListView;
    /**
     * Replaced with a new builder each time a transfer result is shown.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * Created in SearchTask.onPreExecute, updated by updateSearchProgress and dismissed in
     * showSearchResult.
     */
    private ProgressDialog progressDialog;
	/**
	 * Replaced on every send tap that passes the checks; SearchTask reads this field rather than
	 * holding its own copy, so it is assigned before the task is executed.
	 */
	private UdpClient udpClient;
	// 发送文件按钮响应
    private View.OnClickListener sendClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
        {
			// The checks run in order: an active transfer, then no broadcast address from
			// SPFileTransferUtil, then an empty selection. Each one shows a message dialog and
			// stops, and the search starts only when all three pass.
			final SPFileSendActivity self = SPFileSendActivity.this;
            if (transferring)
            {
            	self.showDialog(self, "\ufffd\ufffd\u02be", "\ufffd\ufffd\ufffd\ufffd\u01f0\ufffd\u0137\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06bd\ufffd\ufffd\ufffd\ufffd\ufffd");
            }
            else if (SPFileTransferUtil.getBroadcastAddr() == null)
            {
            	self.showDialog(self, "\ufffd\ufffd\u02be", "\ufffd\ufffd\u00fb\ufffd\u0434\ufffd\ufffd\u06be\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\u01f8\ufffd\ufffd\u02b1\ufffd\u07b7\ufffd\u02b9\ufffd\ufffd!");
            }
            else if (self.selectedFiles.size() == 0)
            {
            	self.showDialog(self, "\ufffd\ufffd\u02be", "\ufffd\ufffd\ufffd\ufffd\u0461\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u01f1\ufffd\ufffd\ufffd\ufffd!");
            }
            else
            {
            	final SearchTask searchTask = new SearchTask();
            	// The listener closes over this searchTask instance, so search state from the
            	// UdpClient reaches that task's progress dialog. The two ints arrive as values[0]
            	// and values[1] of updateSearchProgress, and only totalTime is shown.
            	self.udpClient = new UdpClient(new SPSearchStateListener() {
					@Override
					public void updateState(int totalTime, int convertTime) 
					{
						searchTask.updateSearchProgress(totalTime, convertTime);
					}
				});
            	// doInBackground runs udpClient.search() off the UI thread; udpClient was assigned
            	// just above, so it is set by then.
            	searchTask.execute();
            }
		}
	};
    // 选择文件按钮响应
    private View.OnClickListener chooseFileClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
        {
        	SPFileSendActivity self = SPFileSendActivity.this;
            if (transferring)
            {
            	self.showDialog(self, "\ufffd\ufffd\u02be", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06bd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\u027a\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd");
            }
            else
            {
	            // Asks the selector for files rather than folders, with single selection off, and
	            // names this class as the caller; the chosen paths come back in onActivityResult
	            // under requestCodeSingleFile.
	            Intent intent = new Intent(self.getBaseContext(), SPFileSelectorActivity.class);
	            intent.putExtra(SPFileSelectorActivity.keyClassName, SPFileSendActivity.class.getName());
	            intent.putExtra(SPFileSelectorActivity.keyIsSelectFile, true);
	            intent.putExtra(SPFileSelectorActivity.keyIsSingleSelector, false);
	            self.startActivityForResult(intent, SPFileSelectorActivity.requestCodeSingleFile);
            }
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// A return with no data or no extras leaves the current selection and list untouched.
		if(data == null || data.getExtras() == null)
			return;
		if(requestCode == SPFileSelectorActivity.requestCodeSingleFile)
		{
			ArrayList<String> filePaths = data.getStringArrayListExtra(SPFileSelectorActivity.keyFilePaths);
	        // The old selection is dropped even when filePaths is null, which leaves an empty
	        // list; each new file starts with progress 0 and status 0.
	        selectedFiles.clear();
            statusList.clear();
            progressList.clear();
            for (int i = 0; filePaths != null && i < filePaths.size(); i++)
			{
				selectedFiles.add(new File(filePaths.get(i)));
				statusList.add(0);
				progressList.add(0);
			}
            // A fresh adapter is built on every selection and is given the same progressList and
            // statusList objects that the transfer later updates.
            SPFileProgressAdapter adapter = new SPFileProgressAdapter(getApplicationContext(), buildFileItems(selectedFiles), progressList, statusList);
            fileListView.setAdapter(adapter);
		}
	}

    @Override
    public void onBackPressed()
    {
        // Back is swallowed during a transfer and only shows a message, so the activity is not
        // finished while TransferTask still refers to its views.
        if (transferring)
        {
        	showDialog(this, "\ufffd\ufffd\u02be", "\n\ufffd\ufffd\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\ufffd\ufffd\ufffd...\n");
        }
        else
        {
        	finish();
        }
    }
	/**
	 * 文件列表项视图持有者
	 */
	static class FileViewHolder
	{
		/**
		 * Row widgets stored as a view tag; updateTransferProgress finds them through getTag and
		 * skips any row whose tag is not of this type.
		 */
		public TextView nameText;
		public TextView sizeText;
		public TextView speedText;
		public TextView percentText;
		public ProgressBar progressBar;
	}
	/**
	 * 搜索服务线程
	 */
	class SearchTask extends AsyncTask<String, Integer, HostAddress>
	{
		/**
		 * Runs on the background thread and returns whatever udpClient.search() yields; a null
		 * result is shown as a dialog with a message only.
		 */
		protected HostAddress searchReceiver(String... strings)
		{
			return udpClient.search();
		}

		protected void showSearchResult(HostAddress address)
		{
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(SPFileSendActivity.this);
			builder.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			if (address != null)
			{
				String infoString = "\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\ufffd\nIP \ufffd\ufffd\u05b7:" + address.getAddress().toString().replace("/", "") + "\nTCP\ufffd\u02ff\ufffd:" + address.getPort();
				builder.setMessage(infoString);
				builder.setPositiveButton("\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						if (address == null)
						{
							Toast.makeText(getApplicationContext(), "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", Toast.LENGTH_LONG).show();
						}
						else
						{
				            // A new TransferTask is created on each confirm, since an AsyncTask
				            // instance can be executed only once.
				            new TransferTask().execute(address);
						}
					}
				});
				builder.setNegativeButton("\u0221\ufffd\ufffd", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
			}
			else
			{
				builder.setMessage("\u03b4\ufffd\u04b5\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
			}
			builder.create().show();
		}

        @Override
        protected void onPreExecute()
        {
        	// The dialog is not cancelable, so it stays up until showSearchResult dismisses it;
        	// search progress is set against a maximum of 5.
        	progressDialog = new ProgressDialog(SPFileSendActivity.this);
        	progressDialog.setTitle("\ufffd\ufffd\u02be");
        	progressDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd, \ufffd\ufffd\u0237\ufffd\u03fd\ufffd\ufffd\u0577\ufffd\ufffd\ufffd\ufffd\ufffd");
        	progressDialog.setCancelable(false);
        	progressDialog.setMax(5);
        	progressDialog.show();
        }

		@Override
		protected HostAddress doInBackground(String... params)
		{
			return searchReceiver(params);
		}

		@Override
		protected void onPostExecute(HostAddress result)
		{
			showSearchResult(result);
		}

		/**
		 * Called straight from the UdpClient listener as well as from onProgressUpdate; it uses
		 * only values[0], which in the listener path is totalTime.
		 */
		protected void updateSearchProgress(Integer... values)
		{
			progressDialog.setProgress(values[0]);
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			updateSearchProgress(values);
		}
	}
	/**
	 * 文件传送线程
	 */
	class TransferTask extends AsyncTask<HostAddress, Integer, Integer>
	{
		/**
		 * Returns -1 for a null destination and -2 when the receiver's reply is empty or nothing
		 * is selected; otherwise it returns what TcpClient.sendFile returns. showTransferResult
		 * treats any value of 0 or more as success.
		 */
		protected Integer transferFiles(HostAddress... params)
		{
			HostAddress des = params[0];
			if (des == null)
				return -1;
			TcpClient client = new TcpClient(des, new SPProgressListener() {
				@Override // 进度更新回调
				public void updateProgress(int fileIndex, long finishedSize, long totalSize, int speed)
				{
					// 通知UI显示进度变化
                    int toPublish;
					// The percent of the current file sent, truncated: 512 of 2048 bytes gives
					// 25.0, and 25 is published.
					Double pencent = finishedSize * 100.00 / totalSize;
					toPublish = pencent.intValue();
					// The order matters to the reader: updateTransferProgress takes values[0] as
					// the file index, values[1] as the percent and values[2] as the speed. The
					// same percent is then stored in progressList.
					publishProgress(fileIndex, toPublish, speed);
					// 更新显示数据
					progressList.set(fileIndex, toPublish);
				}
			});
			// 当前需要发送的文件信息
			String sentData = "";
			// Builds one name~length` entry per file. For example, a.pdf of 1200 bytes and b.txt
			// of 30 bytes give "a.pdf~1200`b.txt~30`", and the fixed terminator added on connect
			// follows it.
			for (int i = 0; selectedFiles != null && i < selectedFiles.size(); i++)
			{
				sentData = sentData + selectedFiles.get(i).getName() + "~" + selectedFiles.get(i).length() + "`";
			}
			// 连接接收端
			String response = client.connectReceiver(sentData + "    \neofeof    \neofeof");
			// Nothing is sent unless the receiver answered the header with a non-empty reply and
			// at least one file is selected.
			if (response.length() <= 0 || selectedFiles.size() <= 0)
			{
				return -2;
			}
			// 发送文件
			int result = client.sendFile(selectedFiles);
			// 关闭连接
			client.close();
			return result;
		}

		@Override
		protected void onPreExecute()
		{
			// Set on the UI thread before doInBackground starts, so the button handlers see it at
			// once.
			transferring = true;
		}

		/**
		 * Clears the transferring flag first, so the buttons and back work again. A result of 0 or
		 * more puts the count in front of the success message; a negative result shows the error
		 * title and message.
		 */
		protected void showTransferResult(Integer result)
		{
			transferring = false;
			dialogBuilder = new AlertDialog.Builder(SPFileSendActivity.this);
			if (result >= 0)
			{
				dialogBuilder.setTitle("\ufffd\ufffd\u02be");
				dialogBuilder.setMessage(result + "\ufffd\ufffd\ufffd\u013c\ufffd\ufffd\u047e\ufffd\ufffd\u0279\ufffd\ufffd\ufffd\ufffd\ufffd!");
			}
			else
			{
				dialogBuilder.setTitle("\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3");
				dialogBuilder.setMessage("\ufffd\ufffd\ufffd\u0577\ufffd\u00fb\ufffd\u0437\ufffd\ufffd\ufffd\ufffd\ufffd\u0427\u0237\ufffd\ufffd\ufffd\ufffd\u03e2!");
			}
            dialogBuilder.setNegativeButton("\u0237\ufffd\ufffd", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
            dialogBuilder.create().show();
		}

		/**
		 * values holds (fileIndex, percent, speed). The speed is multiplied by 1024 before
		 * formatting, so a speed of 300 formats 307200 followed by "/S".
		 */
		protected void updateTransferProgress(Integer... values)
		{
            int progress = values[1];
            int fileIndex = values[0];
            long currSpeed = values[2];
            String speedText;
            speedText = SPFileTransferUtil.getHumanReadableSize(currSpeed * 1024)+"/S";
			// A ListView holds children only for the visible rows, so a row is updated only when
			// its position lies in the visible range, and the child index is relative to it: with
			// positions 3 to 8 visible, fileIndex 5 is child 2.
			int headIndex = fileListView.getFirstVisiblePosition();
			int endIndex = fileListView.getLastVisiblePosition();
			if (fileIndex >= headIndex && fileIndex <= endIndex)
			{
                View holderView = fileListView.getChildAt(fileIndex - headIndex);
                if (holderView.getTag() instanceof FileViewHolder)
				{
                    FileViewHolder holder = (FileViewHolder)holderView.getTag();
					holder.progressBar.setProgress(progress);
					holder.percentText.setText(progress + "%");
					// At 100 percent the speed field shows a fixed text instead of a rate.
					if (progress == 100)
					{
						holder.speedText.setText("\ufffd\ufffd\ufffd\ufffd\ufffd");
					}
					else
					{
						holder.speedText.setText(speedText);
					}
				}
			}
			// The title is updated even when the row is off screen, and shows the position over
			// the total; for example, fileIndex 0 of 3 files gives [1/3].
			SPFileSendActivity.this.setTitle("\ufffd\ufffd\ufffd\u06b7\ufffd\ufffd\ufffd["+(fileIndex+1)+"/"+statusList.size()+"]");
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			updateTransferProgress(values);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			showTransferResult(result);
		}

		@Override
		protected Integer doInBackground(HostAddress... params)
		{
			return transferFiles(params);
		}
	};

	/**
	 * Makes one map per selected file holding its name, its readable size, progress "0" and a
	 * starting speed text.
	 */
	private ArrayList<HashMap<String, String>> buildFileItems(ArrayList<File> files)
	{
        ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		for(File file : selectedFiles)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put(FILENAME_MK, file.getName());// 名称
			item.put(FILESIZE_MK, SPFileTransferUtil.getHumanReadableSize(file.length()));// 尺寸
			item.put(PROGRESS_MK, "0");// 进度
			item.put(SPEED_MK, "\ufffd\u0234\ufffd\ufffd\ufffd");// 速度
			items.add(item);
		}
		return items;
	}
	  
    /**
     * 构造文件传送界面UI
     */
    private RelativeLayout buildContentView()
    {
		// 根视图
    	RelativeLayout rootLayout = new RelativeLayout(this);
		// The root fills the window; the list and the action bar are placed inside it relative to
		// each other.
		RelativeLayout.LayoutParams rootParam = new RelativeLayout.LayoutParams
			(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT
			);
		rootParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rootLayout.setLayoutParams(rootParam);
		// 底部操作栏
		LinearLayout actionLayout = new LinearLayout(this);
		RelativeLayout.LayoutParams actionLayoutParam = new RelativeLayout.LayoutParams
			(
			RelativeLayout.LayoutParams.MATCH_PARENT, 
			RelativeLayout.LayoutParams.WRAP_CONTENT
			);
		actionLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		actionLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		actionLayout.setLayoutParams(actionLayoutParam);
		actionLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The generated id lets fileListParam anchor the list above the bar.
		int actionLayoutId = SPLayoutUtil.generateViewId();
		actionLayout.setId(actionLayoutId);
			Button chooseFileButton = new Button(this);
			LinearLayout.LayoutParams chooseFileParam = new LinearLayout.LayoutParams
				(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			chooseFileParam.gravity = Gravity.CENTER_HORIZONTAL;
			// Both buttons carry weight 1, so they split the bar's width equally around a 1dp
			// white divider.
			chooseFileParam.weight = 1;
			chooseFileButton.setBackgroundDrawable(SPLayoutUtil.getRedRectBtnBackground(this, false));
			chooseFileButton.setGravity(Gravity.CENTER);
			chooseFileButton.setText("\u0461\ufffd\ufffd\ufffd\u013c\ufffd");
			chooseFileButton.setTextColor(Color.WHITE);
			chooseFileButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			chooseFileButton.setLayoutParams(chooseFileParam);
			chooseFileButton.setOnClickListener(chooseFileClickListener);
			View divider = new View(this);
			divider.setLayoutParams(new LinearLayout.LayoutParams
					(
						SPLayoutUtil.dip2px(this, 1), 
						LinearLayout.LayoutParams.MATCH_PARENT
					));
			divider.setBackgroundColor(Color.WHITE);
			Button sendButton = new Button(this);
			LinearLayout.LayoutParams sendButtonParam = new LinearLayout.LayoutParams
				(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT
				);
			sendButtonParam.gravity = Gravity.CENTER_HORIZONTAL;
			sendButtonParam.weight = 1;
			sendButton.setBackgroundDrawable(SPLayoutUtil.getRedRectBtnBackground(this, false));
			sendButton.setGravity(Gravity.CENTER);
			sendButton.setText("\ufffd\ufffd\u02bc\ufffd\ufffd\ufffd\ufffd");
			sendButton.setTextColor(Color.WHITE);
			sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
			sendButton.setLayoutParams(sendButtonParam);
			sendButton.setOnClickListener(sendClickListener);
		actionLayout.addView(chooseFileButton);
		actionLayout.addView(divider);
		actionLayout.addView(sendButton);
		// 文件信息列表视图
		fileListView = new ListView(this);
		RelativeLayout.LayoutParams fileListParam = new RelativeLayout.LayoutParams
			(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT
			);
		// The list runs from the top of the root down to the top edge of the bar.
		fileListParam.addRule(RelativeLayout.ABOVE, actionLayoutId);
		fileListParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		fileListView.setLayoutParams(fileListParam);
		fileListView.setDividerHeight(10);
    	rootLayout.addView(fileListView);
    	rootLayout.addView(actionLayout);
    	return rootLayout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The view tree is built in code, which also assigns fileListView; onActivityResult and
        // the transfer progress updates depend on it being set.
        setContentView(this.buildContentView());
    }

	// 当前屏幕显示提示信息
	public void showDialog(Context context,String title,String message)
	{
        // Shows a dialog with a title, a message and one button that only dismisses it; every
        // warning in this activity goes through here.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("\u05aa\ufffd\ufffd\ufffd\ufffd", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

}
