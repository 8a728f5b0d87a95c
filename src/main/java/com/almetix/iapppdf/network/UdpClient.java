/*
 * Finds a peer on the local network by broadcasting a fixed UDP probe and waiting for a reply that
 * carries a TCP port. search sends the probe to the broadcast address from SPFileTransferUtil and
 * blocks up to timeoutSeconds for an answer. It retries up to maxTries times and reports each
 * timeout to the SPSearchStateListener. The reply text is extracted with
 * SPFileTransferUtil.getMessage, parsed as a port from 1 to 65535, and combined with the sender's
 * address into a HostAddress. A failed socket setup, bad port text or exhausted retries yields
 * null.
 */
package com.almetix.iapppdf.network;

import android.util.Log;

import com.almetix.iapppdf.filetransfer.SPFileTransferUtil;
import com.almetix.iapppdf.filetransfer.SPSearchStateListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 广播信息， 并接收其他人的响应
 */
public class UdpClient {

 private int port;         //广播端口
 /**
  * In seconds; it is multiplied by 1000 for setSoTimeout.
  */
 private int timeoutSeconds;       //超时时间
 private int maxTries;     //最大广播次数
 private  SPSearchStateListener listener;
 private String tag;

 /**
  * Defaults are 2 seconds, 5 tries and port 8888, so a search with no answer waits about 10
  * seconds.
  */
 public UdpClient(SPSearchStateListener listener) {
  this.listener = listener;
  this.timeoutSeconds = 2;
  this.maxTries = 5;
  this.port = 8888;
  tag = UdpClient.class.getName();
 }
 public UdpClient(SPSearchStateListener listener,int port)
 {
  this.listener=listener;
  this.timeoutSeconds = 2;
  this.maxTries = 5;
  this.port=port;
  tag = UdpClient.class.getName();
 }
 public UdpClient(SPSearchStateListener listener,int timeoutSeconds,int maxTries,int port)
 {
  this.listener=listener;
  this.timeoutSeconds=timeoutSeconds;
  this.maxTries=maxTries;
  this.port=port;
  tag = UdpClient.class.getName();
 }

 /**
  * Blocks the calling thread for up to timeoutSeconds times maxTries.
  */
 public HostAddress search() {

  byte[] recvBuffer = new byte[8 * 1024];
  byte[] sendBuffer = new byte[8 * 1024];

  InetAddress broadcastAddress = SPFileTransferUtil.getBroadcastAddr();
  DatagramSocket udpClient=null;
  int tries  = 1  ;
  try {
   // If socket setup fails, the exception is printed and search returns null without sending.
   udpClient = new DatagramSocket();
   udpClient.setBroadcast(true);
   udpClient.setSoTimeout(timeoutSeconds * 1000);

   Log.e(tag,"\ufffd\ufffd\ufffd\ufffdip\ufffd\ufffd"+SPFileTransferUtil.getLocalHostLanIP()+"\ufffd\u3ca5\ufffd\ufffd\u05b7\ufffd\ufffd"+broadcastAddress);
   // The probe ends with the same eofeof terminator that UdpServer appends to its reply.
   String str = "Lantrans Android UDPCLIENT    \neofeof    \neofeof";
   sendBuffer = str.getBytes("utf-8");
  } catch (SocketException e) {
   e.printStackTrace();
   if (udpClient != null) udpClient.close();
   return null;
  } catch (UnsupportedEncodingException e) {
   e.printStackTrace();
  }

  DatagramPacket sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length,
          broadcastAddress, port);
  DatagramPacket recvPacket = new DatagramPacket(recvBuffer, recvBuffer.length);


  // 在达到最大次数之前不断的重复发送，尝试接受服务器回应
  while (tries <=maxTries) {

   try {
    // 广播udp包
    udpClient.send(sendPacket);

    // 接收响应数据
    // 注意：receive方法会阻塞，直到收到一个回应或超时。
    // 超时后跳到SocketTimeoutException中
    udpClient.receive(recvPacket);

    // getData returns the whole 8 KB buffer whatever length arrived, so res is never empty and the
    // first datagram received ends the loop.
    String res = new String(recvPacket.getData());
    if (res.length() > 0) {
     // 退出循环
     break;
    }
   } catch (SocketTimeoutException e) {

    e.printStackTrace();
    // The count is reported before it is incremented, for example 1 of 5 after the first timeout.
    listener.updateState(tries,maxTries);
    Log.e(tag,"\ufffd\ufffd\u02b1\ufffd\ufffd"+tries+"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"+maxTries+"\ufffd\ufffd");
    tries += 1;
   } catch (IOException e)
   {
    e.printStackTrace();
    // Other I/O errors also use up a try, but they are not reported to the listener.
    tries += 1;
   }
  }
  udpClient.close();

  // This holds only if the loop ended by break. With maxTries 5, five timeouts leave tries at 6,
  // which skips this block.
  if (tries<=maxTries)
  {
   // 处理返回的数据

   String tcpport = SPFileTransferUtil.getMessage(recvPacket.getData() );
   if (tcpport!=null&&tcpport.length()>0)
   {
    int port;
    try {
     port=Integer.parseInt(tcpport.trim());
    } catch (NumberFormatException e) {
     e.printStackTrace();
     return null;
    }
    if (port<1||port>65535)
    {
     return null;
    }
    Log.e(tag,new HostAddress(recvPacket.getAddress(), port).toString());
    // Uses the reply's source address, not the broadcast address, so the TCP connection goes to
    // the responding host.
    HostAddress hostaddress=new HostAddress(recvPacket.getAddress(), port);
    return hostaddress;
   }
  }

  return null;
 }}
