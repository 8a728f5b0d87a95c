/*
 * Answers one discovery broadcast. waitClient binds a UDP socket on the configured port and waits
 * up to 10 seconds for a datagram. It replies to the sender with SPConfiguration.currentTcpPort
 * followed by the eofeof terminator, then returns the packet holding the sender's address, port
 * and decoded message. The socket is also kept in a field so close can end a blocked wait, and
 * finally closes it in every case. On timeout the SPProgressListener receives updateProgress with
 * -3, 100, 100, 999, and caught exceptions return null.
 */
package com.almetix.iapppdf.network;

import android.util.Log;

import com.almetix.iapppdf.filetransfer.SPConfiguration;
import com.almetix.iapppdf.filetransfer.SPFileTransferUtil;
import com.almetix.iapppdf.filetransfer.SPProgressListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * 接收广播udp，并发送自身tcp端口给客户端
 */
public class UdpServer {
    private int port;
    private String tag;
    private SPProgressListener listener;
    /**
     * Set inside waitClient so that close, called from another thread, can make a blocked receive
     * fail.
     */
    DatagramSocket socket;

    public UdpServer(int port,SPProgressListener listener) {
        this.port = port;
        tag = UdpServer.class.getName();
        this.listener=listener;
    }

    public void close()
    {
        if (socket != null)
            socket.close();
    }

    public DatagramPacket waitClient() {
        DatagramSocket socket = null;
        byte[] recvBuffer = new byte[1024 * 8];

        try {
            // Binding fails with a SocketException if the port is already in use, and waitClient
            // then returns null.
            socket = new DatagramSocket(port);
            this.socket = socket;
            socket.setSoTimeout(10000);
            DatagramPacket recvPacket = new DatagramPacket(recvBuffer,
                    recvBuffer.length);
            socket.receive(recvPacket);
            String clientMsg = SPFileTransferUtil.getMessage(recvPacket.getData());

            String tcpconfig = SPConfiguration.currentTcpPort+"    \neofeof    \neofeof";
            byte buffer[] = tcpconfig.getBytes("utf-8");
            // Reusing the received packet keeps its source address and port, so send answers the
            // client that broadcast.
            recvPacket.setData(buffer);

            // 将获得的tcp配置返回客户端
            socket.send(recvPacket);

            // 将原始udp字符数据放到包中返回
            byte socketMsg[] = clientMsg.getBytes("utf-8");
            // Replaces the reply bytes so the caller gets the client's message, not the TCP port
            // that was sent.
            recvPacket.setData(socketMsg);
            // 返回客户端的ip和端口信息
            return recvPacket;
        } catch (SocketTimeoutException e) {

           listener.updateProgress(-3,100,100,999);
            Log.e(tag,"udp server \ufffd\u0234\ufffd\ufffd\ufffd\u02b1");
        } catch (UnsupportedEncodingException e) {
            Log.e(tag,"\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0374\ufffd\ufffd\ufffd"+e.getMessage());
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null)
                socket.close();
        }
        return null;
    }
}
