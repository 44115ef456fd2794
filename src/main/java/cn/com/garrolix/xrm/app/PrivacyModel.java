/*
 * Holds one flag that fastjson reads from and writes to the JSON key "privacy" through the
 * annotated getter and setter.
 */
package cn.com.garrolix.xrm.app;

import com.alibaba.fastjson.annotation.JSONField;

public class PrivacyModel {
	private boolean isPrivacy;

	@JSONField(name = "privacy")
	public boolean isPrivacy() {
		return isPrivacy;
	}
	@JSONField(name = "privacy")
	public void setPrivacy(boolean isPrivacy) {
		this.isPrivacy = isPrivacy;
	}
}
