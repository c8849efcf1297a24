/*
 * Holds the server base address, the endpoint paths, and the factories for HTTP clients and forms.
 * The base comes from the system property lanrovex.server, or a local default when that property
 * is not set. Every base constant below holds that same value, so one property points all traffic
 * at one server. Paths start with a slash and are appended to a base, as HttpRequestAPI does with
 * mTestYishengApi.
 */
package com.network;

import android.content.Context;

import com.gartenix.lib.http.AsyncHttpClient;
import com.gartenix.lib.http.RequestParams;

public class HttpManager {
    /**
     * Read once, when the class loads; setting the property later has no effect.
     */
    public static final String SERVER = System.getProperty("lanrovex.server", "http://localhost:8090");

    public static final String mTestYishengApi = SERVER;
    public static final String mTestHostApi = SERVER;
    public static final String mTestHtmlApi = SERVER;
    public static final String eYishengHtmlApi = SERVER;
    /**
     * The only full urls in this class: the two update config files on the same server.
     */
    public static final String DOCTOR_APP_UPDATE_CONFIG_URL = SERVER + "/update/doctor.xml";
    public static final String PATIENT_APP_UPDATE_CONFIG_URL = SERVER + "/update/patient.xml";

    public static final String mLogin = "/public/login";
    public static final String mgetToken = "/public/get_token";
    public static final String mRegister = "/public/register";
    public static final String doctorRegister = "/public/doctor_register";
    public static final String getRetrievePhoneCode = "/public/get_phone_code";
    public static final String mCheckPhone = "/public/check_phone";
    public static final String mPhone_verification_code_check = "/public/phone_verification_code_check";
    public static final String mCheckEmail = "/public/check_email";
    public static final String mEditPasswordApi = "/public/edit_password";
    public static final String mReportApi = "/public/report";
    public static final String mGetGroupUserInfoApi = "/public/get_group_user_info";
    public static final String mGetBalanceApi = "/public/get_balance";
    public static final String mGetCase = "/public/get_case";
    public static final String mUploadCase = "/public/upload_case";
    public static final String mUploadHead = "/public/upload_head";
    public static final String record = "/public/record";
    public static final String mMarkname = "/doctor/mark_name";
    public static final String mCheckBaseSrvPay = "/doctor/check_base_srv_pay";
    public static final String mgetPatientList = "/doctor/get_patient_list";
    public static final String mSetAttention = "/doctor/set_attention";
    public static final String mDeleteAttention = "/doctor/delete_attention";
    public static final String mgetBookingList = "/doctor/get_booking_list";
    public static final String mAidGetDoctorList = "/aid/get_doctor_list";
    public static final String mFindPatient = "/aid/find_patient";
    public static final String mGetDoctorList = "/patient/get_doctor_list";

    /**
     * The h5 paths come in doctor and helper variants side by side, and none of them is a full
     * url.
     */
    public static final String MY_HOSPITAL = "/h5/doctor/my_hospital";
    public static final String HELPER_MY_HOSPITAL = "/h5/helper/my_hospital";
    public static final String MY_CUSTOM = "/h5/doctor/my_custom";
    public static final String HELPER_MY_CUSTOM = "/h5/helper/my_custom";
    public static final String MY_MYHELPER = "/h5/doctor/my_helper";
    public static final String MY_HEALTH_INFO = "/h5/doctor/health_info";
    public static final String HELPER_MY_HEALTH_INFO = "/h5/helper/health_info";
    public static final String MY_MESSAGE = "/h5/doctor/message";
    public static final String HELPER_MY_MESSAGE = "/h5/helper/message";
    public static final String MY_INFO = "/h5/doctor/info";
    public static final String HELPER_INFO = "/h5/helper/info";

    /**
     * The context is ignored, and each call returns a new client rather than a shared one.
     */
    public static AsyncHttpClient getHttpClientInstance(Context context) {
        return new AsyncHttpClient();
    }

    /**
     * Returns an empty form; HttpRequestAPI adds every field itself.
     */
    public static RequestParams createBaseRequestParams() {
        return new RequestParams();
    }
}
