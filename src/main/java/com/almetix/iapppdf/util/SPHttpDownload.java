/*
 * Fetches data over HTTP and stores it under the external storage root. downloadFile skips the
 * request when the target already exists; otherwise it opens the URL stream and passes it to
 * write2SDFromInput, which creates the directory and file and copies the bytes. getJsonContent
 * instead reads a GET response body into a string through changeInputString. Every path is built
 * as storage root, separator, path, separator, name, and failures come back as return values,
 * except from createFileInSDCard, which throws.
 */
package com.almetix.iapppdf.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SPHttpDownload {

	/**
	 * 打开网络流
	 */
	private static InputStream openUrlStream(String url) throws IOException {
		URL mURL = new URL(url);
		// HttpURLConnection's getInputStream throws IOException when the server answers with an
		// error status, and downloadFile's catch turns that into -1.
		HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();
		return conn.getInputStream();
	}

	/**
	 * 将InputStream 转String
	 */
	public static String changeInputString(InputStream is) {
		// Reads to the end of the stream in 1024-byte chunks and decodes with the platform default
		// charset. On a read error it returns "" and discards what was read. The stream is not
		// closed here.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		String context = "";
		try {
			while ((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
			byte[] data = os.toByteArray();
			context = new String(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return context;
	}

	/**
	 * 在SD卡上创建文件
	 * 
	 * @throws IOException
	 */
	public static File createFileInSDCard(String path, String name) throws IOException {
		// createNewFile returns false without error when the file already exists, and throws
		// IOException when the parent is missing, so createSDDir must run first.
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + path + File.separator + name);
		file.createNewFile();
		return file;
	}

	/**
	 * 在SD卡上创建文件夹
	 */
	public static void createSDDir(String dir) {
		File dirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + dir + File.separator);
		// mkdir creates only the last level, so a path such as a/b works only when a already
		// exists. Failure is silent and shows up later when the file is created.
		dirFile.mkdir();
	}

	/**
	 * 下载文件到SD卡中
	 */
	public static int downloadFile(String urlPath, String path, String name) {
		// Returns 1 when the file already exists and no request is made, 0 after a successful
		// write, and -1 on any failure.
		if (isFileExist(path, name))
			return 1;
		InputStream input = null;
		try {
			input = openUrlStream(urlPath);
			if (input != null) {
				File file = write2SDFromInput(path, name, input);
				if (file != null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				return -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != input) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return -1;
	}

	public static String getJsonContent(String urlPath) {
		String content = "";
		try {
			URL url = new URL(urlPath);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// A 10-second connect timeout applies; the read itself has no timeout set here.
			conn.setConnectTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1; Trident/4.0; SLCC2; .NET CLR 2.0.50727; .NET CLR 3.5.30729; .NET CLR 3.0.30729; Media Center PC 6.0; .NET4.0C; .NET4.0E)");

			int responseCode = conn.getResponseCode();
			System.out.println(responseCode + "****");
			// Any status other than 200 leaves content as "", and so does any exception. An empty
			// result therefore covers both an empty body and a failure.
			if (responseCode == 200) {
				InputStream is = conn.getInputStream();
				content = changeInputString(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	public static boolean isFileExist(String path, String name) {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
				File.separator + path + File.separator + name);
		return file.exists();
	}

	/**
	 * 向SD卡上写入数据
	 */
	public static File write2SDFromInput(String path, String name, InputStream input) {
		File file = null;
		OutputStream output = null;
		try {
			// A null path becomes "", which places the file directly in the storage root;
			// createSDDir is skipped because the root already exists.
			if (path == null) {
				path = "";
			} else {
				createSDDir(path);
			}
			file = createFileInSDCard(path, name);
			output = new FileOutputStream(file);
			byte buffer[] = new byte[4 * 1024];
			int temp;
			while ((temp = input.read(buffer)) != -1) {
				output.write(buffer, 0, temp);
			}
			output.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the partly written file is deleted and null is returned. downloadFile
			// then reports -1, and a later call retries instead of treating the partial file as
			// existing.
			if (file != null) {
				file.delete();
				file = null;
			}
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}

}
