/*
 * Types the generic REST response container so its payload deserializes as AchievementModel.
 */
package cn.com.garrolix.xrm.setting;

import cn.com.garrolix.corelib.rest.RestResponseContainer;

public class AchievementResponse extends RestResponseContainer<AchievementModel> {
}
