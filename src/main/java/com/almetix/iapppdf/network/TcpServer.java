/*
 * Receiving side of a transfer: listen binds a free port, acceptSender waits for one sender and
 * reads its header, and receiveFiles answers that header and writes the incoming bytes to the
 * given files, using sizes the caller took from the header. The calls must run in this order,
 * because each one uses the socket set by the one before it. close may be called from another
 * thread to end a pending accept.
 */
package com.almetix.iapppdf.network;

import android.util.Log;

import com.almetix.iapppdf.filetransfer.SPConfiguration;
import com.almetix.iapppdf.filetransfer.SPFileTransferUtil;
import com.almetix.iapppdf.filetransfer.SPProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;

/**
 * 接收端: 在任意空闲TCP端口上监听 (端口记入 SPConfiguration.currentTcpPort),
 * 接受发送端的连接, 读文件头并应答, 再按文件头里的大小依次接收文件
 */
public class TcpServer {
	private SPProgressListener listener;
	private ServerSocket serverSocket;
	private Socket socket;
	private String tag = TcpServer.class.getName();

	public TcpServer(SPProgressListener listener) {
		this.listener = listener;
	}

	/** 开始监听, 返回端口 */
	public int listen() throws IOException {
		// Port 0 lets the system pick a free port, which is then published in
		// SPConfiguration.currentTcpPort.
		serverSocket = new ServerSocket(0);
		SPConfiguration.currentTcpPort = serverSocket.getLocalPort();
		return SPConfiguration.currentTcpPort;
	}

	/**
	 * 等待发送端连接 (最多 timeoutMillis 毫秒) 并读出文件头 (去掉结束标记); 超时或出错返回 null
	 */
	public String acceptSender(int timeoutMillis) {
		try {
			serverSocket.setSoTimeout(timeoutMillis);
			socket = serverSocket.accept();
			return TcpClient.readMessage(socket.getInputStream());
		} catch (SocketTimeoutException e) {
			return null;
		} catch (IOException e) {
			Log.e(tag, "accept: " + e);
			return null;
		}
	}

	/**
	 * 应答文件头后依次接收文件, 写到 targets, 大小取自文件头; 返回收到的文件数, 出错返回 -1
	 */
	public int receiveFiles(List<File> targets, List<Long> sizes) {
		byte[] buffer = new byte[64 * 1024];
		try {
			OutputStream out = socket.getOutputStream();
			// This reply is what TcpClient.connectReceiver returns: the number of files about to
			// be received.
			out.write((targets.size() + SPFileTransferUtil.MESSAGE_END).getBytes("utf-8"));
			out.flush();
			InputStream in = socket.getInputStream();
			int count = 0;
			for (int i = 0; i < targets.size(); i++) {
				long total = sizes.get(i);
				long done = 0;
				long start = System.currentTimeMillis();
				// targets and sizes must line up index by index; missing parent folders are
				// created before the file is opened.
				targets.get(i).getParentFile().mkdirs();
				FileOutputStream file = new FileOutputStream(targets.get(i));
				try {
					int read;
					while (done < total && (read = in.read(buffer, 0, (int) Math.min(buffer.length, total - done))) > 0) {
						file.write(buffer, 0, read);
						done += read;
						long millis = Math.max(1, System.currentTimeMillis() - start);
						listener.updateProgress(i, done, total, (int) (done * 1000 / 1024 / millis));
					}
				} finally {
					file.close();
				}
				// If the sender closes early, the partial file stays on disk, later files are
				// skipped, and count holds only the complete ones.
				if (done < total) {
					break;
				}
				if (total == 0) {
					listener.updateProgress(i, 0, 0, 0);
				}
				count++;
			}
			// Sent last, so that the client's sendFile can read it and return it.
			out.write((count + SPFileTransferUtil.MESSAGE_END).getBytes("utf-8"));
			out.flush();
			return count;
		} catch (IOException e) {
			Log.e(tag, "receive: " + e);
			return -1;
		}
	}

	/** 关闭连接和监听端口 (也用于从别的线程打断等待) */
	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
