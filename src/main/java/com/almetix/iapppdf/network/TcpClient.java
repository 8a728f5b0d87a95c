/*
 * Sending side of a transfer: connectReceiver opens the socket, writes the header and waits for
 * the receiver's reply, then sendFile streams each file's bytes in order over the same socket and
 * reads back how many files the receiver counted. The socket field carries state between these
 * calls, so connectReceiver must come first and close last. readMessage is also used by TcpServer,
 * so both ends frame their text messages the same way.
 */
package com.almetix.iapppdf.network;

import android.util.Log;

import com.almetix.iapppdf.filetransfer.SPFileTransferUtil;
import com.almetix.iapppdf.filetransfer.SPProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * 发送端: 连接接收端的TCP端口, 先发文件头 ("名称~大小`..." 加结束标记), 再依次发送文件内容
 */
public class TcpClient {
	private HostAddress host;
	private SPProgressListener listener;
	private Socket socket;
	private String tag = TcpClient.class.getName();

	public TcpClient(HostAddress host, SPProgressListener listener) {
		this.host = host;
		this.listener = listener;
	}

	/**
	 * 连接接收端并发送文件头, 返回接收端的应答 (去掉结束标记); 失败时返回空串
	 */
	public String connectReceiver(String header) {
		try {
			socket = new Socket();
			// Connecting times out after 5000 ms; any IOException, the timeout included, is logged
			// and turned into an empty reply.
			socket.connect(new InetSocketAddress(host.getAddress(), host.getPort()), 5000);
			OutputStream out = socket.getOutputStream();
			out.write(header.getBytes("utf-8"));
			out.flush();
			return readMessage(socket.getInputStream());
		} catch (IOException e) {
			Log.e(tag, "connect " + host + ": " + e);
			return "";
		}
	}

	/**
	 * 依次发送文件内容, 返回接收端确认收到的文件数, 失败时返回负数
	 */
	public int sendFile(ArrayList<File> files) {
		if (socket == null || !socket.isConnected()) {
			return -1;
		}
		byte[] buffer = new byte[64 * 1024];
		try {
			OutputStream out = socket.getOutputStream();
			for (int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				long total = file.length();
				long done = 0;
				long start = System.currentTimeMillis();
				InputStream in = new FileInputStream(file);
				try {
					int read;
					// Never reads past the length taken at the start, so exactly that many bytes
					// are sent; the rate passed on is in KB per second, e.g. 512000 bytes after
					// 250 ms gives 512000*1000/1024/250 = 2000, and millis is kept at least 1 to
					// avoid dividing by zero.
					while (done < total && (read = in.read(buffer, 0, (int) Math.min(buffer.length, total - done))) > 0) {
						out.write(buffer, 0, read);
						done += read;
						long millis = Math.max(1, System.currentTimeMillis() - start);
						listener.updateProgress(i, done, total, (int) (done * 1000 / 1024 / millis));
					}
				} finally {
					in.close();
				}
				// A file that ends before its recorded length gives -3, while the receiver is
				// still expecting the missing bytes.
				if (done < total) {
					return -3;
				}
				// An empty file sends nothing, so a single zero progress call still reports it.
				if (total == 0) {
					listener.updateProgress(i, 0, 0, 0);
				}
			}
			out.flush();
			String ack = readMessage(socket.getInputStream());
			// The reply is the receiver's count of complete files; a reply that is not a number
			// also yields -1.
			return Integer.parseInt(ack.trim());
		} catch (IOException e) {
			Log.e(tag, "send: " + e);
			return -1;
		} catch (NumberFormatException e) {
			Log.e(tag, "bad acknowledgement: " + e);
			return -1;
		}
	}

	public void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 读一条以结束标记结尾的消息 (对端关闭连接时返回已读到的部分) */
	static String readMessage(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] end = SPFileTransferUtil.MESSAGE_END.getBytes("utf-8");
		int b;
		// Reads one byte at a time so nothing after the marker is consumed, which leaves the
		// following file bytes on the stream.
		while (!endsWith(bytes, end) && (b = in.read()) != -1) {
			bytes.write(b);
		}
		return SPFileTransferUtil.getMessage(bytes.toByteArray());
	}

	private static boolean endsWith(ByteArrayOutputStream bytes, byte[] end) {
		if (bytes.size() < end.length) {
			return false;
		}
		byte[] data = bytes.toByteArray();
		for (int i = 0; i < end.length; i++) {
			if (data[data.length - end.length + i] != end[i]) {
				return false;
			}
		}
		return true;
	}
}
