/*
 * Rewrites every outgoing request: it appends the configured query parameters to the URL, adds the
 * configured headers plus a "token" header read from SharedPreferenceUtils, and replaces
 * User-Agent with an escaped copy of the system "http.agent" property. After the call it
 * overwrites the response's Cache-Control with the request's own cache directives.
 */
package com.zx.datafingerprint.net.interceptor;

import android.text.TextUtils;

import com.zx.datafingerprint.utils.SharedPreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class OAuthInterceptor implements Interceptor{
    /**
     * The map given to a constructor is kept as is, not copied, and addDefaultHeader writes into
     * that same map on every request.
     */
    Map<String,String> mHeads = null;
    Map<String,String> mQuerys = null;

    public OAuthInterceptor(){
        mHeads = null;
        mQuerys = null;
    }

    public OAuthInterceptor(Map<String, String> mHeads) {
        this.mHeads = mHeads;
        this.mQuerys = null;
    }

    public OAuthInterceptor(Map<String, String> mHeads, Map<String, String> query) {
        this.mHeads = mHeads;
        this.mQuerys = query;
    }




    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request=chain.request();
        HttpUrl httpUrl=null;
        if (mQuerys!=null&&mQuerys.size()>0){
            HttpUrl.Builder builder1=request.url().newBuilder();
            for(Map.Entry<String,String> Entry : mQuerys.entrySet()) {
                builder1.addQueryParameter(Entry.getKey().toString(), Entry.getValue().toString());
            }
            httpUrl=builder1.build();
        }
        String mCache=request.cacheControl().toString();
        // This runs before the header check below, so the token is read again for each request and
        // mHeads always holds at least the "token" entry when that check runs.
        addDefaultHeader();
        Request.Builder builder=null;
        if (mHeads!=null&&mHeads.size()>0){
            if (httpUrl!=null) {
                builder = request.newBuilder().url(httpUrl);
            }else{
                builder = request.newBuilder();
            }
            if (mHeads != null && mHeads.size() > 0) {
                for (Map.Entry<String, String> Entry : mHeads.entrySet()) {
                    // addHeader appends rather than replaces, so a header that is already on the
                    // request keeps its old value next to this one.
                    builder.addHeader(Entry.getKey().toString(), Entry.getValue().toString());
                }
            }
            builder.method(request.method(), request.body());
        }else{
            if (httpUrl!=null) {
                builder = request.newBuilder().url(httpUrl).method(request.method(), request.body());
            }else{
                builder = request.newBuilder().method(request.method(), request.body());
            }
        }
        // Removing the header first leaves exactly one User-Agent, because addHeader on its own
        // would add a second value.
        builder.removeHeader("User-Agent");
        builder.addHeader("User-Agent", getUserAgent());

        String cookie = "";
        if (!TextUtils.isEmpty(cookie)) {
            builder.addHeader("cookie", cookie);
        }

        Request compressedRequest = builder.build();
        Response response = chain.proceed(compressedRequest);
        // header replaces any Cache-Control sent by the server with the request directives
        // captured before the call.
        Response.Builder build= response.newBuilder().header("Cache-Control", mCache);
        Response mResponse=build.build();
        return mResponse;
    }



    /**
     * 头信息中加入token头信息
     */
    private void addDefaultHeader() {
        if (mHeads==null){
            mHeads=new HashMap<String,String>();
        }
        mHeads.put("token",
                SharedPreferenceUtils.getValue("token", ""));

    }

    private static String getUserAgent() {
        String userAgent = System.getProperty("http.agent");
        if (TextUtils.isEmpty(userAgent)) {
            userAgent="";
        }else {
            userAgent=System.getProperty("http.agent");
        }
        StringBuilder sb=new StringBuilder();
        if (userAgent!=null) {
            for (int i = 0, length = userAgent.length(); i < length; i++) {
                char c=userAgent.charAt(i);
                if (c<='\u001f'||c>='\u007f') {
                    sb.append(String.format("\\u%04x",Integer.valueOf(c)));
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }
}
