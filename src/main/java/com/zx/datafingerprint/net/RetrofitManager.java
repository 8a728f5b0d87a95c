/*
 * Builds a Retrofit instance on a fresh OkHttpClient on every call, adding OAuthInterceptor, BASIC
 * logging, a disk cache and 20-second timeouts. Each public overload records its arguments in the
 * static fields and hands them to create, which stores the result in retrofit and returns it. The
 * no-argument form reads the base URL from SharedPreferenceUtils under "baseUrl", falling back to
 * the last URL set.
 */
package com.zx.datafingerprint.net;

import android.util.Log;

import com.zx.datafingerprint.DFApplication;
import com.zx.datafingerprint.net.interceptor.OAuthInterceptor;
import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitManager {
    /**
     * Holds the last instance built; each call replaces it rather than reusing it.
     */
    private static Retrofit retrofit = null;
    //缓存目录名
    private final static String CACHE_NAME="retrofitcache";
    /**
     * Fallback base URL for overloads that take none; any overload that takes a URL replaces it
     * for later calls.
     */
    private static String IbaseUrl="http://203.0.113.10/";
    private static Map<String,String> mHeads;
    private static Map<String,String> mQuery;

    public static Retrofit getRetrofit(String baseUrl,Map<String,String> headMap){
        IbaseUrl=baseUrl;
        mHeads=headMap;
        mQuery=null;
        retrofit=create(baseUrl,headMap,null);
        return retrofit;
    }

    public static Retrofit getRetrofit(Map<String,String> headMap){
        mHeads=headMap;
        mQuery=null;
        retrofit=create(IbaseUrl,headMap,null);
        return retrofit;
    }

    /**
     * Query parameters take effect only when the header map is non-empty: getRetrofit(emptyMap,
     * {"a":"1"}) reaches create's header check with size 0 and gets an interceptor with neither
     * headers nor query.
     */
    public static Retrofit getRetrofit(Map<String,String> headMap,Map<String,String> querys){
        mHeads=headMap;
        mQuery=querys;
        retrofit=create(IbaseUrl,headMap,querys);
        return retrofit;
    }

    public static Retrofit getRetrofit(String baseUrl){
        IbaseUrl=baseUrl;
        mHeads=null;
        mQuery=null;
        retrofit=create(baseUrl,null,null);
        return retrofit;
    }

    /**
     * Goes through the one-argument overload, so it also clears the stored headers and query and
     * saves the resolved URL into IbaseUrl.
     */
    public static Retrofit getRetrofit(){
        //服务器地址可在设置 baseUrl 中指定
        retrofit=getRetrofit(SharedPreferenceUtils.getValue("baseUrl", IbaseUrl));
        return retrofit;
    }



    private static Retrofit create(String baseUrl,Map<String,String> headMap,Map<String,String> query){
        //创建OkhttpClient
        OkHttpClient.Builder builder=new OkHttpClient.Builder();
        HttpLoggingInterceptor loggingInterceptor=new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String s) {
                Log.e("TAG","message==== "+s);
            }
        });
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // The cache is a "retrofitcache" folder under the app's external cache directory, capped
        // at 1024 * 1024 * 50 = 52,428,800 bytes.
        File cacheFile = new File(DFApplication.getAppContext().getExternalCacheDir(), CACHE_NAME);
        Cache cache = new Cache(cacheFile, 1024 * 1024 * 50);
        // OkHttp runs application interceptors in the order they are added, so the logging
        // interceptor sees the request after OAuthInterceptor has rewritten it.
        if (headMap!=null&&headMap.size()>0){
            if (query!=null&&query.size()>0) {
                builder.addInterceptor(new OAuthInterceptor(headMap,query))
                        .addInterceptor(loggingInterceptor)
                        .cache(cache)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS);
            }else {
                builder.addInterceptor(new OAuthInterceptor(headMap))
                        .addInterceptor(loggingInterceptor)
                        .cache(cache)
                        .connectTimeout(20, TimeUnit.SECONDS)
                        .readTimeout(20, TimeUnit.SECONDS)
                        .writeTimeout(20, TimeUnit.SECONDS);
            }
        }else{
            builder.addInterceptor(new OAuthInterceptor())
                    .addInterceptor(loggingInterceptor)
                    .cache(cache)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(20, TimeUnit.SECONDS);
        }
        Log.e("TAG","baseUrl==== "+baseUrl);
        // Retrofit requires the base URL to end with "/", so a stored "baseUrl" without the slash
        // makes the build below throw.
        OkHttpClient httpClient=builder.build();
        //设置转换器
        retrofit=new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        return retrofit;
    }
}
