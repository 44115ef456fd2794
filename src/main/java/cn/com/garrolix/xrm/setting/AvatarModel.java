/*
 * Holds an avatar image as a Base64 string behind a plain getter and setter, with no JSON
 * annotations.
 */
package cn.com.garrolix.xrm.setting;

public class AvatarModel {

    public String getBase64Content() {
        return Base64Content;
    }

    public void setBase64Content(String base64Content) {
        Base64Content = base64Content;
    }

    private String Base64Content;
}
