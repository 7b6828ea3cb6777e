/*
 * Stores and reads single values in one private preferences file, picking the typed
 * SharedPreferences call from the runtime class name of the value when saving or of the default
 * when reading. Integer, Boolean, String, Float and Long use the matching native call; any other
 * type, Double included, goes through Java serialization, ISO-8859-1 and URL encoding and is
 * stored as a String that deSerialization reverses. A key must therefore be read with a default of
 * the type it was saved with.
 */
package com.zalrevik.inner.pelvicfloor.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class SharedPreferencesUtil {
    /**
     * 支持int、double、float、boolean、String、Map、List、共享数据的保存
     */
    //指定文件名
    private static final String FILE_NAME = "PelvicFloor_Config";


    /**
     * 存储数值
     * @param context 上下文环境对象
     * @param key 对应键名
     * @param data 对应键值
     */
    @SuppressLint("CommitPrefEdits")
    public static <A> void saveData(@NonNull Context context, @NonNull String key, @NonNull A data) {
        // getSimpleName matches exact class names only; a null data throws NullPointerException
        // here before anything is written.
        String type = data.getClass().getSimpleName();//获取类型名称
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor edi = sp.edit();//获取SharedPreferences.Editor实例进行参数设置
        //根据类型分别处理
        if ("Integer".equals(type)) {
            edi.putInt(key, (Integer) data);
        } else if ("Boolean".equals(type)) {
            edi.putBoolean(key, (Boolean) data);
        } else if ("String".equals(type)) {
            edi.putString(key, (String) data);
        } else if ("Float".equals(type)) {
            edi.putFloat(key, (Float) data);
        } else if ("Long".equals(type)) {
            edi.putLong(key, (Long) data);
        } else {
            // If serialization throws, for example on an object that is not Serializable,
            // serialize returns its initial empty encoding and that is stored.
            edi.putString(key, serialize(data));
        }
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        edi.commit();//将存储数据
    }


    /**
     * 提取数值
     * @param context 上下文环境对象
     * @param key 对应键名
     * @param defaultData 对应键不存在时返回的默认值
     */
    @SuppressWarnings("unchecked")
    public static <A> A getData(@NonNull Context context, @NonNull String key, @NonNull A defaultData) {
        String type = defaultData.getClass().getSimpleName();//获取默认值类型
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Activity.MODE_PRIVATE);
        //根据类型分别处理
        if ("Integer".equals(type)) {
            // getInt throws ClassCastException if the key was saved with another type, such as a
            // String.
            return (A) Integer.valueOf(sp.getInt(key, (Integer) defaultData));
        } else if ("Boolean".equals(type)) {
            return (A) Boolean.valueOf(sp.getBoolean(key, (Boolean) defaultData));
        } else if ("String".equals(type)) {
            return (A) sp.getString(key, (String) defaultData);
        } else if ("Float".equals(type)) {
            return (A) Float.valueOf(sp.getFloat(key, (Float) defaultData));
        } else if ("Long".equals(type)) {
            return (A) Long.valueOf(sp.getLong(key, (Long) defaultData));
        } else {
            // A missing key falls back to the serialized default, so a decoded copy of the default
            // is returned; only a failed decode returns the default instance itself.
            A data = deSerialization(sp.getString(key, serialize(defaultData)));
            return data != null ? data : defaultData;//还原失败时返回默认值
        }
    }


    /**
     * 序列化java对象并编码
     * @param data 要序列化对象
     * @return 返回编码后的字符串
     */
    private static <A> String serialize(A data) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();//定义字节记录流对象
        String encode = "";//定义返回对象准备返回
        try {
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(baos);//初始化记录操作流
            objectOutputStream.writeObject(data);//向操作流写入数据
            // ISO-8859-1 maps each byte 0–255 to one char and back, so the bytes survive as a
            // String; URL encoding then turns that text into plain ASCII.
            encode = baos.toString("ISO-8859-1");//转换为String型
            encode = URLEncoder.encode(encode, "UTF-8");//二次转码
            objectOutputStream.close();//关闭操作流
            baos.close();//关闭字节记录流
        } catch (IOException e) {
            e.printStackTrace();//捕获异常
        }
        return encode;//返回序列化后的字符串
    }

    /**
     * 解码并还原序列化的对象
     * @param uncode 要解码并还原的字符串
     * @return 解码并还原后的对象
     */
    @SuppressWarnings("unchecked")
    private static <A> A deSerialization(String uncode) {
        Object result = null;//初始化返回结果
        String temp;//临时变量
        try {
            // Undoes serialize in reverse order: URL-decode first, then turn the chars back into
            // the same bytes with ISO-8859-1.
            temp = URLDecoder.decode(uncode, "UTF-8");//二次解码结果（注意本句与上面对应）
            ByteArrayInputStream bais = new ByteArrayInputStream(temp.getBytes("ISO-8859-1"));//初始化字节写入流并写入（iso）
            ObjectInputStream objectInputStream = new ObjectInputStream(bais);//初始化操作流对象（注意本句与上面对应）
            result = objectInputStream.readObject();//输出结果
            objectInputStream.close();//关闭连接
            bais.close();//关闭字节写入流连接
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();//捕获异常
        } catch (ClassNotFoundException e) {
            e.printStackTrace();//捕获异常
        } catch (IOException e) {
            e.printStackTrace();//捕获异常
        }
        // Any decode or class-loading failure leaves result null, which getData replaces with the
        // default; the cast to A is unchecked, so a wrong type fails only where the caller uses
        // it.
        return (A) result;//返回还原结果
    }
}
