/*
 * Wraps the SOF device and application libraries for a hardware key reached over a TF/SD card or
 * Bluetooth, turning each call into an int result. The result is 0 for success, the library's last
 * error for a failed library call, or one of this class's codes 20 to 23. The device-list methods
 * load the matching driver before enumerating, and the application-level methods look the
 * application up by name on every call. getMessageByCode turns any of these results into a Chinese
 * message.
 */
package com.almetix.iapppdf.signature;

import android.content.Context;

import com.longmai.security.plugin.SOF_AppLib;
import com.longmai.security.plugin.SOF_DeviceLib;

import java.util.List;

public class TFUtil {

    /**
     * Holds the application context so the singleton does not keep an Activity alive. getInstance
     * ignores the context passed on later calls.
     */
    private Context context;
    private static TFUtil instance;
    public static String TAG = "TFUtil";

    // 成功
    public static final int SUCCESS_CODE = 0;
    // 获取应用失败,请初始化设备
    public static final int GETAPPLIBINSTANCE_ERROR_CODE = 20;
    // 密码验证失败,请输入正确的密码
    public static final int LOGIN_PIN_ERROR_CODE = 21;
    // 加载驱动失败
    public static final int LOADLIBRARY_ERROR_CODE = 22;
    // 扫描设备失败
    public static final int ENUMDEVICES_ERROR_CODE = 23;

    private TFUtil(Context context){
        this.context = context.getApplicationContext();
    }

