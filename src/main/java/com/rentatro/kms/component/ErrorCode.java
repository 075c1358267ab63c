/*
 * Defines integer outcome codes grouped by a leading prefix per area: ads start with 105,
 * authentication with 103, payment with 104, app manager with 107 and user features with 108. The
 * next two digits pick a sub-area, such as 10501 for banner ads or 10806 for account binding, and
 * the last three count entries within it. The set includes non-error events such as clicks, shows
 * and successful preloads alongside failures. No two constants share a value, so a code alone
 * identifies its case. Because these are compile-time constants, code compiled against them embeds
 * the numbers, and changing one needs those callers recompiled.
 */
package com.rentatro.kms.component;

public class ErrorCode {
    /**
     * This is the only ads code outside the per-format sub-ranges, sitting directly under 10500.
     */
    public static final int ADS_ERROR_UNKNOWN = 10500001;
    /**
     * The banner events occupy 10501001 to 10501006.
     */
    public static final int ADS_BANNER_CLICKED = 10501001;
    public static final int ADS_BANNER_RENDER_FAILED = 10501002;
    public static final int ADS_BANNER_PRELOAD_SUCCESS = 10501003;
    public static final int ADS_BANNER_CLOSED = 10501004;
    public static final int ADS_BANNER_SHOW = 10501005;
    public static final int ADS_BANNER_PRELOAD_FAILED = 10501006;
    /**
     * The interstitial events occupy 10502001 to 10502006.
     */
    public static final int ADS_INTERSTITIAL_CLICKED = 10502001;
    public static final int ADS_INTERSTITIAL_DISMISSED = 10502002;
    public static final int ADS_INTERSTITIAL_PRELOAD_SUCCESS = 10502003;
    public static final int ADS_INTERSTITIAL_SHOW = 10502004;
    public static final int ADS_INTERSTITIAL_LOAD_FAILED = 10502005;
    public static final int ADS_INTERSTITIAL_RENDER_FAILED = 10502006;
    /**
     * The reward video events occupy 10503001 to 10503009.
     */
    public static final int ADS_REWARD_VIDEO_CLICKED = 10503001;
    public static final int ADS_REWARD_VIDEO_CLOSED = 10503002;
    public static final int ADS_REWARD_VIDEO_PRELOAD_SUCCESS = 10503003;
    public static final int ADS_REWARD_VIDEO_SHOW = 10503004;
    public static final int ADS_REWARD_VIDEO_LOAD_FAILED = 10503005;
    public static final int ADS_REWARD_VIDEO_SKIPPED = 10503006;
    public static final int ADS_REWARD_VIDEO_COMPLETE = 10503007;
    public static final int ADS_REWARD_VIDEO_ERROR = 10503008;
    public static final int ADS_REWARD_VIDEO_GET_REVENUE_SUCCESS = 10503009;
    /**
     * The splash events occupy 10504001 to 10504009.
     */
    public static final int ADS_SPLASH_CLICKED = 10504001;
    public static final int ADS_SPLASH_CLOSED = 10504002;
    public static final int ADS_SPLASH_PRELOAD_FAILED = 10504003;
    public static final int ADS_SPLASH_SHOW = 10504004;
    public static final int ADS_SPLASH_LOAD_FAILED = 10504005;
    public static final int ADS_SPLASH_TIME_OVER = 10504006;
    public static final int ADS_SPLASH_TIMEOUT = 10504007;
    public static final int ADS_SPLASH_SKIP = 10504008;
    public static final int ADS_SPLASH_NO_ADS = 10504009;
    /**
     * The translate, identify and language-model codes share 10708 but are declared out of numeric
     * order: 10708002 is listed after 10708004.
     */
    public static final int APP_MANAGER_TRANSLATE_FAILED = 10708001;
    public static final int APP_MANAGER_LANGUAGE_MODEL_DOWNLOAD_FAILED = 10708003;
    public static final int APP_MANAGER_LANGUAGE_GET_DOWNLOADED_MODEL_FAILED = 10708004;
    public static final int APP_MANAGER_IDENTIFY_FAILED = 10708002;
    public static final int APP_MANAGER_LANGUAGE_MODEL_DELETE_FAILED = 10708005;
    /**
     * Download, install and URL resolution codes share 10709.
     */
    public static final int APP_MANAGER_DOWNLOAD_FAILED = 10709001;
    public static final int APP_MANAGER_INSTALL_FAILED = 10709002;
    public static final int APP_MANAGER_RESOLVE_URL_FAILED = 10709003;
    /**
     * Announcement codes use 10704, recharge codes 10706, A/B test codes 10710 and remote config
     * codes 10705, each numbered from 001.
     */
    public static final int APP_MANAGER_ANNOUNCEMENT_CHECK_FAILED = 10704001;
    public static final int APP_MANAGER_ANNOUNCEMENT_EMPTY = 10704002;
    public static final int APP_MANAGER_RECHARGE_INFO_CHECK_FAILED = 10706001;
    public static final int APP_MANAGER_RECHARGE_INFO_EMPTY = 10706002;
    public static final int APP_MANAGER_RECHARGE_INFO_ANALYSIS_ERROR = 10706003;
    public static final int APP_MANAGER_ABTEST_CHECK_FAILED = 10710001;
    public static final int APP_MANAGER_ABTEST_CHECK_ANALYSIS_ERROR = 10710002;
    public static final int APP_MANAGER_ABTEST_USER_NOT_LOGIN = 10710003;
    public static final int APP_MANAGER_ABTEST_KEY_NOT_FOUND = 10710004;
    public static final int APP_MANAGER_ABTEST_EXPERIMENT_VALUES_NOT_EXISTED = 10710005;
    public static final int APP_MANAGER_REMOTE_CONFIG_CHECK_FAILED = 10705001;
    public static final int APP_MANAGER_REMOTE_CONFIG_EMPTY = 10705002;
    public static final int APP_MANAGER_REMOTE_CONFIG_ANALYSIS_ERROR = 10705003;
    /**
     * Payment codes in 10401 run from 10401001 to 10401009 but are spread through the file;
     * 10401001 and 10401006 appear further down beside PAY_ERROR.
     */
    public static final int PAY_IAP_ORDER_INFO_EMPTY = 10401002;
    public static final int PAY_IAP_ORDER_INFO_ERROR = 10401003;
    public static final int PAY_IAP_CREATE_ORDER_FAILED = 10401004;
    public static final int PAY_IAP_CANCEL = 10401005;
    /**
     * Order replacement codes use their own sub-range, 10403.
     */
    public static final int PAY_REPLACE_ORDER_FAILED = 10403001;
    public static final int PAY_REPLACE_ORDER_IN_SDK_FAILED = 10403002;
    public static final int PAY_IAP_AGG_PAY_FAILED = 10401009;
    public static final int PAY_IAP_PAYVIEW_PARAMS_EMPTY = 10401008;
    public static final int PAY_IAP_XSDK_TIME_OUT = 10401007;
    /**
     * Each authentication case has its own sub-range: real-name 10304, token refresh 10303 and
     * login 10301.
     */
    public static final int AUTH_REAL_NAME_FAILED = 10304001;
    public static final int AUTH_REFRESH_TOKEN_FAILED = 10303001;
    public static final int AUTH_LOGIN_CANCEL = 10301002;
    public static final int AUTH_LOGIN_TIMEOUT = 10301003;
    public static final int AUTH_LOGIN_FAILED = 10301001;
    /**
     * Bind and unbind codes share 10806, with bind cases at 001 to 005 and unbind cases at 006 to
     * 008.
     */
    public static final int USER_BIND_ALREADY_BIND = 10806002;
    public static final int USER_BIND_CANCEL = 10806003;
    public static final int USER_BIND_NO_CHANNEL_CAN_BIND = 10806004;
    public static final int USER_BIND_THIRD_CHANNEL_ALREADY_BIND = 10806005;
    public static final int USER_BIND_FAILED = 10806001;
    public static final int USER_UNBIND_FAILED = 10806006;
    public static final int USER_UNBIND_NO_ACCOUNT_BINDED = 10806007;
    public static final int USER_UNBIND_CANCEL = 10806008;
    /**
     * AUTH_ERROR and USER_ERROR end in 00000, while PAY_ERROR ends in 000 inside the 10401
     * sub-range rather than sitting at 10400000.
     */
    public static final int AUTH_ERROR = 10300000;
    public static final int PAY_ERROR = 10401000;
    public static final int PAY_ERROR_NO_PLUGIN = 10401001;
    public static final int PAY_IAP_XSDK_PAY_FAILED = 10401006;
    public static final int USER_ERROR = 10800000;
    /**
     * The share codes occupy 10807001 to 10807007.
     */
    public static final int USER_SHARE_FAILED = 10807001;
    public static final int USER_SHARE_CANCEL = 10807002;
    public static final int USER_SHARE_PARAMS_ERROR = 10807003;
    public static final int USER_SHARE_CHANNEL_NOT_SUPPORT = 10807004;
    public static final int USER_SHARE_PLATFORM_IS_NULL = 10807005;
    public static final int USER_SHARE_MEDIA_TYPE_NOT_SUPPORT = 10807006;
    public static final int USER_SHARE_PLATFORM_NOT_INSTALL = 10807007;
    public static final int USER_REDEEM_CODE_FAILED = 10809001;
    /**
     * This code is alone in its sub-range and is the only one here whose last three digits exceed
     * 009.
     */
    public static final int USER_VOUCHER_GET_ERROR = 10801010;
}
