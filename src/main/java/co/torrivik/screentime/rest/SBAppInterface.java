/*
 * Retrofit interface declaring the form-encoded POST calls the app makes. Retrofit builds the
 * implementation, and each method returns a Call that the caller must execute or enqueue. Most
 * account calls parse the reply into LoginResponse. The receipt, news-subscription and siteverify
 * calls return the raw ResponseBody for the caller to read. Paths are relative, so they resolve
 * against the base URL given to the Retrofit builder.
 */
package co.torrivik.screentime.rest;

import co.torrivik.screentime.models.LoginResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface SBAppInterface {

    @FormUrlEncoded
    @POST("Login/index_post")
    Call<LoginResponse> login(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("Registration/index_post")
    Call<LoginResponse> register(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("ForgotPin/index_post")
    Call<LoginResponse> forgetPin(@Field("email") String email);

    @FormUrlEncoded
    @POST("EditProfile/index_post")
    Call<LoginResponse> editProfile(@Field("email") String email, @Field("firstname") String firstname, @Field("id") String id);

    @FormUrlEncoded
    @POST("ResetPin/index_post")
    Call<LoginResponse> resetPin(@Field("id") String id, @Field("pin") String pin);

    @FormUrlEncoded
    @POST("EditProfile/index_post")
    Call<LoginResponse> uploadToken(@Field("firebase_key") String firebase_key, @Field("id") String id);

    @FormUrlEncoded
    @POST("verifyAndroidRecepitReal.php")
    Call<ResponseBody> verifyAndroidRecepitReal(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("changeNewsSubStatus.php")
    Call<ResponseBody> changeNewsSubStatus(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("siteverify")
    Call<ResponseBody> captchRefresh(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("RequestFeature/index_post")
    Call<LoginResponse> requestFeture(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("ForgotPassword/index_post")
    Call<LoginResponse> forgetPwd(@Field("email") String email);

    @FormUrlEncoded
    @POST("ResetPassword/index_post")
    Call<LoginResponse> resetPwd(@FieldMap Map<String, String> fields);

}
