/*
 * Retrofit interface with one form-encoded POST to the login path. It sends the userName and
 * password fields and parses the reply into a LoginRespone.
 */
package com.zx.datafingerprint;

import com.zx.datafingerprint.entities.LoginRespone;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiService {
    @FormUrlEncoded
    @POST("login")
    Call<LoginRespone> login(@Field("userName") String userName, @Field("password") String password);
}
