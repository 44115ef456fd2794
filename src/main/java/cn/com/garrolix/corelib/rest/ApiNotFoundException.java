/*
 * Extends IOException so existing IOException handlers also catch missing-endpoint failures.
 */
package cn.com.garrolix.corelib.rest;

import java.io.IOException;

/**
 * 接口不存在（HTTP 404/405）
 */
public class ApiNotFoundException extends IOException {
    public ApiNotFoundException(String message) {
        super(message);
    }
}