    public static TFUtil getInstance(Context context){
        if(instance==null){
            instance = new TFUtil(context.getApplicationContext());
        }
        return instance;
    }
    /**
     连接设备
     @param deviceName   设备名称
     */
    public int connect(String deviceName) {
        // A non-zero return from SOF_Connect is replaced by SOF_GetLastError, so the caller gets
        // the library's error code rather than the raw return value. The second argument is always
        // empty.
        if( SOF_DeviceLib.SOF_Connect(deviceName ,"")!= 0 ){
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return 0;
    }

    /**
     关闭设备连接
     */
    public void disconnect() {

        SOF_DeviceLib.SOF_Disconnect();
    }

    /**
     枚举设备中的所有应用
     @param appList 应用列表
     */
    public int enumApplication(List<String> appList){
        if( SOF_DeviceLib.SOF_EnumApplication(appList) !=0 ){
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return 0;
    }

    /**
     枚举指定应用的所有容器列表
     @param consList 容器列表
     @param appName 应用名称
     */
    public int enumContainer(List<String> consList, String appName) {
        // Returns 20 when no application of that name is available, before the container list is
        // touched.
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(appName);
        if(null == appLib){
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        if( appLib.SOF_EnumContainers(consList) !=0 ){
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return 0;
    }

    /**
     获取设备列表
     @param deviceNames  设备名称列表
     @return 0 表示成功 其他表示失败
     */
    public int getBLEDeviceList(List<String> deviceNames) {
        // Loads the Bluetooth driver and then scans; a failed load returns 22 and a failed scan
        // returns 23. The library's own reason is then read through getMessageByCode, which
        // appends the SOF_GetLastError text.
        if( 0 != SOF_DeviceLib.SOF_LoadLibrary(context,"2", "mToken K5 Bluetooth", "com.longmai.security.plugin.driver.ble.BLEDriver","K5RSA", new String[0])){
            return LOADLIBRARY_ERROR_CODE;
        }
        if(0 != SOF_DeviceLib.SOF_EnumDevices(context,deviceNames)){
            return ENUMDEVICES_ERROR_CODE;
        }
        return 0;
    }

    /**
     获取容器信息
     @param appName     应用名称
     @param conName     容器名称
     @param typeList    类型
     @param stateList   状态
     @param flag        标识
     @param AAFlag      AA标识
     @param SAFlag      SA标识
     @return 0 表示成功 其他表示失败
     */
    public int getContainerInfo(String appName, String conName,int[] typeList,int[] stateList, int[] flag, int[] AAFlag, int[] SAFlag){
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(appName);
        if(null == appLib){
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        if(0 != appLib.SOF_GetContainerInfo(conName,typeList,stateList,flag,AAFlag,SAFlag)){
            return SOF_DeviceLib.SOF_GetLastError();
        }
        return 0;

    }

    /**
     获取设备列表
     @param deviceList 设备列表
     */
    public int getDeviceList(List<String> deviceList){

        // Follows the same two steps as getBLEDeviceList but with the TF/SD card driver;
        // SOF_EnumDevices fills deviceList.
        if( SOF_DeviceLib.SOF_LoadLibrary(context,  "0","mToken TF/SD Card", "com.longmai.security.plugin.driver.tf.TFDriver", "TFKRSA", new String[0])!=0 ){
            return LOADLIBRARY_ERROR_CODE;
        }

        if(SOF_DeviceLib.SOF_EnumDevices(context,deviceList)!=0){
            return ENUMDEVICES_ERROR_CODE;
        }
        return 0;
    }

    /**
     根据错误码获取提示信息
     @param code 错误码
     */
    public String getMessageByCode(int code){
        // Codes 0 to 19 are library errors with fixed texts, and 14 and 15 share one text. Any
        // other value, such as 1, keeps the default. For 20, 22 and 23 the text is followed by the
        // message for the current SOF_GetLastError, so calling with 22 after a failed driver load
        // yields the load prefix plus the library's reason.
        String str = "未知错误";
        switch (code) {
            case 0:
                str = "成功";
                break;
            case 2:
                str = "数据格式或类型错误";
                break;
            case 3:
                str = "无效的密钥对";
                break;
            case 4:
                str = "未知算法";
                break;
            case 5:
                str = "系统版本过低，或不支持";
                break;
            case 6:
                str = "未知设备 或不合法的未知设备";
                break;
            case 7:
                str = "无效连接";
                break;
            case 8:
                str = "生成 APDU 失败";
                break;
            case 9:
                str = "未发现驱动程序 未发现驱动程序";
                break;

            case 10:
                str = "未发配置文件";
                break;
            case 11:
                str = "IO错误";
                break;
            case 12:
                str = "未发现设备";
                break;
            case 13:
                str = "连接失败";
                break;
            case 15:
            case 14:
                str = "读数据失败";
                break;
            case 16:
                str = "安全认证失败";
                break;
            case 17:
                str = "权限不足";
                break;
            case 18:
                str = "通讯协议异常";
                break;
            case 19:
                str = "初始化错误";
                break;
            case GETAPPLIBINSTANCE_ERROR_CODE:
                str = "获取应用失败,请初始化设备,";
                str += getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            case LOADLIBRARY_ERROR_CODE:
                str = "加载驱动失败，";
                str += getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            case ENUMDEVICES_ERROR_CODE:
                str = "扫描设备失败，";
                str += getMessageByCode(SOF_DeviceLib.SOF_GetLastError());
                break;
            // 21 gets no library detail, since login drops the library's code.
            case LOGIN_PIN_ERROR_CODE:
                str = "密码验证失败,请输入正确的密码 ";
                break;
        }
        return str;
    }

    /**
     登录密码验证功能
     @param appName 应用名称
     @param pin 密码
     */
    public int login(String appName, String pin) {
        SOF_AppLib appLib = SOF_DeviceLib.SOF_GetInstance(appName);
        if(null == appLib){
            return GETAPPLIBINSTANCE_ERROR_CODE;
        }
        // Output array passed to SOF_Login; its value is not read afterwards, and any failure is
        // reported as 21 rather than the library's error.
        int maxRetry[] = new int[1];

        if(0 != appLib.SOF_Login(pin, maxRetry)){
            return LOGIN_PIN_ERROR_CODE;
        }
        return 0;
    }
}
