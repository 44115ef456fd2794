/*
 * Checked exception that carries a login version number. The version defaults to 1 when the
 * constructor used does not set it, and it can be changed after construction.
 */
package cn.com.garrolix.corelib.exception;

public class LoginAlreadyException extends Exception {
    
    private int loginVersion=1;

    public LoginAlreadyException() {
    }

    public LoginAlreadyException(int loginVersion) {
        this.loginVersion = loginVersion;
    }
    
    public LoginAlreadyException(String detailMessage,int loginVersion) {
        super(detailMessage);
        this.loginVersion = loginVersion;
    }
    
    
    public int getLoginVersion() {
        return loginVersion;
    }

    
    public void setLoginVersion(int loginVersion) {
        this.loginVersion = loginVersion;
    }

}
