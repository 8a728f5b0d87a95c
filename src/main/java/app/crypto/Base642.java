/*
 * Converts between bytes and Base64 text with its own bit-shifting loops, either as byte arrays
 * (encodeToBytes, decodeBytes) or as strings (encode, decodeString), and also reads or writes
 * whole files as byte arrays. All four codec methods look characters up in the static
 * activeAlphabet, whose index 64 is the padding character. setAlphabet replaces that table for
 * every caller in the process, not just for the instance it is called on. Encoding walks the input
 * three bytes at a time and produces four characters per group; decoding walks four characters at
 * a time and produces up to three bytes.
 */
package app.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 
* base64的编码解码 
*
*/ 
public class Base642  { 
	//默认的Base64编码字符表
	public static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="; 
	
	//当前使用的字符表，可通过setAlphabet替换
	private static String activeAlphabet = ALPHABET;
	
	/**
	 * Each group of three bytes is split into four 6-bit alphabet indexes. For example, "Man" =
	 * 77, 97, 110 gives indexes 19, 22, 5, 46, which is "TWFu" with the default alphabet.
	 */
	public static byte[] encodeToBytes(byte[] sourceData) {
		int len=sourceData.length;
		//定义一个StringBuffer存放转换后的内容
		StringBuffer effPart = new StringBuffer(); 
		//定义一个字节数组，存放textNumChar3中每六位作为一个字节的值。如textNumChar4[0]存的就是原字节数组textNumChar3[0]的头6位二进制表示的值   
		byte[] textNumChar4=new byte[4]; 
		int start = 0;
		
		while(start<len){
			// tempByte records the last index slot filled by this group, so the unfilled slots
			// after it become padding index 64.
			byte tempByte=-1;
			//对每三位循环编码
			for(int m=start;m<start+3&&m<len;m++){
				byte textNumChar3 = sourceData[m];
				// The byte's position within the group (0, 1 or 2) chooses which 6-bit pieces it
				// contributes to.
				int TempValue=(m-start)%3;
				switch(TempValue){
				case 0:
					//将textNumChar3第一个值右移两位，留下   去掉后两位
					textNumChar4[0] = (byte)((textNumChar3 & 0xFC) >> 2);
					textNumChar4[1] = (byte)((textNumChar3 & 0x03) << 4);
					tempByte = 1;
					break;
				case 1:
					textNumChar4[1] += (byte)((textNumChar3 & 0xF0) >> 4);
					textNumChar4[2] = (byte)((textNumChar3 & 0x0F) << 2);
					tempByte = 2;
					break;
				case 2:
					textNumChar4[2] += (byte)((textNumChar3 & 0xC0) >> 6);
					textNumChar4[3] = (byte)(textNumChar3 & 0x3F);
					tempByte = 3;
					break;
				}
			}
			
			// With one leftover byte tempByte is 1, so slots 2 and 3 become "=" (77 alone gives
			// "TQ=="). With two leftover bytes only slot 3 is padded.
			for(int n=0;n<4;n++){
				//将刚刚保存到字节数组中的就是ALPHABET中的索引值添加到字符串最后
				if(n>tempByte) textNumChar4[n]=64;
				effPart.append(activeAlphabet.charAt(textNumChar4[n]));
			}
			
			start+=3;
		}
		///返回base64编码的字符串 
		return new String(effPart).getBytes();
	}
	
	/**
	 * Rebuilds bytes from each group of four characters. For example, "TQ==" gives indexes 19 and
	 * 16, so the first byte is (19 << 2) + (16 >> 4) = 77 and the two pads are skipped.
	 */
	public static byte[] decodeBytes(byte[] sourceData) {
		int len=sourceData.length;
		//定义一个新的字节进行操作
		byte[] abc3=new byte[3]; 
		ByteArrayOutputStream effPart = new ByteArrayOutputStream();
		
		int start = 0;
		while(start<len){
			// tempInt is the last output slot completed. It stays -1 when a group holds only one
			// non-pad character, so nothing is written for that group.
			int tempInt=-1;
			//对每四位循环解码
			for(int m=start;m<start+4&&m<len;m++){
				//获取这些字符对应的ALPHABET中的索引值
				byte base64Byte = (byte) activeAlphabet.indexOf(sourceData[m]);
				// Skipping a pad leaves m - start unchanged for the other characters, so each one
				// still lands in the case for its own position in the group.
				if(64 == base64Byte) continue;//跳过填充符
				int TempValue=(m-start)%4; 
				switch(TempValue){
				case 0:
					abc3[0] = (byte)(base64Byte << 2);
					break;
				case 1:
					abc3[0] += (byte)((base64Byte & 0xF0) >> 4);
					abc3[1] = (byte)((base64Byte & 0x0F) << 4);
					tempInt = 0;
					break;
				case 2:
					abc3[1] += (byte)((base64Byte & 0xFC) >> 2);
					abc3[2] = (byte)((base64Byte & 0x03)<<6);
					tempInt = 1;
					break;
				case 3:
					abc3[2] += base64Byte;
					tempInt = 2;
					break;
				}
			}
			
			//将解码后的字节数组内容添加到字符串中
			for(int n=0;n<=tempInt;n++){
				effPart.write(abc3[n]);
			}
			start+=4;
		}
		//返回解码后的字符串
		return effPart.toByteArray();
	}
	
