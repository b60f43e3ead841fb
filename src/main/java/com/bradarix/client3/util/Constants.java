/*
 * Holds shared constant values, which as interface fields are implicitly public static final. They
 * cover server host names and the default host, numeric settings, the reply-map keys that
 * RestTemplateUtil.sendAudit reads, built-in message texts, integer flag codes for server replies,
 * and the two sync-frequency codes given to AuditTypes.
 */
package com.bradarix.client3.util;

public interface Constants {

    String WEB_KEY_SEED = "YOUR_WEB_KEY_SEED";
    boolean LOCAL = false;
    String PUBLISHER_ID = "YOUR_PUBLISHER_ID";
    String AD_SPACE_ID = "YOUR_AD_SPACE_ID";
    boolean REFRESH_AD = false;
    int REFRESH_INTERVAL = 60;
    int m_large_size = 100;
    int m_small_size = 30;
    int m_show_banner_view_others = 1;
    int m_show_banner_view_china = 30;
    String COM_SMAATO_DEMOAPP = "com.bradarix.client";
    String m_url_local = "192.168.1.151:8090";
    String m_url_cloud = "www.wordsearch.example";
    /**
     * getServerName returns this host whenever backupSite is true, and
     * SERVER_SHARE_MESSAGE_ADDRESS points at the same host.
     */
    String m_url_cloud_backup = "backup.wordsearch.example";
    /**
     * This is the default host, used when backupSite is false and CachedObjects holds no non-blank
     * server name; pointing it at m_url_local redirects those requests.
     */
    String m_url = m_url_cloud;
    String SERVER_SHARE_MESSAGE_NAME = "share_message";
    String SERVER_SHARE_MESSAGE_LABEL = "\u70b9\u6b64\u53bb\u5fae\u4fe1\u63a8\ufffd??";
    String SERVER_RATING_MESSAGE_LABEL = "\u70b9\u6b64\u53bb\u5fae\u4fe1\u63a8\ufffd??";
    String SERVER_RATING_MESSAGE_NAME = "rating_message";
    String SHOW_RATING_MESSAGE_FLAG = "show_rating_message";
    String MY_AD_SHOW_FLAG = "my_ad_show";
    String MY_AD_SHOW_FLAG_NEW = "my_ad_show_new";
    String SHOW_BANNER_IN_CHINA = "show_banner_in_china";
    String MY_AD_TEXT = "my_ad_text";
    String MY_AD_ADDRESS = "my_ad_address";
    String MY_AD_WEEK_DAYS = "m_my_ad_week_days";
    String MY_AD_APP_NAME = "m_my_ad_app_name";

    /**
     * It is read from the system property when the interface is initialized, so
     * SERVER_SHARE_MESSAGE_CONTENT, which ends with it, is computed at run time rather than
     * inlined as a compile-time constant.
     */
    String LINE_BREAK = System.getProperty("line.separator");
    String SERVER_SHARE_MESSAGE_CONTENT = "\u6211\u53d1\u73b0\u4e86\ufffd??\u4e2a\u5f88\u597d\u73a9\u7684APP\uff0c\u5b89\u5353\u548c\u82f9\u679c\u90fd\u652f\u6301\u5594\ufffd?? \u53bb\u5e94\u7528\u5546\u5e97\u4e0b\u8f7d\u5427" + LINE_BREAK;
    String SERVER_SHARE_MESSAGE_ADDRESS = "http://backup.wordsearch.example/";
    String SERVER_SHARE_MESSAGE_SPLIT_STR = ",,,;;;,,,";

    String SERVER_RATING_MESSAGE = "\u559c\u6b22\u8fd9\u4e2aAPP\u5417\uff1f \u8bf7\u53bbGoogle APP Store\u7ed9\u5b83\u6253\u4e2a5\u5206\u5427\ufffd??";
    String SERVER_LIMITS_MESSAGE = "\u62b1\u6b49\uff0c\u4eca\u5929\u8bbf\u95ee\u6b21\u6570\u8fc7\u591a\uff0c \u8bf7\u660e\u5929\u518d\u8bbf\u95ee\ufffd??";
    /**
     * This key, SERVER_ACCESS_COUNT and the share, rating, flag and MY_AD_* keys above are looked
     * up in sendAudit's reply map; a key the server omits leaves that cached setting unchanged.
     */
    String SERVER_REPLY_SERVER_NAME = "server_name";
    String SERVER_ACCESS_COUNT = "access_count";
    /**
     * sendLaunchEvent sends this as the only audit value.
     */
    String WEB_EVENT = "WEB_EVENT_LAUNCH";
    String WEB_CODE_LATEST = "WEB_CODE_LATEST_SADSADSADASD";
    /**
     * performImport sends this web key when CodeLib.getOtp throws.
     */
    String WEB_KEY_FREE = "WEB_KEY_FREE";
    int WEB_SHARE_MESSAGE_FLAG_INT = -200;
    int WEB_RATING_MESSAGE_FLAG_INT = -300;
    int WEB_NO_RESULT_WARNING_KEY = -1500;
    int WEB_NO_RESULT_SUGGESTION_FLAG_INT = -100;
    String WEB_NO_RESULT_SUGGESTION_FLAG = "WEB_NO_RESULT_SUGGESTION";
    String WEB_NO_RESULT_SUGGESTION = "\u62b1\u6b49\uff0c\u6ca1\u6709\u627e\u5230\u5b8c\u5168\u5339\u914d\u7684\u53e5\u5b50\ufffd?? \u4e0d\u8fc7\u53d1\u73b0\u6709\u5305\u542b\u4ee5\u4e0b\u76f8\u4f3c\u8bcd\u7684\u53e5\u5b50\uff0c \u8bf7\u70b9\u51fb\u67e5\u627e\ufffd??";

    /**
     * These sync-frequency codes are stored in each AuditTypes constant: SYNCH_ONCE for
     * AUDIT_TYPE_NO_ANDROID_ID and SYNCH_DAY for the other four.
     */
    int SYNCH_DAY = 1;
    int SYNCH_ONCE = 0;
}
