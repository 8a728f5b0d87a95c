/*
 * Collects static helpers used around license registration: HTTP POST requests with short
 * timeouts, Base64 decoding of license text with a custom alphabet, Wi-Fi IP and Android ID
 * lookup, day counting between date strings, and reading and writing text or byte files. The
 * network methods return null or false on any failure instead of throwing, so callers need to
 * check their results. readStream is the shared path that turns a response body into a String for
 * postRequest and requestUrl.
 */
package app.crypto;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.hn.commonauthority.AppRegister;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 
 * 描述:网络工具类
 * */ 
public class NetUtil implements AppConstants{
	
/** 
 * 格式化日期
 * */ 
public static String formatDate(String format)
{  
  // Uses the current time with the default locale and time zone, so "yyyy-MM-dd" gives today's
  // local date in the form daysBetween parses.
  Date date = new Date();
  SimpleDateFormat formatter;
  formatter = new SimpleDateFormat(format);
    String dateString = formatter.format(date);
    return dateString;
}

/** 
 * 发送post请求
 * @param strURL 请求地址
 * @param params 发送的参数
 * @param paramsval 参数的值
 * @return 请求结果
 */ 
public static String postRequest(String params, String strURL, String paramsval) { 
	String result = null;
	try {
		URL url = new URL(strURL);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(3000);//连接超时
		connection.setReadTimeout(5000);//读取超时 
		
		// The body is paramsval as given, followed by params URL-encoded as UTF-8, so paramsval
		// has to be in form syntax already.
		ByteArrayInputStream input = new ByteArrayInputStream((paramsval+URLEncoder.encode(params, "UTF-8")).getBytes("utf-8"));
		OutputStream output = connection.getOutputStream();
		int bytesRead = -1;
		byte[] buffer = new byte[8192];
		while ((bytesRead = input.read(buffer, 0, 8192)) != -1) {
			output.write(buffer, 0, bytesRead);
		} 
		output.flush();
		output.close();
		// Reading the input stream completes the request. A status of 400 or above makes it throw,
		// and the catch turns that into a null result.
		InputStream inStr = connection.getInputStream();
		result = readStream(inStr);
	} catch (Exception ex) {
		Log.e("AppRegister", "requestAuthority(...) error:"+ex.toString());
	}
	return result;
}


/**
 * base64解码
 * @param base64Code 前65位为字符表，其余为编码内容
 * @return 解码后的字符串，失败返回空串
 */
public static String decodeLicense(String base64Code) {
	// The first 65 characters become the alphabet and the rest is the encoded text. Input of 65
	// characters or fewer returns "" without any decoding.
	if (base64Code.length() > 65) {
		String base64Alphabet = base64Code.substring(0,65);
		String symVal = base64Code.substring(65,base64Code.length());
		
		Base642 base64ex = new Base642();
		// setAlphabet writes Base642's static table, so this alphabet stays active for every later
		// Base642 call in the process.
		base64ex.setAlphabet(base64Alphabet);
		
		try {
			// The decoded bytes are read as GBK text.
			return new String(base64ex.decodeString(symVal),"GBK");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return "";
}

/** 
 * 检测地址是否可访问
 * @param strURL 地址
 * @return 响应码为200时返回true
 */ 
public static boolean pingUrl(String strURL) {
	if (AppRegister.DEBUG) {
		Log.v("AppRegister","pingurl : "+strURL);
	}
	HttpURLConnection connection = null;
	boolean connectStatus = false;
	try {
		URL url = new URL(strURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(3000);//连接超时
		connection.setReadTimeout(5000);//读取超时
		// Only status 200 counts; other success codes, such as 204, return false.
		if (connection.getResponseCode() == 200) {
			connectStatus = true;
		}
		
	} catch (Exception ex) {
		ex.printStackTrace();
	} 
	// Disconnect runs whether or not the request failed, as long as a connection was opened.
	if (connection != null) {
		connection.disconnect();
	}
	return connectStatus;
}


/** 
 * checkServer
 * @return 响应码为200时返回true
 */ 
public static boolean checkServer() {
	boolean connectStatus = false;
	String path = "";
	try {
		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(3000);//连接超时
		connection.setReadTimeout(5000);//读取超时
		// As in pingUrl, only exactly 200 yields true, and any exception leaves the result false.
		if (connection.getResponseCode() == 200) {
			connectStatus = true;
		}
		
	} catch (Exception e) {
		e.printStackTrace();
	}
	return connectStatus;
}
/** 
 * 获取wifiip
 * @param context
 */
private static String getWifiIp(Context context) {
	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	int ip = wifiInfo.getIpAddress();
	return intToIp(ip);
}
/** 
 * 将wifiip从int转换成string
 * @param i
 */
private static String intToIp(int i) {
	return (i & 0xFF) + "." +
		((i >> 8) & 0xFF) + "." +
		((i >> 16) & 0xFF) + "." +
		(i >> 24 & 0xFF);
}
/** 
 * 获取wifiipinfo
 * @param context
 * @return ip信息
 */ 
public static String getIpInfo(Context context){
	return "IP:"+getWifiIp(context);
}


/** 
 * get Device Unique String ID
 * @param context
 * @return android id
 */ 
public static String getAndroidId(Context context) {
	return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
}


/** 
 * 判断距离限定日期还有多少天
 * @param lateDate
 *    限定日期字符串
 * @param currentDate
 *    当前日期字符串  
 * @param earlyDate
 *    起始日期字符串，当前日期早于它时返回-2
 * @return 返回距离限定日期还有多少天
 * */ 
public static long daysRemaining(String lateDate,String currentDate,String earlyDate) {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
	Date dayearly = null;
	Date dayNow = null;
	Date day = null;
	long days = 0;
	try {
		// -2 is returned before lateDate is parsed whenever currentDate falls before earlyDate.
		dayearly = sdf.parse(earlyDate);
		dayNow = sdf.parse(currentDate);
		days = dayNow.getTime() - dayearly.getTime();
		if(days<0)return -2;
		day = sdf.parse(lateDate);
		days = day.getTime() - dayNow.getTime();
		// The millisecond difference is truncated to whole days, so a late date 10 days after the
		// current one gives 10, and a past late date gives a negative count.
		days = days / 1000 / 60 / 60 / 24;
	} catch (ParseException e) {
		// On a parse error the value assigned to days so far is returned, which is 0 if the first
		// two dates fail to parse.
		e.printStackTrace();
	}
	return days;
}


/** 
* 得到两个日期之间的天数
* @param str2
* @param str1
* @return long类型
*/
public static long daysBetween(String str2,String str1)  {  
	// Returns str2 minus str1 in whole days, both parsed as yyyy-MM-dd, so the result is positive
	// when str2 is later. A parse failure is printed and 0 is returned.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	Date day1 = null;
	Date day2 = null;
	long days = 0;
	try {
		day2 = sdf.parse(str2); 
		day1 = sdf.parse(str1);
		days = day2.getTime() - day1.getTime();
		days = days / 1000 / 60 / 60 / 24;
	} catch (ParseException e) {
		e.printStackTrace();
	}
	return days;  
}  
  
/** 
 * 读取流 
 * @param inStream 
 * @return 字符串 
 * @throws IOException 
 */ 
public static String readStream(InputStream inStream) throws IOException { 
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	String dataString = null;
	int ch = 0;
	// Reads one byte at a time until the end of the stream. The caller keeps ownership of
	// inStream, which is not closed here.
	while ((ch = inStream.read()) != -1) {
		bos.write(ch);
	}
	// The bytes are decoded with the platform default charset.
	dataString = new String(bos.toString());// 将byteArrayOutputStream 转化为字符串
	bos.close();
	return dataString;
}


/** 
 * 发送请求并读取结果
 * @param urlString
 * @return result
 */ 
public static String requestUrl(String urlString) {
	String result = null;
	try {
		URL url = new URL(urlString);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setUseCaches(false);
		// The Connection: close header is requested only above API 13.
		if (Build.VERSION.SDK != null && Build.VERSION.SDK_INT > 13)
			connection.setRequestProperty("Connection", "close");// API 13以上设置关闭连接
		Log.v("AppRegister","strURL : "+urlString);
		connection.setRequestMethod("POST");
		connection.setConnectTimeout(3000);//连接超时
		connection.setReadTimeout(5000);//读取超时
		
		// No body is written; the POST goes out when the response is read, and any failure yields
		// null.
		InputStream inStr = connection.getInputStream();
		result = readStream(inStr);
		if (AppRegister.DEBUG) {
			Log.v("AppRegister","result : "+result);
		}
		
	} catch (Exception ex) { 
		Log.e("AppRegister", "requestAuthority(...) error:"+ex.toString());
	}
	return result;
}


/** 
 * 读指定路径文本文件到字符串String
 * @param file the text file
 * @return 文件内容，失败返回null
 */
public static String readFileText(File file) {
	StringBuilder stbText = null;	
	// A missing file or a read error returns null.
	if(file.exists()){	
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String strTmp = "";
			stbText = new StringBuilder();
			while ((strTmp = reader.readLine()) != null) {
				// Line separators are dropped, so a multi-line file comes back as one joined
				// string.
				stbText.append(strTmp);
			}
			reader.close();
			return stbText.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	return null;
}


/**
 * Overwrites filePath with btData. Errors are logged and not thrown.
 */
public static void writeBytesToFile(String filePath,byte[] btData) {
	OutputStream output = null;
	try {
		FileOutputStream fos = new FileOutputStream(filePath);
		output = new BufferedOutputStream(fos);
		output.write(btData);
		
		//关闭输出流
		output.close(); 
	} catch (Exception ex) {
		Log.e("AppRegister", "writeBytes2File(...) error:"+ex.toString());
	}
}
}
