/*
 * Small helpers shared by the file transfer code: finding the LAN broadcast address and this
 * device's IPv4 address, cutting a received message at its end marker, and formatting byte counts.
 * Both network lookups skip interfaces that are down or loopback and stop at the first match, so
 * with several active interfaces the result depends on the order the platform lists them in.
 */
package com.almetix.iapppdf.filetransfer;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Locale;

/**
 * 文件传输工具: 广播地址、本机局域网IP、消息封包与文件大小显示
 */
public class SPFileTransferUtil {

	/** 每条消息末尾的结束标记 */
	public static final String MESSAGE_END = "    \neofeof    \neofeof";

	/**
	 * 局域网广播地址; 设置了 SPConfiguration.KEY_BROADCAST_ADDR 时用它,
	 * 否则取第一个已启用的非回环IPv4网卡的广播地址, 没有网络时返回 null
	 */
	public static InetAddress getBroadcastAddr() {
		String host = System.getProperty(SPConfiguration.KEY_BROADCAST_ADDR);
		try {
			if (host != null && host.length() > 0) {
				return InetAddress.getByName(host);
			}
			// Only IPv4 interface addresses carry a broadcast address, so the first non-null one
			// belongs to an IPv4 network; lookup failures are printed and the method falls through
			// to null.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InterfaceAddress address : ni.getInterfaceAddresses()) {
					if (address.getBroadcast() != null) {
						return address.getBroadcast();
					}
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	/** 本机局域网IPv4地址, 没有网卡地址时为回环地址 */
	public static String getLocalHostLanIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** 取出消息正文: 结束标记 (或缓冲区里的第一个0字节) 之前的文字 */
	public static String getMessage(byte[] data) {
		int length = 0;
		// Stops at the first 0 byte, so a buffer with an unused zero-filled tail decodes to just
		// the message.
		while (length < data.length && data[length] != 0) {
			length++;
		}
		String text;
		try {
			text = new String(data, 0, length, "utf-8");
		} catch (UnsupportedEncodingException e) {
			text = new String(data, 0, length);
		}
		int end = text.indexOf(MESSAGE_END);
		return end >= 0 ? text.substring(0, end) : text;
	}

	/** 便于阅读的文件大小, 如 "1.5 MB" */
	public static String getHumanReadableSize(long size) {
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB, e.g. 1572864 becomes
		// 1536 and then 1.5, giving "1.5 MB"; Locale.US keeps the dot as the decimal separator,
		// and sizes under 1024, negative ones included, print as whole bytes.
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		if (unit == 0) {
			return size + " B";
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}
}
