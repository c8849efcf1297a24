/*
 * Builds and sends the app's POST requests, one static method per server action, and hands each
 * reply to the caller's response handler; no method returns a result. Each method takes a client
 * from HttpManager.getHttpClientInstance(mContext), starts from
 * HttpManager.createBaseRequestParams(), adds its own keys, and posts. Most calls go to a path
 * joined onto one of two bases: mTestYishengApi, where most calls carry an auth token, or
 * mTestHostApi, where every call carries a fixed sign value. The two upload methods first decode,
 * downsample, compress and Base64-encode an image file. mContext is the only state the calls
 * share.
 */
package com.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.Base64;
import android.util.Log;

import com.gartenix.lib.http.AsyncHttpClient;
import com.gartenix.lib.http.AsyncHttpResponseHandler;
import com.gartenix.lib.http.JsonHttpResponseHandler;
import com.gartenix.lib.http.RequestParams;
import com.gartenix.lib.util.L;
import com.gartenix.lib.util.ValueStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * @Description: 存放app访问webapi的方法
 * @File: EyishengAPI.java
 */
public class EyishengAPI {
    /**
     * Every request method passes this to HttpManager.getHttpClientInstance. It is the only field
     * the class keeps, so every call reads the same value.
     */
    private static Context mContext;
    
