/*
 * Calls the server's REST endpoints with POST bodies built as multi-value maps over plain HTTP.
 * getServerName picks the host for every call. Audits, stories and payment requests go through
 * sendRestMessage, which retries, while performImport makes one call and stores the returned array
 * as the story list. sendAudit also copies settings from the reply map into CachedObjects and
 * clears stored events it has sent.
 */
package com.bradarix.client3.util;

import android.util.Log;

import com.bradarix.client.CodeLib;
import com.bradarix.client3.CachedObjects;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class RestTemplateUtil {

    final static String TAG = "audit";

    /**
     * With backupSite true, the result is always Constants.m_url_cloud_backup. With it false, a
     * null or blank cached name gives Constants.m_url, and otherwise the cached name is used. The
     * cached name is read in every case.
     */
    public static String getServerName(boolean backupSite) {
        String url = CachedObjects.getIntf().getServerName();
        if (!backupSite && Utils.isStringEmpty(url)) {
            Log.i(TAG, "url is " + Constants.m_url);
            url = Constants.m_url;
        } else {
            if (backupSite) {
                url = Constants.m_url_cloud_backup;
            } else {
                Log.i(TAG, "url is " + url);
            }
        }
        return url;
    }

    /**
     * Appends a Jackson converter that parses both application/json and application/octet-stream
     * bodies as UTF-8 JSON, placed after the converters the template already has.
     */
    public static TimedRestTemplate getRestTemplate() {
        TimedRestTemplate restTemplate = new TimedRestTemplate();
        List<HttpMessageConverter<?>> mc = restTemplate.getMessageConverters();
        MappingJackson2HttpMessageConverter json = new MappingJackson2HttpMessageConverter();
        List<MediaType> supportedMediaTypes = new ArrayList<>();
        supportedMediaTypes.add(new MediaType("application", "json", Charset.forName("UTF-8")));
        supportedMediaTypes.add(new MediaType("application", "octet-stream", Charset.forName("UTF-8")));
        json.setSupportedMediaTypes(supportedMediaTypes);

        mc.add(json);

        //attach the message converters to the restTemplate
        restTemplate.setMessageConverters(mc);

        return restTemplate;

    }

    /**
     * error is an out-parameter whose array must have at least one element. error[0] ends empty on
     * success or holds the exception message, possibly null, on failure. On success, the body
     * deserialized as an Object array replaces the cached story list. This call is not retried.
     */
    public static void performImport(String[] error, final String content, boolean backupSite) {

        final String url = "http://" + getServerName(backupSite) + "/rest/nameidfmt/content";
        HttpHeaders mRequestHeaders = new HttpHeaders();
        mRequestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        MultiValueMap<String, String> mvm = new LinkedMultiValueMap<>();
        mvm.add("content", content);
        mvm.add("device", CachedObjects.getIntf().getDeviceID());
        mvm.add("version", "4.0");
        // This falls back to Constants.WEB_KEY_FREE when getOtp throws, but webkey2 is computed
        // outside the try, so an exception from it reaches the caller.
        String webKey = Constants.WEB_KEY_FREE;
        try {

            webKey = CodeLib.getOtp(CachedObjects.getIntf().getDeviceID());

        } catch (Exception e1) {
            Log.d("menu", "faild to get web key", e1);
        }
        Log.d("menu", "web key prepared");
        mvm.add("webkey", webKey);
        mvm.add("webkey2", CodeLib.getWebStrongKey(CachedObjects.getIntf().getDeviceID()));

        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(mvm, mRequestHeaders);
        ResponseEntity<Object[]> response;
        // The slot is reset before the request so a message from an earlier failure is not
        // reported again.
        error[0] = "";
        try {
            // This uses the search template, and since Throwable is caught, errors as well as
            // exceptions end up in error[0].
            response = CachedObjects.getIntf().getRestTemplateSearch().exchange(url, HttpMethod.POST, requestEntity, Object[].class);

            CachedObjects.getIntf().setStoryList(response.getBody());
            Log.d("TokenList_Activity", "CachedEvents.getIntf().getIntf().getList() - " + CachedObjects.getIntf().
                    getStoryList().length);
        } catch (Throwable e) {
            Log.e("query", "failed to query the words", e);
            error[0] = e.getMessage();

        }
    }

    /**
     * Sends one audit holding only Constants.WEB_EVENT, filed under AUDIT_TYPE_SERVER_NO_REPLY's
     * code 2, to the primary host.
     */
    public static void sendLaunchEvent(
    ) {

        Set<String> firstMessage = new HashSet<>();
        firstMessage.add(Constants.WEB_EVENT);
        sendAudit(CachedObjects.getIntf().getDeviceID(), AuditTypes.AUDIT_TYPE_SERVER_NO_REPLY.getValue(), firstMessage, false);

    }

    /**
     * Walks every AuditTypes constant in declaration order, codes 1 to 5, and sends each type's
     * stored event set to the primary host. A type whose lookup throws, or whose set is null or
     * empty, is skipped without stopping the rest.
     */
    public static void sendAudits() {
        for (AuditTypes auditType : AuditTypes.values()) {
            Set<String> values = null;
            try {
                values = CachedObjects.getIntf().getStoredEvent(auditType.getValue());
            } catch (Exception e) {
                Log.e(TAG, "failed to get the audit", e);
            }
            if (values != null && values.size() > 0) {
                sendAudit(CachedObjects.getIntf().getDeviceID(), auditType.getValue(), values, false);
            }
        }

    }

    /**
     * Nothing is sent for null or empty values. Arrays.toString flattens the set, so x and y go
     * out as "[x, y]" in the set's iteration order. Request failures are only logged, so the
     * stored events remain for a later call.
     */
    public static void sendAudit(String deviceId, int auditType, Set<String> values, boolean backupSite) {
        if (values == null || values.size() == 0) {
            return;
        }
        String url = "http://" + getServerName(backupSite) + "/rest/audit/save";
        TimedRestTemplate restTemplate = CachedObjects.getIntf().getRestTemplateAudit();

        HttpHeaders mRequestHeaders = new HttpHeaders();
        mRequestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        MultiValueMap<String, String> mvm = new LinkedMultiValueMap<>();
        mvm.add("deviceId", deviceId);
        mvm.add("type", String.valueOf(auditType));

        String output = Arrays.toString(values.toArray());
        mvm.add("value", output);

        Log.d(TAG, "send the audit " + output);
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(mvm, mRequestHeaders);
        try {
            Object result = sendRestMessage(url, restTemplate, requestEntity);
            if (result != null) {
                Log.d(TAG, "send the audit successfually");
                // Stored events are removed only when the stored set equals the one sent; a stored
                // set that differs is kept.
                if (values.equals(CachedObjects.getIntf().getStoredEvent(auditType))) {
                    CachedObjects.getIntf().removeStoredEvent(auditType);
                }
                // Jackson turns a JSON object read as Object into a LinkedHashMap. Each known key
                // that is present and non-null is copied into CachedObjects.
                LinkedHashMap resultList = (LinkedHashMap) result;
                if (resultList.get(Constants.SERVER_REPLY_SERVER_NAME) != null) {
                    Log.d(TAG, "get server name - " + resultList.get(Constants.SERVER_REPLY_SERVER_NAME));
                    CachedObjects.getIntf().saveServerName((String) resultList.get(Constants.SERVER_REPLY_SERVER_NAME));
                }
                if (resultList.get(Constants.SERVER_SHARE_MESSAGE_NAME) != null) {
                    Log.i(TAG, "get share mesage ");
                    CachedObjects.getIntf().saveShareMessage((String) resultList.get(Constants.SERVER_SHARE_MESSAGE_NAME));
                }
                if (resultList.get(Constants.SERVER_RATING_MESSAGE_NAME) != null) {
                    Log.i(TAG, "get rating mesage ");
                    CachedObjects.getIntf().saveRatingMessage((String) resultList.get(Constants.SERVER_RATING_MESSAGE_NAME));
                }
                if (resultList.get(Constants.SERVER_ACCESS_COUNT) != null) {
                    CachedObjects.getIntf().saveAccessCount((String) resultList.get(Constants.SERVER_ACCESS_COUNT));
                }
                if (resultList.get(Constants.SHOW_RATING_MESSAGE_FLAG) != null) {
                    String flagStr = (String) resultList.get(Constants.SHOW_RATING_MESSAGE_FLAG);
                    // Integer flags arrive as strings. A value that does not parse, such as "yes",
                    // is logged and skipped without affecting the remaining keys.
                    try {
                        CachedObjects.getIntf().setShowRatingMessage(Integer.parseInt(flagStr));
                    } catch (Exception e) {
                        Log.e(TAG, "failed to save the SHOW_RATING_MESSAGE_FLAG", e);
                    }
                }

                if (resultList.get(Constants.MY_AD_SHOW_FLAG) != null) {
                    String flagStr = (String) resultList.get(Constants.MY_AD_SHOW_FLAG);
                    try {
                        CachedObjects.getIntf().setShowMyAd(Integer.parseInt(flagStr));
                    } catch (Exception e) {
                        Log.e(TAG, "failed to save the MY_AD_SHOW_FLAG", e);
                    }
                }
                if (resultList.get(Constants.MY_AD_SHOW_FLAG_NEW) != null) {
                    String flagStr = (String) resultList.get(Constants.MY_AD_SHOW_FLAG_NEW);
                    try {
                        CachedObjects.getIntf().setShowMyAdNew(Integer.parseInt(flagStr));
                    } catch (Exception e) {
                        Log.e(TAG, "failed to save the MY_AD_SHOW_FLAG_NEW", e);
                    }
                }
                if (resultList.get(Constants.SHOW_BANNER_IN_CHINA) != null) {
                    String flagStr = (String) resultList.get(Constants.SHOW_BANNER_IN_CHINA);
                    try {
                        CachedObjects.getIntf().setShowBannerInChina(Integer.parseInt(flagStr));
                    } catch (Exception e) {
                        Log.e(TAG, "failed to save the SHOW_BANNER_IN_CHINA", e);
                    }
                }
                if (resultList.get(Constants.MY_AD_ADDRESS) != null) {
                    CachedObjects.getIntf().setShowMyAdAddress((String) resultList.get(Constants.MY_AD_ADDRESS));
                }
                if (resultList.get(Constants.MY_AD_TEXT) != null) {
                    CachedObjects.getIntf().setShowMyAdText((String) resultList.get(Constants.MY_AD_TEXT));
                }
                if (resultList.get(Constants.MY_AD_WEEK_DAYS) != null) {
                    CachedObjects.getIntf().setShowMyAdWeekDays((String) resultList.get(Constants.MY_AD_WEEK_DAYS));
                }
                if (resultList.get(Constants.MY_AD_APP_NAME) != null) {
                    CachedObjects.getIntf().setShowMyAdAppName((String) resultList.get(Constants.MY_AD_APP_NAME));
                }
            }


        } catch (Exception e) {
            Log.e(TAG, "failed to send the audit", e);
        }

    }

    /**
     * Makes at most three attempts. After each failure retryCount becomes 1, 2, then 3, with a 500
     * ms pause after the first two. At 3, which exceeds retryCountMax, the last Throwable is
     * rethrown wrapped in a RuntimeException. The response body, which may be null, is returned.
     */
    private static Object sendRestMessage(String url, TimedRestTemplate restTemplate,
                                          HttpEntity<MultiValueMap<String, String>> requestEntity) {
        Object body = null;
        int retryCount = 0;
        int retryCountMax = 2;
        while (retryCount == 1 || retryCount <= retryCountMax) {
            try {
                ResponseEntity<Object> response = restTemplate.exchange(url, HttpMethod.POST, requestEntity, Object.class);
                body = response.getBody();
                // The break is the loop's only normal exit, because the rethrow happens before the
                // condition is checked again.
                break;
            } catch (Throwable t) {
                Log.e(TAG, "failed to send the audit", t);
                retryCount++;
                if (retryCount > retryCountMax) {
                    throw new RuntimeException(t.getMessage(), t);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // retry right away
                }
            }
        }
        return body;
    }


    /**
     * Returns null when value is null or blank, in which case nothing is sent, or when the request
     * succeeds after retries; otherwise it returns the failure message. The reply body is ignored.
     */
    public static String sendStory(String value, boolean backupSite) {
        String error = null;
        if (!Utils.isStringEmpty(value)) {
            String url = "http://" + getServerName(backupSite) + "/rest/newnameidfmt/save";
            TimedRestTemplate restTemplate = CachedObjects.getIntf().getRestTemplateAudit();

            HttpHeaders mRequestHeaders = new HttpHeaders();
            mRequestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            MultiValueMap<String, String> mvm = new LinkedMultiValueMap<>();
            mvm.add("content", value);

            Log.d(TAG, "send the story ");
            HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(mvm, mRequestHeaders);
            try {
                sendRestMessage(url, restTemplate, requestEntity);
                Log.d(TAG, "send the story successfually");

            } catch (Exception e) {
                Log.e(TAG, "failed to send the story", e);
                error = e.getMessage();

            }
        }

        return error;
    }

    /**
     * Follows the same contract as sendStory, posting the email and device ID through the audit
     * template with its retries.
     */
    public static String sendPayment(String email, boolean backupSite) {
        String error = null;
        if (!Utils.isStringEmpty(email)) {
            String url = "http://" + getServerName(backupSite) + "/rest/paymentreq/save";
            TimedRestTemplate restTemplate = CachedObjects.getIntf().getRestTemplateAudit();

            HttpHeaders mRequestHeaders = new HttpHeaders();
            mRequestHeaders.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
            MultiValueMap<String, String> mvm = new LinkedMultiValueMap<>();
            mvm.add("email", email);
            mvm.add("device", CachedObjects.getIntf().getDeviceID());

            Log.d(TAG, "send the payment ");
            HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(mvm, mRequestHeaders);
            try {
                sendRestMessage(url, restTemplate, requestEntity);
                Log.d(TAG, "send the payment successfually");

            } catch (Exception e) {
                Log.e(TAG, "failed to send the payment", e);
                error = e.getMessage();

            }
        }

        return error;
    }

}
