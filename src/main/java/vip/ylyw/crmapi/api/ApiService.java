/*
 * Declares the app's server endpoints as a Retrofit interface: each method becomes a POST to a
 * path relative to the Retrofit instance's base URL, and each @Field parameter becomes one named
 * field of the request body. Every call returns a Flowable of JsonResult, and with an RxJava call
 * adapter the request is sent only when that Flowable is subscribed. Most endpoints take the
 * garden id and token together, so callers need both after logging in. The login, SMS and
 * account-recovery calls take neither, and getPark takes only the token.
 */
package vip.ylyw.crmapi.api;

import io.reactivex.Flowable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import vip.ylyw.crmapi.api.models.results.JsonResult;

public interface ApiService {

    @FormUrlEncoded
    @POST("Crm/Home/center")
    Flowable<JsonResult> user(@Field("garden_id") String gardenId, @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Home/homeMenu")
    Flowable<JsonResult> homeMenu(@Field("garden_id") String gardenId, @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Home/bottomMenu")
    Flowable<JsonResult> bottomMenu(@Field("garden_id") String gardenId, @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Home/getPark")
    Flowable<JsonResult> getPark(@Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Login/loginPost")
    Flowable<JsonResult> login(@Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("Crm/Message/setAllRead")
    Flowable<JsonResult> setAllRead(
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Message/setRead")
    Flowable<JsonResult> setRead(
            @Field("id") String id,
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Home/todaySynchro")
    Flowable<JsonResult> todaySchedule(
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Home/synchroStatus")
    Flowable<JsonResult> synchroStatus(
            @Field("s_id") String sId,
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    /**
     * page and limit are ints, but they are posted as their decimal text: page 2 with limit 20
     * sends page=2&limit=20 alongside the garden id and token.
     */
    @FormUrlEncoded
    @POST("Crm/Message/messageList")
    Flowable<JsonResult> messageList(
            @Field("page") int page,
            @Field("limit") int limit,
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    @FormUrlEncoded
    @POST("Crm/Login/sms_send")
    Flowable<JsonResult> sendSmsCode(
            @Field("username") String username,
            @Field("tel") String mobile);

    @FormUrlEncoded
    @POST("Crm/Login/passwordPost")
    Flowable<JsonResult> resetPassword(
            @Field("username") String username,
            @Field("password") String oldPwd,
            @Field("new_password") String newPwd,
            @Field("tel") String mobile,
            @Field("code") String code);

    @FormUrlEncoded
    @POST("Crm/Login/setInfo")
    Flowable<JsonResult> forgotAccount(
            @Field("garden_name") String gardenName,
            @Field("tel") String mobile,
            @Field("name") String account,
            @Field("remark") String text);

    @FormUrlEncoded
    @POST("Crm/Login/forget")
    Flowable<JsonResult> forget(
            @Field("username") String username,
            @Field("tel") String mobile,
            @Field("code") String code);

    @FormUrlEncoded
    @POST("Crm/Message/messageCount")
    Flowable<JsonResult> messageCount(
            @Field("garden_id") String gardenId,
            @Field("token") String token);

    /**
     * Annotation order does not matter to Retrofit, so this is the same form-encoded POST as the
     * others.
     */
    @POST("Crm/Login/setPushid")
    @FormUrlEncoded
    Flowable<JsonResult> setPushId(@Field("push_id") String pushId, @Field("token") String token);

    @POST("Crm/Login/check_version_android")
    Flowable<JsonResult> checkVersion(@Body Map<String, String> params);
}
