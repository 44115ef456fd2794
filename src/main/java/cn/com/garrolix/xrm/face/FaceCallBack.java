/*
 * Callback taking a success flag and returning a boolean.
 */
package cn.com.garrolix.xrm.face;

public interface FaceCallBack {
     boolean onSucess(boolean isSucess);
}
