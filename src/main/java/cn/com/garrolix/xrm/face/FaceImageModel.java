/*
 * Carries one image as base64 text, serialized by fastjson under the key fileBase64Content.
 */
package cn.com.garrolix.xrm.face;

import com.alibaba.fastjson.annotation.JSONField;

public class FaceImageModel {

    private String mImage;

    @JSONField(name = "fileBase64Content")
    public String getImage() {
        return mImage;
    }

    @JSONField(name = "fileBase64Content")
    public void setImage(String image) {
        mImage = image;
    }


}
