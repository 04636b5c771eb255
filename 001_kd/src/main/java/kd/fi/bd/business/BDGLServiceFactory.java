/*
 * Resolves service objects from a registry that maps an interface's simple name to an
 * implementation class name. The static block fills the registry once, when the class is
 * initialised, and putService can add or replace entries at runtime. A lookup by Class first
 * checks an optional per-thread map of ready-made instances. Otherwise it falls back to the string
 * lookup, which resolves the class name through TypesContainer.getOrRegisterSingletonInstance.
 */
package kd.fi.bd.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.business.service.AccountAssignServiceImpl;
import kd.fi.bd.business.service.AccountHealthLogServiceImpl;
import kd.fi.bd.business.service.CashFlowItemPresetRelationServiceImpl;
import kd.fi.bd.business.service.CashFlowItemServiceImpl;
import kd.fi.bd.business.service.ExtOrgServiceImpl;
import kd.fi.bd.business.service.FlexDynamicOrmBuildServiceImpl;
import kd.fi.bd.business.service.PeriodServiceImpl;
import kd.fi.bd.business.service.SystemInfoServiceImpl;
import kd.fi.bd.business.service.account.AccountNormalCheckServiceImpl;
import kd.fi.bd.business.service.account.AccountQueryServiceImpl;
import kd.fi.bd.business.service.accountrepair.impl.AccountAssistRepairServiceImpl;
import kd.fi.bd.business.service.associatedaccount.AssociatedAccountServiceImpl;
import kd.fi.bd.business.service.cache.RedisCacheService;
import kd.fi.bd.business.service.descacctacttype.DescAsstactTypeGroupServiceImpl;
import kd.fi.bd.business.service.flex.FlexPropertyTransformerImpl;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.service.metadata.impl.MetadataServiceImpl;
import kd.fi.bd.business.service.voucher.MechanismVFieldControlServiceImpl;
import kd.fi.bd.business.service.voucher.VoucherReverseServiceImpl;
import kd.fi.bd.interfaces.service.AccountHealthLogService;
import kd.fi.bd.interfaces.service.IAccountAssignService;
import kd.fi.bd.interfaces.service.IAccountAssistRepairService;
import kd.fi.bd.interfaces.service.IAccountNormalCheckService;
import kd.fi.bd.interfaces.service.IAccountQueryService;
import kd.fi.bd.interfaces.service.IAssociatedAccountService;
import kd.fi.bd.interfaces.service.ICashFlowItemPresetRelationService;
import kd.fi.bd.interfaces.service.ICashFlowItemService;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;
import kd.fi.bd.interfaces.service.IExtOrgService;
import kd.fi.bd.interfaces.service.IFlexDynamicOrmBuildService;
import kd.fi.bd.interfaces.service.IPeriodService;
import kd.fi.bd.interfaces.service.ISystemInfoService;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.interfaces.service.voucher.IMechanismVFieldControlService;
import kd.fi.bd.interfaces.service.voucher.IVoucherReverseService;

/**
 * 基础资料发布的接口中的所有实现类，都必须通过本类之 getService() 方法获得。
 *
 */
public class BDGLServiceFactory {

    /**
     * Keys are simple names, not qualified names, so two types that share a simple name share one
     * entry and the later put replaces the earlier one.
     */
    private static Map<String, String> serviceMap = new HashMap();

    private static Log LOG = LogFactory.getLog(BDGLServiceFactory.class.getSimpleName());

    /**
     * Per-thread map from simple name to instance. When this thread has a map containing the key,
     * its value is returned and the registry is not consulted.
     */
    private static final ThreadLocal<Map<String, Object>> serviceInstanceMap = new ThreadLocal();

    static {
        // Each entry pairs an interface's simple name with the binary name of its implementation,
        // e.g. "IPeriodService" to kd.fi.bd.business.service.PeriodServiceImpl.
        serviceMap.put(ISystemInfoService.class.getSimpleName(), SystemInfoServiceImpl.class.getName());
        serviceMap.put(IAccountAssignService.class.getSimpleName(), AccountAssignServiceImpl.class.getName());
        serviceMap.put(IAccountAssistRepairService.class.getSimpleName(), AccountAssistRepairServiceImpl.class.getName());
        serviceMap.put(AccountHealthLogService.class.getSimpleName(), AccountHealthLogServiceImpl.class.getName());
        serviceMap.put(ICashFlowItemService.class.getSimpleName(), CashFlowItemServiceImpl.class.getName());
        serviceMap.put(IAccountQueryService.class.getSimpleName(), AccountQueryServiceImpl.class.getName());
        serviceMap.put(IPeriodService.class.getSimpleName(), PeriodServiceImpl.class.getName());
        serviceMap.put(IAssociatedAccountService.class.getSimpleName(), AssociatedAccountServiceImpl.class.getName());
        serviceMap.put(IDescAsstactTypeGroupService.class.getSimpleName(), DescAsstactTypeGroupServiceImpl.class.getName());
        serviceMap.put(IFlexDynamicOrmBuildService.class.getSimpleName(), FlexDynamicOrmBuildServiceImpl.class.getName());
        serviceMap.put(IExtOrgService.class.getSimpleName(), ExtOrgServiceImpl.class.getName());
        serviceMap.put(ICashFlowItemPresetRelationService.class.getSimpleName(), CashFlowItemPresetRelationServiceImpl.class.getName());
        serviceMap.put(IMechanismVFieldControlService.class.getSimpleName(), MechanismVFieldControlServiceImpl.class.getName());
        // getTypeName is used here instead of getName; for a top-level class both give the same
        // string.
        serviceMap.put(IFlexPropertyTransformer.class.getSimpleName(), FlexPropertyTransformerImpl.class.getTypeName());
        serviceMap.put(IMetadataService.class.getSimpleName(), MetadataServiceImpl.class.getName());
        // RedisCacheService is a concrete class registered as its own implementation, so it is
        // looked up by its own simple name.
        serviceMap.put(RedisCacheService.class.getSimpleName(), RedisCacheService.class.getName());
        serviceMap.put(IAccountNormalCheckService.class.getSimpleName(), AccountNormalCheckServiceImpl.class.getName());
        serviceMap.put(IVoucherReverseService.class.getSimpleName(), VoucherReverseServiceImpl.class.getName());
    }

    /**
     * The cast to T is unchecked: a registry entry pointing at an unrelated class only fails with
     * ClassCastException where the caller assigns the result. Example: IPeriodService.class gives
     * key "IPeriodService", which resolves to PeriodServiceImpl unless this thread's map overrides
     * it.
     */
    public static <T> T getService(Class<T> clazz) {
        String key = clazz.getSimpleName();

        return (T)((serviceInstanceMap.get() != null && ((Map)serviceInstanceMap.get()).containsKey(key))?
                ((Map)serviceInstanceMap.get()).get(key): getService(key));
    }

    /**
     * Putting an existing name overwrites its mapping, so later string lookups resolve the new
     * class name.
     */
    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * An unregistered name never yields null; it throws a RuntimeException whose localized message
     * names the service and the current application.
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            String appName = Instance.getAppName();
            throw new java.lang.RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到。", "ServiceFactory_0", "bos-core-api", new Object[0]), serviceName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
