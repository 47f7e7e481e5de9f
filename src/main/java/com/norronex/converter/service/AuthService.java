/*
 * Declares a yes-or-no authorization check for a device and its code.
 */
package com.norronex.converter.service;

public interface AuthService {
    boolean isAuthorized(String deviceId, String authCode);
}
