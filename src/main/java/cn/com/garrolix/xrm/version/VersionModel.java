/*
 * Holds a version-check result that fastjson reads from and writes to JSON: whether an update
 * exists, whether it is forced, its comment, file id, version code and a server URL.
 */
package cn.com.garrolix.xrm.version;

import com.alibaba.fastjson.annotation.JSONField;

public class VersionModel {

	/**
	 * JSON key names shared by each getter and setter pair, so that reading and writing use the
	 * same key.
	 */
	private static final String FN_UPDATE_COMMENT = "UpdateComment";
	private static final String FN_IS_UPDATE = "IsUpdate";
	private static final String FN_FORCE_UPDATE = "IsForceUpdate";
	private static final String FN_FILE_ID = "FileId";
	private static final String FN_VERSION_CODE = "VersionCode";

	private boolean mIsUpdate;
	private String mUpdateComment;
	private boolean mForceUpdate;
	private String mFileId;
	private String mVersionCode;
	
	/**
	 * This key is set on the field itself, unlike the other properties, which are named on their
	 * accessors.
	 */
	@JSONField(name = "ServiceUrl")
	private String mServerUrl;
	
	/**
	 * Both isUpdate and setIsUpdate need the annotation, because by JavaBean naming the getter
	 * alone maps to update and the setter to isUpdate.
	 */
	@JSONField(name = FN_IS_UPDATE)
	public boolean isUpdate() {
		return mIsUpdate;
	}
	@JSONField(name = FN_IS_UPDATE)
	public void setIsUpdate(boolean isUpdate) {
		this.mIsUpdate = isUpdate;
	}
	@JSONField(name = FN_UPDATE_COMMENT)
	public String getUpdateComment() {
		return mUpdateComment;
	}
	@JSONField(name = FN_UPDATE_COMMENT)
	public void setUpdateComment(String updateComment) {
		this.mUpdateComment = updateComment;
	}
	@JSONField(name = FN_FORCE_UPDATE)
	public boolean isForceUpdate() {
		return mForceUpdate;
	}
	@JSONField(name = FN_FORCE_UPDATE)
	public void setIsForceUpdate(boolean isForceUpdate) {
		this.mForceUpdate = isForceUpdate;
	}
	@JSONField(name = FN_FILE_ID)
	public String getFileId() {
		return mFileId;
	}
	@JSONField(name = FN_FILE_ID)
	public void setFileId(String fileId) {
		this.mFileId = fileId;
	}
	@JSONField(name = FN_VERSION_CODE)
	public String getVersionCode() {
		return mVersionCode;
	}
	@JSONField(name = FN_VERSION_CODE)
	public void setVersionCode(String versionCode) {
		this.mVersionCode = versionCode;
	}
	/**
	 * These accessors keep the m prefix in their names and carry no annotation of their own.
	 */
	public String getmServerUrl() {
		return mServerUrl;
	}
	public void setmServerUrl(String mServerUrl) {
		this.mServerUrl = mServerUrl;
	}

}
