/*
 * Base for per-app module names. It keeps an app id, and each method passes "fi", that id and a
 * fixed suffix such as "common" or "webapi" to Module.of. The protected constructor and methods
 * limit use to subclasses and the same package.
 */
package kd.fi.bd.util;

public class Application {
	private final String appID;

	protected Application(String appID) {
		this.appID = appID;
	}

	protected String commonModule() {
		return Module.of("fi", appID, "common");
	}

	protected String formpluginModule() {
		return Module.of("fi", appID, "formplugin");
	}

	protected String oppluginModule() {
		return Module.of("fi", appID, "opplugin");
	}

	protected String businessModule() {
		return Module.of("fi", appID, "business");
	}

	protected String reportModule() {
		return Module.of("fi", appID, "report");
	}

	protected String mServiceModule() {
		return Module.of("fi", appID, "mservice");
	}

	protected String serviceHelperModule() {
		return Module.of("fi", appID, "servicehelper");
	}

	protected String webapiModule() {
		return Module.of("fi", appID, "webapi");
	}

	protected String upgradeService() {
		return Module.of("fi", appID, "upgradeservice");
	}
}
