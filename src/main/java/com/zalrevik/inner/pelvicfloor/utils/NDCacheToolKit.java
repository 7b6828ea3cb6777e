/*
 * Keeps app settings and login state as named keys in the preferences file managed by
 * SharedPreferencesUtil, one setter/getter pair per key. A single instance is created on the first
 * getInstance call and reused, and every method reads or writes through the context captured then.
 * Each getter passes a default whose type picks how SharedPreferencesUtil reads the key, so a key
 * must always be written with the type its getter reads. Setters commit at once, so a saved value
 * is seen by any later getter.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.content.Context;

/**
 * 缓存工具类 （提取的方法集）
 */
public class NDCacheToolKit {

    /**
     * Context from the first getInstance call; every preference read and write goes through it.
     */
    private Context context;

    private NDCacheToolKit(Context context) {
        this.context = context;
    }


    private static NDCacheToolKit toolkit;

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument is
     * used only on that first call and ignored afterwards.
     */
    public static synchronized NDCacheToolKit getInstance(Context context) {
        if (toolkit == null) {
            toolkit = new NDCacheToolKit(context);
        }
        return toolkit;
    }

    //当前选择的设备
    public static final String NOW_SELECT_DEVICE_TYPE = "NOW_SELECT_DEVICE_TYPE";

    public void setDeviceType(Integer type) {
        // Stored as an int; a null type throws NullPointerException inside saveData, which calls
        // getClass on the value.
        SharedPreferencesUtil.saveData(context, NOW_SELECT_DEVICE_TYPE, type);
    }

    public Integer getDeviceType() {
        // Returns 1 until a type has been saved; the Integer default makes the read use getInt.
        return SharedPreferencesUtil.getData(context, NOW_SELECT_DEVICE_TYPE, 1);
    }



    //保存当前选择用户
    public static final String SELECT_USER_DATA = "SELECT_USER_DATA";

    public void setSelectUserData(String userData) {
        SharedPreferencesUtil.saveData(context, SELECT_USER_DATA, userData);
    }

    public String getSelectUserData() {
        // An empty result means nothing has been saved under this key, or an empty string was
        // saved.
        return SharedPreferencesUtil.getData(context, SELECT_USER_DATA, "");
    }

    //保存当前选择用户ID
    public static final String NOW_SELECT_USER = "NOW_SELECT_USER";

    public void setNowSelectUser(Integer userid) {
        SharedPreferencesUtil.saveData(context, NOW_SELECT_USER, userid);
    }

    public Integer getNowSelectUser() {
        // Returns 1 when no id has been saved, which cannot be told apart from a saved id of 1.
        return SharedPreferencesUtil.getData(context, NOW_SELECT_USER, 1);
    }

    //保存当前登录账号数据
    public static final String NOW_LOGIN_USER_DATA = "NOW_LOGIN_USER_DATA";

    public void setNowLoginUserData(String userData) {
        SharedPreferencesUtil.saveData(context, NOW_LOGIN_USER_DATA, userData);
    }

    public String getNowLoginUserData() {
        return SharedPreferencesUtil.getData(context, NOW_LOGIN_USER_DATA, "");
    }



    //保存用户是否记住帐号
    public static final String REMIND = "REMIND";

    public void setRemind(Boolean userData) {
        SharedPreferencesUtil.saveData(context, REMIND, userData);
    }

    public Boolean getRemind() {
        // Defaults to true, so remembering the account is on until setRemind(false) is saved.
        return SharedPreferencesUtil.getData(context, REMIND, true);
    }

    //保存用户名
    public static final String USER_NAME = "USER_NAME";

    public void setUserName(String userName) {
        SharedPreferencesUtil.saveData(context, USER_NAME, userName);
    }

    public String getUserName() {
        return SharedPreferencesUtil.getData(context, USER_NAME, "");
    }

    //保存密码的 MD5 (与本机账号 LoginEntity 相同), 不存明文
    public static final String PASS_WORD = "PASS_WORD";

