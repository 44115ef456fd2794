/*
 * Data object for the face-identity query: a Base64 portrait string and a flag for whether face
 * identification applies. Each accessor carries @JSONField, which fixes the JSON key that fastjson
 * reads and writes.
 */
package cn.com.garrolix.xrm.client;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 模型
 */
public class IsFaceIdentityModel {

    /**
     * 头像流
     */
    private String fileBase64Content;
    /**
     * 是否进行人脸识别
     */
    private Boolean isFaceIdentity;

    /**
     * 头像流
     */
    @JSONField(name = "fileBase64Content")
    public String getFileBase64Content() {
        return fileBase64Content;
    }

    /**
     * 头像流
     */
    @JSONField(name = "fileBase64Content")
    public void setFileBase64Content(String fileBase64Content) {
        this.fileBase64Content = fileBase64Content;
    }

    /**
     * 是否进行人脸识别
     */
    @JSONField(name = "isFaceIdentity")
    public Boolean getIsFaceIdentity() {
        // This is a boxed Boolean, so it is null when the key was absent and must be checked
        // before unboxing.
        return isFaceIdentity;
    }

    /**
     * 是否进行人脸识别
     */
    @JSONField(name = "isFaceIdentity")
    public void setIsFaceIdentity(Boolean faceIdentity) {
        isFaceIdentity = faceIdentity;
    }
}