    /**
     * 查询群成员列表
     * 
     * @param auth
     * @param gid
     * @param responseHandler
     */
    public static void getGroupMemberList(String auth, String gid,
            final AsyncHttpResponseHandler<?> responseHandler){
        // Unlike the other plain request methods, this body is wrapped in a try. If building the
        // params or posting throws, the exception is only printed and the handler receives no
        // callback.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        try {
            params.put("auth", auth);
            params.put("gid", gid);
            client.post(HttpManager.mTestYishengApi + "/public/get_group_member", params, responseHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 评价医生
     * 
     * @param auth
     * @param toid
     * @param star
     * @param content
     * @param timestamp
     * @param responseHandler
     */
    public static void setScore(String auth, String toid, String star, String content, String timestamp,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // star, content and timestamp are sent as the caller formatted them. Nothing here checks
        // their range or format before the post.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        params.put("toid", toid);
        params.put("star", star);
        params.put("content", content);
        params.put("timestamp", timestamp);
        client.post(HttpManager.mTestYishengApi + "/patient/do_comment", params, responseHandler);
    }
    
    /**
     * 查询易脉支付结果
     * 
     * @param refNo
     * @param responseHandler
     */
    public static void getQuickPayResult(String refNo,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // The sign and txnType values are fixed for this query. Only refNo varies, and it selects
        // which earlier payment the server reports on.
        params.put("sign", "SIGN_PLACEHOLDER_QUERY_DEAL_FLOW");
        params.put("txnType", "QP0001");
        params.put("refNo", refNo);
        client.post(HttpManager.mTestHostApi + "/trade/app/umbpayQueryDealFlow.htm", params, responseHandler);
        
    }
    
    /**
     * 发送快捷支付短信
     * 
     * @param userName
     * @param custId
     * @param custName
     * @param custIdNo
     * @param cardNo
     * @param bankNo
     * @param expiredDate
     * @param cvv2
     * @param amount
     * @param phoneNo
     * @param isFirst
     * @param isCredit
     * @param responseHandler
     */
    public static void quickMessage(String userName, String custId, String custName, String custIdNo, String cardNo,
            String bankNo, String expiredDate, String cvv2, String amount, String phoneNo,
            Boolean isFirst, Boolean isCredit, final AsyncHttpResponseHandler<?> responseHandler) {
        // The card fields sent depend on the two flags. For example, isFirst=true with
        // isCredit=false adds custIdNo and custIdType "0" but neither expiredDate nor cvv2.
        // isFirst=false with isCredit=true adds only cvv2. Both flags are Boolean objects, so a
        // null flag throws NullPointerException when it is unboxed, before any request is sent.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_AUTHENTICATION");
        params.put("userName", userName);
        params.put("custId", custId);
        params.put("custName", custName);
        // Identity fields go out only on a first use. custIdType is always "0" when present.
        if(isFirst) {
            params.put("custIdNo", custIdNo);
            params.put("custIdType", "0");
            // The expiry is sent only when the card is both new and a credit card. A known credit
            // card omits it.
            if(isCredit){
                params.put("expiredDate", expiredDate);
            }
        }
        params.put("cardNo", cardNo);
        params.put("bankNo", bankNo);
        // cvv2 is sent for every credit card, first use or not, so a credit-card caller must
        // always supply it.
        if(isCredit) {
            params.put("cvv2", cvv2);
        }
        params.put("amount", amount);
        params.put("phoneNo", phoneNo);
        client.post(HttpManager.mTestHostApi + "/trade/app/umbpayAuthentication.htm", params, responseHandler);
        
    }
    
    /**
     * 快捷支付
     * 
     * @param merOrderId
     * @param userName
     * @param custId
     * @param custName
     * @param custIdNo
     * @param cardNo
     * @param bankNo
     * @param amount
     * @param phoneNo
     * @param phoneVerCode
     * @param phoneToken
     * @param isFirst
     * @param isCredit
     * @param expiredDate
     * @param cvv2
     * @param responseHandler
     */
    public static void quickPay(String merOrderId, String userName, String custId,
            String custName, String custIdNo, String cardNo,
            String bankNo, String amount, String phoneNo, String phoneVerCode, String phoneToken,
            Boolean isFirst, Boolean isCredit, String expiredDate, String cvv2,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Sends the same conditional card fields as quickMessage, plus the order id, the SMS
        // verification code and its token. This method forwards phoneVerCode and phoneToken
        // unchanged and does not obtain them itself.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_CONSUMPTION");
        params.put("underThePlatform", "00");
        params.put("merOrderId", merOrderId);
        params.put("userName", userName);
        params.put("custId", custId);
        params.put("custName", custName);
        // Same flag rules as in quickMessage. A null isFirst or isCredit throws on unboxing before
        // the post.
        if(isFirst) {
            params.put("custIdNo", custIdNo);
            params.put("custIdType", "0");
            if(isCredit){
                params.put("expiredDate", expiredDate);
            }
        }
        params.put("cardNo", cardNo);
        params.put("bankNo", bankNo);
        if(isCredit) {
            params.put("cvv2", cvv2);
        }
        params.put("amount", amount);
        params.put("phoneNo", phoneNo);
        // saveCustFlag and subject are fixed values for every consumption request. Callers cannot
        // change them.
        params.put("saveCustFlag", "1");
        params.put("subject", "09");
        params.put("backUrl", "");
        params.put("phoneVerCode", phoneVerCode);
        params.put("phoneToken", phoneToken);
        client.post(HttpManager.mTestHostApi + "/trade/app/umbpayConsumption.htm", params, responseHandler);
        
    }
    
    /**
     * 添加银行卡
     * 
     * @param userId
     * @param userName
     * @param bankName
     * @param bankCard
     * @param userNumber
     * @param responseHandler
     */
    public static void addBankCard(String userId, String userName, String bankName, String bankCard, String userNumber,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // This shorter overload sends only the user and card identity fields. The longer overload
        // below posts to the same path with extra keys.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_BANK_CARD_ADD");
        params.put("underThePlatform", "00");
        params.put("userId", userId);
        params.put("userName", userName);
        params.put("bankName", bankName);
        params.put("bankCard", bankCard);
        // The userNumber parameter goes out under the key "idCard". Server-side code must look for
        // that key, not the parameter name.
        params.put("idCard", userNumber);
        client.post(HttpManager.mTestHostApi + "/account/app/bankCardAdd.htm", params, responseHandler);
        
    }
    
    /**
     * 删除银行卡
     * 
     * @param bankCardId
     * @param responseHandler
     */
    public static void deleteBankCard(String bankCardId,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_BANK_CARD_DELETE");
        params.put("underThePlatform", "00");
        // Only the card's id is sent. No user id accompanies it, so the id alone selects the card
        // to delete.
        params.put("bankCardId", bankCardId);
        client.post(HttpManager.mTestHostApi + "/account/app/bankCardDelete.htm", params, responseHandler);
        
    }
    
    /**
     * 添加银行卡
     * 
     * @param userId
     * @param userName
     * @param bankName
     * @param bankCard
     * @param userNumber
     * @param bankCode
     * @param mobile
     * @param custName
     * @param isCredit
     * @param responseHandler
     */
    public static void addBankCard(String userId, String userName, String bankName, String bankCard, String userNumber,
            String bankCode, String mobile, String custName, String isCredit,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Same endpoint and base keys as the shorter overload, plus bank code, mobile, customer
        // name and a credit flag. Here isCredit is a String, not the Boolean used by the payment
        // methods, so callers pass the server's text form directly.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_BANK_CARD_ADD");
        params.put("underThePlatform", "00");
        params.put("userId", userId);
        params.put("userName", userName);
        params.put("bankName", bankName);
        params.put("bankCard", bankCard);
        params.put("idCard", userNumber);
        params.put("bankCode", bankCode);
        params.put("mobile", mobile);
        params.put("custName", custName);
        params.put("isCredit", isCredit);
        client.post(HttpManager.mTestHostApi + "/account/app/bankCardAdd.htm", params, responseHandler);
        
    }
    
    /**
     * 查询银行卡
     * 
     * @param userId
     * @param userName
     * @param responseHandler
     */
    public static void getBankCardList(String userId, String userName,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // The user is named by both userId and userName. Both go out exactly as given.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_BANK_CARD_LIST");
        params.put("underThePlatform", "00");
        params.put("userId", userId);
        params.put("userName", userName);
        client.post(HttpManager.mTestHostApi + "/account/app/bankCardList.htm", params, responseHandler);
        
    }
    
    /**
     * 查询
     * 
     * @param responseHandler
     */
    public static void getTradeBank(
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        // Carries only the base params and the fixed sign. No user or filter fields are sent.
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_TRADE_BANK");
        client.post(HttpManager.mTestHostApi + "/trade/app/tradeBank.htm", params, responseHandler);
        
    }
    
    /**
     * 获取知识库列表
     * 
     * @param type
     * @param responseHandler
     */
    public static void getKnowledge(String type,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // page and rows are fixed at "1" and "2", so every call asks for the same first page.
        // Callers cannot page further. getFoundList and getAdvertisement post to this same path
        // with the type fixed at "10" and "12". Calling this with "10" therefore sends the same
        // keys and values as getFoundList.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_DISCOVERY_LIST");
        params.put("discoveryType", type);
        params.put("page", "1");
        params.put("rows", "2");
        client.post(HttpManager.mTestHostApi + "/product/app/getDiscoveryListNew.htm", params, responseHandler);
    }
    
    /**
     * 获取支付状态
     * 
     * @param prepayid
     * @param responseHandler
     */
    public static void getPayStatus(String prepayid,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_SCAN_PAY_QUERY");
        // The prepayid argument is sent under the key "jsonData". The name of the field does not
        // match what is put in it.
        params.put("jsonData", prepayid);
        client.post(HttpManager.mTestHostApi + "/trade/app/scanPayQuery.htm", params, responseHandler);
    }
    
    /**
     * 提交举报
     * 
     * @param auth
     * @param reportid
     * @param type
     * @param content
     * @param responseHandler
     */
    public static void setReport(String auth, String reportid, String type, String content,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        // The reported party's id travels under the key "by_report_id".
        params.put("by_report_id", reportid);
        params.put("type", type);
        params.put("content", content);
        client.post(HttpManager.mTestYishengApi + HttpManager.mReportApi, params, responseHandler);
    }
    
    /**
     * 设置密码
     * 
     * @param auth
     * @param old_pwd
     * @param new_pwd
     * @param responseHandler
     */
    public static void editPassword(String auth, String old_pwd, String new_pwd,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // The old and new passwords are put into the params exactly as received. No transformation
        // happens in this method.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        params.put("old_password", old_pwd);
        params.put("new_password", new_pwd);
        client.post(HttpManager.mTestYishengApi + HttpManager.mEditPasswordApi, params, responseHandler);
    }
    
    /**
     * 判断医生余额是否> 0
     * 
     * @param userId
     * @param userName
     * @param responseHandler
     */
    public static void getSendMessageIsHasGold(String userId, String userName,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Despite the method name, this posts the user's id and name to the account endpoint and
        // nothing more. Deciding whether the balance is above zero is left to whatever reads the
        // response in the handler.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_LOGIN_ACCOUNT");
        params.put("userId", userId);
        params.put("userName", userName);
        client.post(HttpManager.mTestHostApi + "/account/app/loginAccount.htm", params, responseHandler);
    }
    
    /**
     * 按输入字列表搜索
     * 
     * @param hospital_name
     * @param hospital_id
     * @param name
     * @param limit
     * @param page
     * @param auth
     * @param responseHandler
     */
    public static void getDoctorList(String hospital_name, String hospital_id,
            String name, String limit, String page, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Every filter, including limit and page, is a String. Numeric paging values must be
        // formatted by the caller.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("hospital_name", hospital_name);
        params.put("hospital_id", hospital_id);
        params.put("name", name);
        params.put("limit", limit);
        params.put("page", page);
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mGetDoctorList, params, responseHandler);
        
    }
    
    /**
     * 获取城市列表
     * 
     * @param city_id
     * @param auth
     * @param responseHandler
     */
    public static void getCityList(String city_id, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // city_id is forwarded unchanged, so it is the caller who decides which level of the city
        // list is requested.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("city_id", city_id);
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + "/patient/find_city", params, responseHandler);
        
    }
    