	public String getAlphabet() {
		return activeAlphabet;
	}
	
	/**
	 * Only the length is checked. The new table stays in effect for all static encode and decode
	 * calls until it is replaced again, and its 65th character becomes the padding symbol.
	 */
	public void setAlphabet(String alphabet) {
		if (alphabet.length() != 65) {
			throw new IllegalArgumentException("base64必须65位");
		}
		activeAlphabet = alphabet;
	}
	
	/**
	 * Same algorithm as encodeToBytes, but the characters are returned as a String instead of
	 * bytes.
	 */
	public static String encode(byte[] sourceData) {
		int len=sourceData.length;
		//定义一个StringBuffer存放转换后的内容
		StringBuffer effPart = new StringBuffer(); 
		//定义一个字节数组，存放textNumChar3中每六位作为一个字节的值。如textNumChar4[0]存的就是原字节数组textNumChar3[0]的头6位二进制表示的值   
		byte[] textNumChar4=new byte[4]; 
		int start = 0;
		
		while(start<len){
			byte tempByte=-1;
			//对每三位循环编码
			for(int m=start;m<start+3&&m<len;m++){
				byte textNumChar3 = sourceData[m];
				int TempValue=(m-start)%3;
				switch(TempValue){
				case 0:
					//将textNumChar3第一个值右移两位，留下   去掉后两位
					textNumChar4[0] = (byte)((textNumChar3 & 0xFC) >> 2);
					textNumChar4[1] = (byte)((textNumChar3 & 0x03) << 4);
					tempByte = 1;
					break;
				case 1:
					textNumChar4[1] += (byte)((textNumChar3 & 0xF0) >> 4);
					textNumChar4[2] = (byte)((textNumChar3 & 0x0F) << 2);
					tempByte = 2;
					break;
				case 2:
					textNumChar4[2] += (byte)((textNumChar3 & 0xC0) >> 6);
					textNumChar4[3] = (byte)(textNumChar3 & 0x3F);
					tempByte = 3;
					break;
				}
			}
			
			for(int n=0;n<4;n++){
				//将刚刚保存到字节数组中的就是ALPHABET中的索引值添加到字符串最后
				if(n>tempByte) textNumChar4[n]=64;
				effPart.append(activeAlphabet.charAt(textNumChar4[n]));
			}
			
			start+=3;
		}
		///返回base64编码的字符串 
		return new String(effPart);
	}
	
	/**
	 * Converts the text to bytes with the platform default charset, then runs the same loop as
	 * decodeBytes.
	 */
	public static byte[] decodeString(String Base64code) {
		byte[] sourceData = Base64code.getBytes();
		int len=sourceData.length;
		//定义一个新的字节进行操作
		byte[] abc3=new byte[3]; 
		ByteArrayOutputStream effPart = new ByteArrayOutputStream();
		
		int start = 0;
		while(start<len){
			int tempInt=-1;
			//对每四位循环解码
			for(int m=start;m<start+4&&m<len;m++){
				//获取这些字符对应的ALPHABET中的索引值
				byte base64Byte = (byte) activeAlphabet.indexOf(sourceData[m]);
				if(64 == base64Byte) continue;//跳过填充符
				int TempValue=(m-start)%4; 
				switch(TempValue){
				case 0:
					abc3[0] = (byte)(base64Byte << 2);
					break;
				case 1:
					abc3[0] += (byte)((base64Byte & 0xF0) >> 4);
					abc3[1] = (byte)((base64Byte & 0x0F) << 4);
					tempInt = 0;
					break;
				case 2:
					abc3[1] += (byte)((base64Byte & 0xFC) >> 2);
					abc3[2] = (byte)((base64Byte & 0x03)<<6);
					tempInt = 1;
					break;
				case 3:
					abc3[2] += base64Byte;
					tempInt = 2;
					break;
				}
			}
			
			//将解码后的字节数组内容添加到字符串中
			for(int n=0;n<=tempInt;n++){
				effPart.write(abc3[n]);
			}
			start+=4;
		}
		//返回解码后的字符串
		return effPart.toByteArray();
	}
	
	/**
	 * Reads the file into memory in 16 KB chunks. An exception is printed and whatever was read
	 * before it is returned, so a missing file yields an empty array.
	 */
	public static byte[] readFile(File file) {
		int bufferSize = 16384; 
		InputStream in;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			 in = new BufferedInputStream( new FileInputStream(file));

			 
	         byte[] buffer = new byte[bufferSize];  
	         int bytesNumRead = 0;
	         
	         while ((bytesNumRead =  in.read(buffer)) != -1) {
	             if (bytesNumRead > 0) {  
	                 bos.write(buffer,0,bytesNumRead);  
	             }
	         }
	         in.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        return bos.toByteArray();
	}
	
	/**
	 * Any existing file at fileName is overwritten. Errors are printed, not thrown, and the stream
	 * is closed in finally.
	 */
	public void writeFile(byte[] bytes,String fileName) {
		BufferedOutputStream bos = null;
		try {
			File outFile = new File(fileName);
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			bos.write(bytes);
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
