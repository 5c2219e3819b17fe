/*
 * Declares the backend's HTTP endpoints as a Retrofit interface; ApiClient.init creates its
 * implementation. Every method returns a Call whose body is a Result around the typed payload, or
 * Void when only success matters, and BaseCallback can unwrap it. Most calls pass the session
 * token as a query or form field. GET methods put their arguments in the URL query string, while
 * @FormUrlEncoded POST methods send them as a form body.
 */
package com.ts.transer.net;

import com.ts.transer.model.AppVersion;
import com.ts.transer.model.BoostInfo;
import com.ts.transer.model.ChatNumLeft;
import com.ts.transer.model.CheckInfo;
import com.ts.transer.model.City;
import com.ts.transer.model.EncodeInfo;
import com.ts.transer.model.FeedInfo;
import com.ts.transer.model.FeedList;
import com.ts.transer.model.MatchInfo;
import com.ts.transer.model.MessageInfo;
import com.ts.transer.model.MessageInfoList;
import com.ts.transer.model.MessageInfoSubList;
import com.ts.transer.model.NotificationInfoList;
import com.ts.transer.model.OrderInfo;
import com.ts.transer.model.PurchaseInfo;
import com.ts.transer.model.PurchaseInfoList;
import com.ts.transer.model.State;
import com.ts.transer.model.TokenInfo;
import com.ts.transer.model.UserInfo;
import com.ts.transer.model.UserInfoList;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * Sends the token as a query parameter; the reply's can_use and version fields come back in
     * AppVersion.
     */
    @GET("v3/app_version")
    Call<Result<AppVersion>> checkAppversion(@Query("token") String token);

    /**
     * ApiClient.revokeToken executes this synchronously with the stored token and secret, both
     * placed in the URL query.
     */
    @GET("v3/refresh_token")
    Call<Result<TokenInfo>> revokeToken(@Query("token") String token, @Query("secret") String secret);

    /**
     * States of one country; no token is sent.
     */
    @GET("v3/loc/state_list")
    Call<Result<List<State>>> listStates(@Query("country_id") String country_id);

    /**
     * Cities of one state id; no token is sent.
     */
    @GET("v3/loc/city_list")
    Call<Result<List<City>>> listCities(@Query("state_id") String state_id);

    /**
     * Needs no token; nickname, email, password and three photo strings go in the form body, and
     * Retrofit leaves null fields out of it.
     */
    @FormUrlEncoded
    @POST("v3/usr/add")
    Call<Result<UserInfo>> CreateUser(
            @Field("nickname") String nickname,
            @Field("email") String email,
            @Field("password") String password,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3
    );

    /**
     * Sends email, pass and nonce as query parameters of a GET.
     */
    @GET("v3/login")
    Call<Result<UserInfo>> LoginUser(
            @Query("email") String email,
            @Query("pass") String pass,
            @Query("nonce") String nonce
    );

    /**
     * Takes no arguments and returns an iv and key pair.
     */
    @GET("v3/app/pwd_encode_info")
    Call<Result<EncodeInfo>> GetPwdEncodeInfo();

    /**
     * No token needed; the reply carries a CheckInfo with an error string.
     */
    @GET("v3/usr/check_nickname")
    Call<Result<CheckInfo>> CheckNickname(
            @Query("nickname") String nickname
    );

    /**
     * Same shape as CheckNickname, for an email address.
     */
    @GET("v3/usr/check_email")
    Call<Result<CheckInfo>> CheckEmail(
            @Query("email") String email
    );

    /**
     * GET on the same path as ResetPwd; only the email is sent.
     */
    @GET("v3/usr/reset_password")
    Call<Result<Void>> ResetPwdSendCode(
            @Query("email") String email
    );

    /**
     * POST on the reset_password path; email, code and new password travel as form fields.
     */
    @FormUrlEncoded
    @POST("v3/usr/reset_password")
    Call<Result<Void>> ResetPwd(
            @Field("email") String email,
            @Field("code") String code,
            @Field("password") String password
    );

    /**
     * Void payload, so the caller only learns success or failure.
     */
    @GET("v3/logout")
    Call<Result<Void>> Logout(
            @Query("token") String token
    );

    /**
     * Sends one photo string with the token as form fields.
     */
    @FormUrlEncoded
    @POST("v3/usr/verify")
    Call<Result<Void>> verifyUser(
            @Field("token") String token,
            @Field("photo") String photo
    );

    /**
     * Returns the free chat count in ChatNumLeft.
     */
    @GET("v3/usr/left_chat_num")
    Call<Result<ChatNumLeft>> QueryLeftChatNum(
            @Query("token") String token
    );

    /**
     * Profile of the user the token belongs to.
     */
    @GET("v3/usr/self")
    Call<Result<UserInfo>> GetUserInfo(
            @Query("token") String token
    );

    /**
     * Profile of another user by numeric id.
     */
    @GET("v3/usr/info")
    Call<Result<UserInfo>> GetUserInfoById(
            @Query("token") String token,
            @Query("user_id") int user_id
    );

    /**
     * VIP products, wrapped in PurchaseInfoList.vips.
     */
    @GET("v3/vip/products")
    Call<Result<PurchaseInfoList>> GetVIPLevel(
            @Query("token") String token
    );

    /**
     * The Java parameter is named trx_id but is sent as product_id; the reply OrderInfo holds the
     * trx_id.
     */
    @GET("v3/vip/phurcase")
    Call<Result<OrderInfo>> RequestPay(
            @Query("token") String token,
            @Query("product_id") String trx_id
    );

    /**
     * Passes purchase_data, signature and trx_id in the URL query; Void payload.
     */
    @GET("v3/vip/gip_phurcase")
    Call<Result<Void>> VerifyGooglePay(
            @Query("token") String token,
            @Query("purchase_data") String purchase_data,
            @Query("signature") String signature,
            @Query("trx_id") String trx_id
    );

    /**
     * Strings filter by gender and location ids; page and per_page are primitive ints, so both are
     * always sent.
     */
    @GET("v3/feed/list")
    Call<Result<FeedList>> QueryFeedList(
            @Query("token") String token,
            @Query("gender") String gender,
            @Query("country_id") String country_id,
            @Query("state_id") String state_id,
            @Query("city_id") String city_id,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Same paging as QueryFeedList, without filters.
     */
    @GET("v3/feed/my_feeds")
    Call<Result<FeedList>> QueryMyFeedList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Like the unlike, report, block and delete calls below, sends the token plus feed_id as query
     * parameters with a Void payload.
     */
    @GET("v3/feed/like")
    Call<Result<Void>> FeedLike(
            @Query("token") String token,
            @Query("feed_id") int feed_id
    );

    /**
     * Reverses FeedLike for the same feed_id.
     */
    @GET("v3/feed/unlike")
    Call<Result<Void>> FeedUnLike(
            @Query("token") String token,
            @Query("feed_id") int feed_id
    );

    /**
     * Reports one feed by id.
     */
    @GET("v3/feed/report")
    Call<Result<Void>> ReportFeed(
            @Query("token") String token,
            @Query("feed_id") int feed_id
    );

    /**
     * Blocks one feed by id.
     */
    @GET("v3/feed/block")
    Call<Result<Void>> BlockFeed(
            @Query("token") String token,
            @Query("feed_id") int feed_id
    );

    /**
     * Deletes one feed by id.
     */
    @GET("v3/feed/delete_feed")
    Call<Result<Void>> DeleteFeed(
            @Query("token") String token,
            @Query("feed_id") int feed_id
    );

    /**
     * Posts content and four photo strings as form fields; null photos are left out.
     */
    @FormUrlEncoded
    @POST("v3/feed/new_feed")
    Call<Result<Void>> AddFeed(
            @Field("token") String token,
            @Field("content") String content,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3,
            @Field("photo_4") String photo_4
    );

    /**
     * One feed, with its comments paged by page and per_page.
     */
    @GET("v3/feed/detail")
    Call<Result<FeedInfo>> QueryFeedInfoDetail(
            @Query("token") String token,
            @Query("feed_id") int feed_id,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Strings filter by gender and location, ints bound age and set is_online; every int is always
     * sent, even when 0.
     */
    @GET("v3/usr/find")
    Call<Result<UserInfoList>> FindUserMain(
            @Query("token") String token,
            @Query("gender") String gender,
            @Query("country_id") String country_id,
            @Query("state_id") String state_id,
            @Query("city_id") String city_id,
            @Query("min_age") int min_age,
            @Query("max_age") int max_age,
            @Query("is_online") int is_online,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Same parameters as FindUserMain except verified takes the place of is_online.
     */
    @GET("v3/usr/search")
    Call<Result<UserInfoList>> SearchUserMain(
            @Query("token") String token,
            @Query("gender") String gender,
            @Query("country_id") String country_id,
            @Query("state_id") String state_id,
            @Query("city_id") String city_id,
            @Query("min_age") int min_age,
            @Query("max_age") int max_age,
            @Query("verified") int verified,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * The Java parameter user_id is sent as to_id; the reply MatchInfo carries is_match.
     */
    @GET("v3/action/like")
    Call<Result<MatchInfo>> LikeUser(
            @Query("token") String token,
            @Query("to_id") int user_id
    );

    /**
     * Paged users from the like_me_list path.
     */
    @GET("v3/action/like_me_list")
    Call<Result<UserInfoList>> QueryWhoLikeMe(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Sends the target as to_id, as the other action calls do.
     */
    @GET("v3/action/unlike")
    Call<Result<Void>> UnLikeUser(
            @Query("token") String token,
            @Query("to_id") int user_id
    );

    /**
     * Reports a user by to_id.
     */
    @GET("v3/action/report")
    Call<Result<Void>> ReportUser(
            @Query("token") String token,
            @Query("to_id") int user_id
    );

    /**
     * Blocks a user by to_id; UnBlockUser reverses it.
     */
    @GET("v3/action/block")
    Call<Result<Void>> BlockUser(
            @Query("token") String token,
            @Query("to_id") int user_id
    );

    /**
     * Reverses BlockUser for the same to_id.
     */
    @GET("v3/action/unblock")
    Call<Result<Void>> UnBlockUser(
            @Query("token") String token,
            @Query("to_id") int user_id
    );

    /**
     * Paged block list as UserInfoList.
     */
    @GET("v3/action/block_list")
    Call<Result<UserInfoList>> QueryBlockList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Paged chat sessions plus a match list, both in MessageInfoList.
     */
    @GET("v3/chat/list")
    Call<Result<MessageInfoList>> QueryMessage(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * The Java parameter with_id is sent as user_id; the reply MessageInfo holds the conv_id.
     */
    @GET("v3/chat/get_conv_id")
    Call<Result<MessageInfo>> QueryConvId(
            @Query("token") String token,
            @Query("user_id") int with_id
    );

    /**
     * Messages with one user, paged; min_id is an int, so it is always sent.
     */
    @GET("v3/chat/detail")
    Call<Result<MessageInfoSubList>> QueryMessageSubList(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page,
            @Query("with_id") int with_id,
            @Query("min_id") int min_id
    );

    /**
     * Deletes a conversation by conv_id.
     */
    @GET("v3/chat/delete")
    Call<Result<Void>> DeleteMessage(
            @Query("token") String token,
            @Query("conv_id") int conv_id
    );

    /**
     * Marks a conversation read by conv_id.
     */
    @GET("v3/chat/mark_read")
    Call<Result<Void>> markRead(
            @Query("token") String token,
            @Query("conv_id") int conv_id
    );

    /**
     * Deletes the token's account; Void payload.
     */
    @GET("v3/usr/delete")
    Call<Result<Void>> DeleteAccount(
            @Query("token") String token
    );

    /**
     * Old and new passwords travel as form fields.
     */
    @FormUrlEncoded
    @POST("v3/usr/change_password")
    Call<Result<Void>> ChangePassword(
            @Field("token") String token,
            @Field("old_password") String old_password,
            @Field("new_password") String new_password
    );

    /**
     * Adds comment text to feed_id as form fields.
     */
    @FormUrlEncoded
    @POST("v3/feed/new_comment")
    Call<Result<Void>> FeedComment(
            @Field("token") String token,
            @Field("feed_id") int feed_id,
            @Field("content") String content
    );

    /**
     * Feedback text with three photo strings in the form body.
     */
    @FormUrlEncoded
    @POST("v3/feedback")
    Call<Result<Void>> FeedBack(
            @Field("token") String token,
            @Field("content") String content,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3
    );

    /**
     * System messages come back in the same MessageInfoSubList shape as QueryMessageSubList.
     */
    @GET("v3/chat/sys_message")
    Call<Result<MessageInfoSubList>> QuerySystemMessageList(
            @Query("token") String token
    );

    /**
     * Deletes one system message by msg_id.
     */
    @GET("v3/chat/del_sysmsg")
    Call<Result<Void>> DeleteMessage_System(
            @Query("token") String token,
            @Query("msg_id") int msg_id
    );

    /**
     * Paged notifications, found in NotificationInfoList.buzz.
     */
    @GET("v3/chat/notification")
    Call<Result<NotificationInfoList>> QueryNotification(
            @Query("token") String token,
            @Query("page") int page,
            @Query("per_page") int per_page
    );

    /**
     * Java old_Email and new_Email are sent as old_email and new_email, along with the password.
     */
    @FormUrlEncoded
    @POST("v3/usr/change_email")
    Call<Result<Void>> ChangeEmail(
            @Field("token") String token,
            @Field("old_email") String old_Email,
            @Field("new_email") String new_Email,
            @Field("password") String password
    );

    /**
     * Sends bio as a form field.
     */
    @FormUrlEncoded
    @POST("v3/update/aboutme")
    Call<Result<Void>> UpdateAboutMe(
            @Field("token") String token,
            @Field("bio") String bio
    );

    /**
     * Sends relationship as an int code.
     */
    @GET("v3/update/relationship")
    Call<Result<Void>> UpdateRelationship(
            @Query("token") String token,
            @Query("relationship") int relationship
    );

    /**
     * Sends orientation as an int code.
     */
    @GET("v3/update/orientation")
    Call<Result<Void>> UpdateOrientation(
            @Query("token") String token,
            @Query("orientation") int orientation
    );

    /**
     * delete_photo_ids is one string, photo_cnt an int that is always sent, and nine photo slots
     * follow; Retrofit drops null photo fields from the form.
     */
    @FormUrlEncoded
    @POST("v3/update/photos")
    Call<Result<Void>> UpdateUserPhoto(
            @Field("token") String token,
            @Field("delete_photo_ids") String delete_photo_ids,
            @Field("photo_cnt") int photo_cnt,
            @Field("photo_1") String photo_1,
            @Field("photo_2") String photo_2,
            @Field("photo_3") String photo_3,
            @Field("photo_4") String photo_4,
            @Field("photo_5") String photo_5,
            @Field("photo_6") String photo_6,
            @Field("photo_7") String photo_7,
            @Field("photo_8") String photo_8,
            @Field("photo_9") String photo_9
    );

    /**
     * Overload on the same path sending only token and photo_1; Java picks it by argument count.
     */
    @FormUrlEncoded
    @POST("v3/update/photos")
    Call<Result<Void>> UpdateUserPhoto(
            @Field("token") String token,
            @Field("photo_1") String photo_1
    );

    /**
     * Sets the notification setting to an int value.
     */
    @GET("v3/update/notification")
    Call<Result<Void>> UpdateNotification(
            @Query("token") String token,
            @Query("value") int value
    );

    /**
     * Sends gender and age as ints, location ids and lookfor as strings, all as form fields.
     */
    @FormUrlEncoded
    @POST("v3/usr/more")
    Call<Result<Void>> UpdateUserDetails(
            @Field("token") String token,
            @Field("gender") int gender,
            @Field("age") int age,
            @Field("country_id") String country_id,
            @Field("state_id") String state_id,
            @Field("city_id") String city_id,
            @Field("lookfor") String lookfor
    );

    /**
     * Current boost state in BoostInfo.
     */
    @GET("v3/boost/boost_info")
    Call<Result<BoostInfo>> GetBoostInfo(
            @Query("token") String token
    );

    /**
     * Unlike GetVIPLevel, the products arrive as a bare List of PurchaseInfo rather than a
     * wrapper.
     */
    @GET("v3/boost/boost_list")
    Call<Result<List<PurchaseInfo>>> GetBoostLevel(
            @Query("token") String token
    );

    /**
     * As in RequestPay, the Java trx_id is sent as product_id.
     */
    @GET("v3/boost/google_boost_order")
    Call<Result<OrderInfo>> RequestPayBoost(
            @Query("token") String token,
            @Query("product_id") String trx_id
    );

    /**
     * The Java order_id is sent as trx_id, together with purchase_data and signature.
     */
    @GET("v3/boost/google_in_app_boost")
    Call<Result<Void>> VerifyGooglePayBoost(
            @Query("token") String token,
            @Query("purchase_data") String purchase_data,
            @Query("signature") String signature,
            @Query("trx_id") String order_id
    );

}