    public void setPassWord(String passWord) {
        // Stores the result of MD5Util.encoder rather than the argument, so getPassWord returns
        // that encoded form and callers must compare encoded values, not the typed text.
        SharedPreferencesUtil.saveData(context, PASS_WORD, MD5Util.encoder(passWord));
    }

    public String getPassWord() {
        return SharedPreferencesUtil.getData(context, PASS_WORD, "");
    }




    /**
     * 自定义配置
     */


    //EMG基本频率
    public static final String EMG_RATE = "EMG_RATE";

    public void setEmgRate(String rate) {
        SharedPreferencesUtil.saveData(context, EMG_RATE, rate);
    }

    public String getEmgRate() {
        // Kept as a String; an empty result means no rate was configured, so callers must handle
        // it before parsing.
        return SharedPreferencesUtil.getData(context, EMG_RATE, "");
    }


    //BW1 设备ID
    public static final String BW1_DEVICE_ID = "BW1_DEVICE_ID";

    public void setBw1DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, BW1_DEVICE_ID, deviceId);
    }

    public String getBw1DeviceId() {
        // Each of the six device-id getters falls back to "000000" when no id has been saved for
        // that slot.
        return SharedPreferencesUtil.getData(context, BW1_DEVICE_ID, "000000");
    }


    //BW2 设备ID
    public static final String BW2_DEVICE_ID = "BW2_DEVICE_ID";

    public void setBw2DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, BW2_DEVICE_ID, deviceId);
    }

    public String getBw2DeviceId() {
        return SharedPreferencesUtil.getData(context, BW2_DEVICE_ID, "000000");
    }

    //BW3 设备ID
    public static final String BW3_DEVICE_ID = "BW3_DEVICE_ID";

    public void setBw3DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, BW3_DEVICE_ID, deviceId);
    }

    public String getBw3DeviceId() {
        return SharedPreferencesUtil.getData(context, BW3_DEVICE_ID, "000000");
    }

    //BW4 设备ID
    public static final String BW4_DEVICE_ID = "BW4_DEVICE_ID";

    public void setBw4DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, BW4_DEVICE_ID, deviceId);
    }

    public String getBw4DeviceId() {
        return SharedPreferencesUtil.getData(context, BW4_DEVICE_ID, "000000");
    }


    //PD1 设备ID
    public static final String PD1_DEVICE_ID = "PD1_DEVICE_ID";

    public void setPd1DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, PD1_DEVICE_ID, deviceId);
    }

    public String getPd1DeviceId() {
        return SharedPreferencesUtil.getData(context, PD1_DEVICE_ID, "000000");
    }

    //PD2 设备ID
    public static final String PD2_DEVICE_ID = "PD2_DEVICE_ID";

    public void setPd2DeviceId(String deviceId) {
        SharedPreferencesUtil.saveData(context, PD2_DEVICE_ID, deviceId);
    }

    public String getPd2DeviceId() {
        return SharedPreferencesUtil.getData(context, PD2_DEVICE_ID, "000000");
    }

    //串口号
    public static final String SERIAL_PATH = "SERIAL_PATH";
    public void setSerialPath(String path) {
        SharedPreferencesUtil.saveData(context, SERIAL_PATH, path);
    }

    public String getSerialPath() {
        return SharedPreferencesUtil.getData(context, SERIAL_PATH, "/dev/ttyS4");
    }

    //本地语言
    public static final String LOCAL_LANG = "LOCAL_LANG";
    public void setLocalLang(String lang) {
        SharedPreferencesUtil.saveData(context, LOCAL_LANG, lang);
    }

    public String getLocalLang() {
        // Returns "CN" until another language code is saved.
        return SharedPreferencesUtil.getData(context, LOCAL_LANG, "CN");
    }

    //波特率
    public static final String BAUD_RATE = "BAUD_RATE";
    public void setBaudRate(String baudRate) {
        SharedPreferencesUtil.saveData(context, BAUD_RATE, baudRate);
    }

    public String getBaudRate() {
        // Stored and returned as a String, so callers parse it themselves; "57600" comes back when
        // nothing was saved.
        return SharedPreferencesUtil.getData(context, BAUD_RATE, "57600");
    }
}
