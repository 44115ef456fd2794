package cn.com.garrolix.corelib.exception;

/**
 * 登录状态已失效
 * 
 */
public class LoginExpiredException {

}
