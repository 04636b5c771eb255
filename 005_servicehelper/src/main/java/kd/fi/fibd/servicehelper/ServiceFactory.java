/*
 * Maps a short service name to a class name through a fixed table filled once when the class
 * loads, then asks TypesContainer for the singleton instance registered under that class name.
 */
package kd.fi.fibd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
	/**
	 * Keys are the names callers pass to getService and values are class names; it is written only
	 * in the static block, so later calls only read it.
	 */
	private static Map<String, String> serviceMap = new HashMap<String, String>(16);
	static {
		serviceMap.put("AccountRelevantInit", "kd.fi.bd.upgradeservice.AccountRelevantInitService");
		serviceMap.put("AccountingsysInit", "kd.fi.bd.upgradeservice.AccountingsysInitService");
		serviceMap.put("BookRegisterUpgradeService", "kd.fi.bd.upgradeservice.BookRegisterUpgradeService");
		serviceMap.put("BillParamUpgradeService", "kd.fi.bd.upgradeservice.BillParamUpgradeService");
		serviceMap.put("DtxAccountRefService", "kd.fi.bd.opplugin.account.dtxservice.DtxAccountRefService");
		serviceMap.put("FcmBillParamUpgradeService", "kd.fi.bd.upgradeservice.FcmBillParamUpgradeService");
		serviceMap.put("PeriodTypePermissionUpgrade", "kd.fi.bd.upgradeservice.PeriodTypePermissionUpgrade");
	}
	
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		if(className == null) {
			// An unmapped name, including null, fails here with a localized message naming the
			// requested service, before TypesContainer is consulted.
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到。", "ServiceFactory_0", "fi-bd-servicehelper"), serviceName));
		}
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
