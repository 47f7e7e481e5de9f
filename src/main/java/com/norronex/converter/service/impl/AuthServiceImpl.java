/*
 * Checks a device's authorization code by posting it to a remote HTTP endpoint. It answers true
 * only when the JSON reply has a top-level code of 1 and a data.auth_code_status of 1. Blank
 * input, any other reply and any exception all give false, so callers never get an error from the
 * check.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.service.AuthService;
import com.fasterxml.jackson.databind.JsonNode;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Slf4j
@Service
public class AuthServiceImpl implements AuthService {

    private static final String KUNQIONG_API_BASE = "https://api.auth-provider.example";
    private static final String SOFT_NUMBER = "YOUR_SOFT_NUMBER";

    @Autowired
    private RestTemplate restTemplate;

    @Override
    public boolean isAuthorized(String deviceId, String authCode) {
        // Null or empty identifiers are rejected before any network call is made.
        if (deviceId == null || deviceId.isEmpty() || authCode == null || authCode.isEmpty()) {
            return false;
        }

        try {
            HttpHeaders headers = new HttpHeaders();
            // The three parameters go out as a URL-encoded form body, not JSON.
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);

            MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
            map.add("device_id", deviceId);
            map.add("soft_number", SOFT_NUMBER);
            map.add("auth_code", authCode);

            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(map, headers);

            String url = KUNQIONG_API_BASE + "/soft_desktop/check_auth_code_valid";
            // The reply body is read straight into a Jackson tree; error statuses and transport
            // failures throw and end up in the catch block.
            JsonNode response = restTemplate.postForObject(url, request, JsonNode.class);

            // If the reply lacks code, data or auth_code_status, get returns null and the asInt
            // call throws, which the catch block turns into false.
            if (response != null && response.get("code").asInt() == 1) {
                JsonNode data = response.get("data");
                if (data != null && data.get("auth_code_status").asInt() == 1) {
                    log.info("Device {} authorized", deviceId);
                    return true;
                }
            }

            log.warn("Authorization failed for device {}. Response: {}", deviceId, response);
            return false;
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace, and the check fails
            // closed by returning false.
            log.error("Error during authorization check for device {}: {}", deviceId, e.getMessage());
            return false;
        }
    }
}
