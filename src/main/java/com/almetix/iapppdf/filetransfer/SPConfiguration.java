package com.almetix.iapppdf.filetransfer;

/**
 * 局域网文件传输的运行配置
 */
public class SPConfiguration {

	/** 接收端当前监听的TCP端口, UdpServer 把它回复给搜索的发送端 (0 表示尚未监听) */
	public static int currentTcpPort = 0;

	/**
	 * 广播地址设置 (系统属性), 为空时取网卡的广播地址; 在只有本机回环的环境里指向本机,
	 * 例如 -Dsp.filetransfer.broadcast=localhost
	 */
	public static final String KEY_BROADCAST_ADDR = "sp.filetransfer.broadcast";
}
