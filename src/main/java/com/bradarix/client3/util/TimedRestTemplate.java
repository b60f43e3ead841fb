package com.bradarix.client3.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * A RestTemplate whose connections and reads time out, and that writes the form bodies that
 * RestTemplateUtil posts. A timeout surfaces as a SocketTimeoutException.
 */
public class TimedRestTemplate extends RestTemplate {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;
    private static final int READ_TIMEOUT_MILLIS = 15000;

    public TimedRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        factory.setReadTimeout(READ_TIMEOUT_MILLIS);
        setRequestFactory(factory);
        getMessageConverters().add(new FormHttpMessageConverter());
    }
}