    /**
     * 按输入字搜索医院列表
     * 
     * @param city_id
     * @param name
     * @param auth
     * @param responseHandler
     */
    public static void getHospitalList(String city_id, String name, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Narrows hospitals by city and by the typed name. Both filters go to the server
        // unchanged.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("city_id", city_id);
        params.put("name", name);
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + "/patient/find_hospital", params, responseHandler);
        
    }
    
    /**
     * 获取群用户信息
     * 
     * @param id
     * @param type
     * @param auth
     * @param responseHandler
     */
    public static void getGroupUserInfo(String id, String type, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // The type value is forwarded unchanged. It tells the server how to interpret id.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        params.put("id", id);
        params.put("type", type);
        client.post(HttpManager.mTestYishengApi + HttpManager.mGetGroupUserInfoApi, params, responseHandler);
        
    }
    
    /**
     * 获取用户钱数
     * 
     * @param auth
     * @param responseHandler
     */
    public static void getUserGold(String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Sends only the auth token. The balance endpoint is chosen by HttpManager.mGetBalanceApi.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mGetBalanceApi, params, responseHandler);
        
    }
    
    /**
     * 获取病历照片
     * 
     * @param auth
     * @param year
     * @param responseHandler
     */
    public static void getDesPhoto(String auth, String year,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // This overload asks for the signed-in user's own records by year. The overload below adds
        // a "userid" key to ask for another patient's records from the same endpoint.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        params.put("year", year);
        client.post(HttpManager.mTestYishengApi + HttpManager.mGetCase, params, responseHandler);
        
    }
    
    /**
     * 获取指定患者的病历照片
     * 
     * @param patientid
     * @param auth
     * @param year
     * @param responseHandler
     */
    public static void getDesPhoto(String patientid, String auth, String year,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Posts to the same mGetCase path as the two-argument overload. The only difference is the
        // extra "userid" key built from patientid.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("userid", patientid);
        params.put("auth", auth);
        params.put("year", year);
        client.post(HttpManager.mTestYishengApi + HttpManager.mGetCase, params, responseHandler);
        
    }
    
    /**
     * desPhoto 保存诊间病历
     * 
     * @param auth
     * @param image1
     * @param name
     * @param responseHandler
     */
    public static void uploadDesPhoto(String auth, String image1, String name,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Uploads one image file as two Base64 JPEG strings, a full-quality copy and a
        // lower-quality copy. Before decoding, the file is sampled down so its pixel count stays
        // near a budget.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ByteArrayOutputStream thumbbaos = new ByteArrayOutputStream();
            Options options = new BitmapFactory.Options();
            // In bounds-only mode, decodeFile reads just the dimensions into options.outWidth and
            // options.outHeight. It allocates no pixels and returns null.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image1, options);
            // -1 means no minimum side length, and the budget is 800*1024 = 819200 pixels. For
            // example, a 4000x3000 file gives ceil(sqrt(12000000/819200)) = 4. A sample size of 4
            // decodes the image at 1000x750, which is 750000 pixels.
            options.inSampleSize = computeSampleSize(options, -1, 800 * 1024);
            // This flag must be cleared before the real decode. Otherwise both decodes below would
            // again return null with no pixels.
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = false;
            options.inPurgeable = true;
            // Gives the decoder a 16 KB scratch buffer to reuse while it reads the file.
            options.inTempStorage = new byte[16 * 1024];
            // Both decodes use the same options, so the thumbnail has the same pixel size as the
            // main bitmap. The two differ only in the JPEG quality chosen below. A file that
            // cannot be decoded yields null here, and the next line then throws into the catch.
            Bitmap bitmap = BitmapFactory.decodeFile(image1, options);
            Bitmap thumbBitmap = BitmapFactory.decodeFile(image1, options);
            // getByteCount is the in-memory size of the decoded pixels, not the length of the JPEG
            // that is sent. With the default ARGB_8888 config, a 1000x750 bitmap reports 3000000
            // bytes.
            int size = bitmap.getByteCount();
            // The main copy is compressed at quality 100 and the thumbnail at 60. Both streams are
            // in memory, so their byte arrays can be taken right after.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 60, thumbbaos);

            byte[] buffer = baos.toByteArray();
            byte[] thumbbuffer = thumbbaos.toByteArray();
            baos.close();
            thumbbaos.close();
            // Base64.DEFAULT wraps the output with line breaks. The encoded text is also about
            // four thirds the size of the JPEG bytes.
            String photo = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
            String thumbPhoto = Base64.encodeToString(thumbbuffer, 0, thumbbuffer.length, Base64.DEFAULT);
            params.put("auth", auth);
            params.put("filename", name);
            params.put("filesize", String.valueOf(size));
            // The extension is fixed at "jpg", which matches the JPEG format used by both compress
            // calls above.
            params.put("fileext", "jpg");
            params.put("data", photo);
            params.put("small", thumbPhoto);
            client.post(HttpManager.mTestYishengApi + HttpManager.mUploadCase, params, responseHandler);
        } catch (Exception e) {
            // This catches every failure, including a null bitmap when the file cannot be decoded.
            // No request is posted, so the handler is told of the failure here.
            e.printStackTrace();
            responseHandler.onFailure(e, null);
        }
    }
    
    /**
     * 上传头像，所有尺寸都使用image1
     * 
     * @param auth
     * @param image1
     * @param image2
     * @param image3
     * @param image4
     * @param responseHandler
     */
    public static void uploadHeadImage(String auth, String image1, String image2, String image3, String image4,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Only image1 is read. It is encoded once as PNG, and that one string fills all four size
        // keys, so the request carries four identical copies.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The same bounds-only probe and 819200-pixel budget as in uploadDesPhoto. A 4000x3000
            // source is therefore decoded at 1000x750.
            BitmapFactory.decodeFile(image1, options);
            options.inSampleSize = computeSampleSize(options, -1, 800 * 1024);
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = false;
            options.inPurgeable = true;
            options.inTempStorage = new byte[16 * 1024];
            Bitmap bitmap = BitmapFactory.decodeFile(image1, options);
            
            // PNG is lossless, so Android ignores the quality argument for it. The output can be
            // much larger than a JPEG of the same bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // The bitmap is released as soon as its bytes are in baos. It must not be touched
            // after this line.
            bitmap.recycle();
            
            byte[] buffer = baos.toByteArray();
            baos.close();
            String photo = Base64.encodeToString(buffer, 0, buffer.length, Base64.DEFAULT);
            params.put("auth", auth);
            // The same encoded string goes under every size key. The server receives one picture
            // for all four sizes.
            params.put("image180", photo);
            params.put("image90", photo);
            params.put("image45", photo);
            params.put("image30", photo);
        } catch (IOException e) {
            e.printStackTrace();
            
        }
        
        client.post(HttpManager.mTestYishengApi + HttpManager.mUploadHead, params, responseHandler);
        
    }
    
    /**
     * 计算图片采样率：不超过8时取2的幂，否则取8的倍数
     */
    public static int computeSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        // Rounds the initial estimate up. Estimates up to 8 become the next power of two, and
        // larger ones become the next multiple of 8.
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        // Power-of-two branch: 3 becomes 4, 5 becomes 8, and 8 stays 8. The loop starts at 1, so
        // an estimate of 0 still returns 1.
        if(initialSize <= 8) {
            roundedSize = 1;
            while(roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Integer division rounds up to a multiple of 8. For example, 11 gives (11+7)/8*8 =
            // 16, and 17 gives 24.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }
    
    /**
     * lowerBound is the smallest sample size that brings width*height within maxNumOfPixels.
     * upperBound is the largest one that keeps both sides at least minSideLength. Either limit is
     * switched off by passing -1.
     */
    private static int computeInitialSampleSize(Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // The division runs in double, so a zero budget does not throw.
        int lowerBound =
                (maxNumOfPixels == -1) ? 1 : (int)Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // With no minimum side, the ceiling is a fixed 128.
        int upperBound = (minSideLength == -1) ? 128 : (int)Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        // When the two limits conflict, the pixel budget wins. For example, with a 1000x1000
        // source, a budget of 10000 pixels and a minimum side of 200, lowerBound is 10 and
        // upperBound is 5, so the method returns 10.
        if(upperBound < lowerBound) {
            return lowerBound;
        }
        // With no limits at all, no downsampling is done. With only a pixel budget, as in both
        // upload methods, the lower bound is used. With a minimum side, the upper bound is used: a
        // 4000x3000 source with minSideLength 500 gives min(8, 6) = 6, which computeSampleSize
        // then rounds to 8.
        if((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if(minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
    
    /**
     * 用户登录
     * 
     * @param loginName
     * @param password
     * @param responseHandler
     */
    public static void login(String loginName, String password,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // Sends the credentials with no auth key. The server checks them at HttpManager.mLogin.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("username", loginName);
        params.put("password", password);
        client.post(HttpManager.mTestYishengApi + HttpManager.mLogin, params, responseHandler);
        
    }
    
    /**
     * 获取用户的token
     * 
     * @param eauth
     * @param responseHandler
     */
    public static void getToken(String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // The eauth argument is sent under the plain "auth" key, the same key the other
        // mTestYishengApi calls use.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mgetToken, params, responseHandler);
        
    }
    
    /**
     * 注册
     * 
     * @param username
     * @param yanzheng
     * @param sex
     * @param disease
     * @param birthday
     * @param realname
     * @param nickname
     * @param isExpense
     * @param responseHandler
     */
    public static void register(String username, String yanzheng, String sex, String disease, String birthday,
            String realname, String nickname, String isExpense,
            final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Writes only the disease argument to the log under a fixed tag. It has no effect on the
        // request.
        L.et("inwatch_regist", disease);
        params.put("telphone", username);
        params.put("nickname", nickname);
        params.put("realname", realname);
        params.put("sex", sex);
        params.put("birthday", birthday);
        params.put("disease", disease);
        // isExpense goes out as "is_own" and the yanzheng code as "verify_code". The server-side
        // keys differ from the parameter names.
        params.put("is_own", isExpense);
        params.put("verify_code", yanzheng);
        client.post(HttpManager.mTestYishengApi + HttpManager.mRegister, params, responseHandler);
    }
    
    /**
     * 医生注册
     * 
     * @param phone
     * @param realname
     * @param hospital
     * @param hospital_id
     * @param profession_id
     * @param visit_type
     * @param offices
     * @param email
     * @param responseHandler
     */
    public static void doctorRegister(String phone, String realname, String hospital, String hospital_id,
            String profession_id, String visit_type, String offices, String email,
            final AsyncHttpResponseHandler<?> responseHandler) {
        
        // Sends the doctor's profile fields as given. None of them, such as hospital_id or
        // profession_id, is checked or converted here.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        params.put("telphone", phone);
        params.put("realname", realname);
        params.put("hospital", hospital);
        params.put("hospital_id", hospital_id);
        params.put("profession_id", profession_id);
        params.put("visit_type", visit_type);
        params.put("offices", offices);
        params.put("email", email);
        client.post(HttpManager.mTestYishengApi + HttpManager.doctorRegister, params, responseHandler);
    }
    
    /**
     * 获取手机验证码
     * 
     * @param phone
     * @param responseHandler
     */
    public static void getPhoneCode(String phone, final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        params.put("telphone", phone);
        // Type "1" selects this code request. getRetrievePhoneCode posts to the same
        // HttpManager.getRetrievePhoneCode path with type "2", and that type value is the only
        // difference between the two calls.
        params.put("type", "1");
        client.post(HttpManager.mTestYishengApi + HttpManager.getRetrievePhoneCode, params, responseHandler);
    }
    
    /**
     * 验证手机号
     * 
     * @param phone
     * @param responseHandler
     */
    public static void checkPhone(String phone, final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        // This call uses the key "phone", while the other phone-related methods here send
        // "telphone".
        params.put("phone", phone);
        client.post(HttpManager.mTestYishengApi + HttpManager.mCheckPhone, params, responseHandler);
    }
    
    /**
     * 验证手机验证码
     * 
     * @param telphone
     * @param code
     * @param responseHandler
     */
    public static void checkPhoneCode(String telphone, String code, final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        // Sends the number together with the code the user typed, so the server can match the two.
        params.put("telphone", telphone);
        params.put("code", code);
        client.post(HttpManager.mTestYishengApi + HttpManager.mPhone_verification_code_check,
                params, responseHandler);
    }
    
    /**
     * 验证邮箱
     * 
     * @param email
     * @param responseHandler
     */
    public static void checkEmail(String email, final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        // Only the address is sent. Whether it is acceptable is decided from the server's reply.
        params.put("email", email);
        client.post(HttpManager.mTestYishengApi + HttpManager.mCheckEmail, params, responseHandler);
    }
    
    /**
     * 重置密码
     * 
     * @param number
     * @param code
     * @param responseHandler
     */
    public static void setRetrievePwd(String number, String code,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        // Only the phone number and the verification code are sent. No new password is part of
        // this request.
        params.put("telphone", number);
        params.put("code", code);
        client.post(HttpManager.mTestYishengApi + "/public/reset_password", params, responseHandler);
    }
    
    /**
     * 获取修改密码手机验证码
     * 
     * @param phone
     * @param responseHandler
     */
    public static void getRetrievePhoneCode(String phone, final AsyncHttpResponseHandler<?> responseHandler) {
        
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        
        params.put("telphone", phone);
        // Type "2" distinguishes this password-change code from the registration code that
        // getPhoneCode requests with type "1".
        params.put("type", "2");
        client.post(HttpManager.mTestYishengApi + HttpManager.getRetrievePhoneCode, params, responseHandler);
    }
    
    /**
     * 月收入
     * 
     * @param userId
     * @param userName
     * @param month
     * @param responseHandler
     */
    public static void getDoctorIncome(String userId, String userName, String month,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Uses the same sign-plus-"underThePlatform" pattern as the bank-card calls. The month
        // value is forwarded unchanged.
        params.put("sign", "SIGN_PLACEHOLDER_DOCTOR_INCOME");
        params.put("underThePlatform", "00");
        params.put("userId", userId);
        params.put("userName", userName);
        params.put("month", month);
        
        client.post(HttpManager.mTestHostApi + "/account/app/doctorIncomeByMonth.htm",
                params, responseHandler);
    }
    
    /**
     * 获取发现列表
     * 
     * @param responseHandler
     */
    public static void getFoundList(
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_DISCOVERY_LIST");
        // Same endpoint and fixed paging as getKnowledge, with the discovery type fixed at "10".
        params.put("discoveryType", "10");
        params.put("page", "1");
        params.put("rows", "2");
        client.post(HttpManager.mTestHostApi + "/product/app/getDiscoveryListNew.htm", params, responseHandler);
    }
    
    /**
     * 获取广告列表
     * 
     * @param responseHandler
     */
    public static void getAdvertisement(
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("sign", "SIGN_PLACEHOLDER_DISCOVERY_LIST");
        // Same request as getFoundList except that the discovery type is "12".
        params.put("discoveryType", "12");
        params.put("page", "1");
        params.put("rows", "2");
        
        client.post(HttpManager.mTestHostApi + "/product/app/getDiscoveryListNew.htm", params,
                responseHandler);
    }
    
    /**
     * 选择医生
     * 
     * @param doctorid
     * @param auth
     * @param responseHandler
     */
    public static void selectDoctor(String doctorid, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Binds the signed-in user, named by auth, to the given doctor id.
        params.put("doctorid", doctorid);
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + "/patient/binding_doctor", params,
                responseHandler);
    }
    
    /**
     * 获取红包
     * 
     * @param userId
     * @param userName
     * @param code
     * @param responseHandler
     */
    public static void getRuby(String userId, String userName, String code,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Logs the user id, the user name and the code, joined by "===", at error level before the
        // request is built.
        Log.e("e", userId + "===" + userName + "===" + code);
        params.put("userId", userId);
        params.put("userName", userName);
        params.put("sign", "SIGN_PLACEHOLDER_RED_ENVELOPE");
        params.put("randomCode", code);
        
        client.post(HttpManager.mTestHostApi + "/product/app/checkRedEnvelope.htm", params,
                responseHandler);
    }
    
    /**
     * 设置备注名
     * 
     * @param userId
     * @param markName
     * @param auth
     * @param responseHandler
     */
    public static void markName(String userId, String markName, String auth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // The target user's id goes under "userid" and the chosen display name under "alias".
        params.put("userid", userId);
        params.put("alias", markName);
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mMarkname, params, responseHandler);
    }
    
    /**
     * 添加用户流量统计
     * 
     * @param phone
     * @param mac
     * @param modelid
     * @param app
     * @param username
     * @param login
     * @param type
     * @param site
     * @param handle
     * @param timestamp
     * @param responseHandler
     */
    public static void record(String phone, String mac, int modelid, int app, String username, int login, int type,
            String site,
            String handle, long timestamp,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // The user id is read from ValueStorage twice, once for this log line and once for the
        // param below. A value stored under "user_id" between the two reads would make the logged
        // id differ from the one sent.
        L.dt("record_tag", ValueStorage
                .getString("user_id", "") + "===" + phone + "==" + mac
                + "==" + modelid + "==" + app + "==" + username
                + "==login:===" + login + "==" + type + "==" + site + "==" + handle
                + "==" + timestamp);
        // The user id comes from ValueStorage, not from the arguments. system is fixed at "1" for
        // every record.
        params.put("userid", ValueStorage.getString("user_id", ""));
        params.put("system", "1");
        params.put("phone", phone);
        params.put("mac", mac);
        // The int and long arguments are turned into strings by concatenation with "". For
        // example, a modelid of 3 is sent as "3", and the timestamp is sent as its decimal digits.
        params.put("modelid", "" + modelid);
        params.put("app", "" + app);
        params.put("username", username);
        params.put("login", "" + login);
        params.put("type", "" + type);
        params.put("site", site);
        params.put("handle", handle);
        params.put("timestamp", "" + timestamp);
        
        client.post(HttpManager.mTestYishengApi + HttpManager.record, params, responseHandler);
    }
    
    /**
     * 设置基础相关支付接口
     * 
     * @param _type
     * @param _auth
     * @param _responeHandler
     */
    public static void setReceiveBaseSrvPay(String _type, String _auth,
            final JsonHttpResponseHandler _responeHandler) {
        
        // Unlike the other methods, this one requires a JsonHttpResponseHandler. Callers cannot
        // pass other handler types here.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("type", _type);
        params.put("auth", _auth);
        
        client.post(HttpManager.mTestYishengApi + HttpManager.mCheckBaseSrvPay,
                params, _responeHandler);
    }
    
    /**
     * 获取患者列表
     * 
     * @param page
     * @param limit
     * @param doctorid
     * @param eauth
     * @param responseHandler
     */
    public static void getPatientList(String page, String limit, String doctorid, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // page, limit and doctorid go out as strings exactly as the caller formatted them.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("page", page);
        params.put("limit", limit);
        params.put("doctorid", doctorid);
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mgetPatientList, params, responseHandler);
    }
    
    /**
     * 关注患者
     * 
     * @param patientid
     * @param eauth
     * @param responseHandler
     */
    public static void setPatientAttention(String patientid, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        // setPatientAttention and delPatientAttention send identical keys. They differ only in the
        // endpoint constant, mSetAttention or mDeleteAttention.
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", eauth);
        params.put("patientid", patientid);
        client.post(HttpManager.mTestYishengApi + HttpManager.mSetAttention, params, responseHandler);
    }
    
    /**
     * 取消关注患者
     * 
     * @param patientid
     * @param eauth
     * @param responseHandler
     */
    public static void delPatientAttention(String patientid, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", eauth);
        params.put("patientid", patientid);
        client.post(HttpManager.mTestYishengApi + HttpManager.mDeleteAttention, params, responseHandler);
    }
    
    /**
     * 获取预约列表
     * 
     * @param doctorid
     * @param eauth
     * @param responseHandler
     */
    public static void getBookingList(String doctorid, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Sends the doctor id and auth. The booking list is selected by doctorid.
        params.put("doctorid", doctorid);
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mgetBookingList, params, responseHandler);
    }
    
    /**
     * 确认预定
     * 
     * @param id
     * @param responseHandler
     */
    public static void sureBooking(String id,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Logs the booking id at error level before the request is built.
        L.et("id", id);
        
        params.put("sign", "SIGN_PLACEHOLDER_ENSURE_SUBSCRIBE");
        params.put("id", id);
        client.post(HttpManager.mTestHostApi + "/product/app/doctorEnsureSubscribe.htm", params, responseHandler);
    }
    
    /**
     * 取消预定
     * 
     * @param id
     * @param responseHandler
     */
    public static void cancleBooking(String id,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Same single id key as sureBooking. A different sign value and path turn the request into
        // a cancellation.
        params.put("sign", "SIGN_PLACEHOLDER_CANCEL_SUBSCRIBE");
        params.put("id", id);
        client.post(HttpManager.mTestHostApi + "/product/app/doctorCancelSubscribe.htm", params, responseHandler);
    }
    
    /**
     * 获取管理助手列表
     * 
     * @param eauth
     * @param responseHandler
     */
    public static void mAidGetDocotorList(String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Sends only the auth token to HttpManager.mAidGetDoctorList.
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mAidGetDoctorList, params, responseHandler);
    }
    
    /**
     * 按疾病查找患者
     * 
     * @param disease
     * @param eauth
     * @param responseHandler
     */
    public static void mFindPatientByDisease(String disease, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // mFindPatientByDisease and mFindPatientByName post to the same mFindPatient path. They
        // differ only in whether the search term travels under "disease" or under "name".
        params.put("disease", disease);
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mFindPatient, params, responseHandler);
    }
    
    /**
     * 按病人名字查找患者
     * 
     * @param name
     * @param eauth
     * @param responseHandler
     */
    public static void mFindPatientByName(String name, String eauth,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("name", name);
        params.put("auth", eauth);
        client.post(HttpManager.mTestYishengApi + HttpManager.mFindPatient, params, responseHandler);
    }

    /**
     * 获取必须显示的联系人及群的IM信息
     */
    public static void getIMMessage(String auth, java.util.List<java.util.Map<String, String>> infos,
            final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        params.put("auth", auth);
        // The list of maps is serialized into one JSON array string and sent as a single form
        // value. Entries keep their list order.
        params.put("infos", new org.json.JSONArray(infos).toString());
        client.post(HttpManager.mTestYishengApi + "/public/get_im_message", params, responseHandler);
    }

    /**
     * 首次登录后发送自动消息
     */
    public static void sendAutoMessage(String auth, final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        RequestParams params = HttpManager.createBaseRequestParams();
        // Sends only the auth token. The server decides which message to send.
        params.put("auth", auth);
        client.post(HttpManager.mTestYishengApi + "/doctor/send_auto_message", params, responseHandler);
    }

    /**
     * 登录回调地址
     */
    public static void regixCallBack(String url, final AsyncHttpResponseHandler<?> responseHandler) {
        AsyncHttpClient client = HttpManager.getHttpClientInstance(mContext);
        // The caller supplies the whole URL, so no base address is prepended, unlike in every
        // other method here. Only the base request params are posted.
        client.post(url, HttpManager.createBaseRequestParams(), responseHandler);
    }
}
