/*
 * Thin wrappers over the platform: one resolves an app id from a form number, the other reads a
 * system property with a tenant-specific override.
 */
package kd.fi.bd.service.balance;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 用于处理应用相关的操作逻辑
 */
public class AppHelper {
	
	/**
	 * 通过表单id获取应用id
	 */
	public static String getAppIdByFormId(String formId){
		return BizAppServiceHelp.getAppIdByFormNum(formId);
	}

	/**
	 * 获取系统属性值,服务于带租户前缀的参数处理
	 */
	@SdkDeprecated
	public static String getSystemProperty(String key, String def) {
		// 优先取租户属性前缀
		// 如果没有则取全局属性
		String tenantPropValue = System.getProperty(String.format("%s_%s", RequestContext.get().getTenantId(), key));
		// Example: tenant t1 and key k try "t1_k" first; only when that is absent is "k" read,
		// with def as its fallback.
		if (null == tenantPropValue) {
			return System.getProperty(key, def);
		}
		return tenantPropValue;
	}

}
