/*
 * Classifies data volumes as Normal or Huge by comparing row counts with thresholds. Three getters
 * count account books, accounts and account use relations in the fi database once per service
 * instance. They keep each answer in a field guarded by the instance lock. The two flex-property
 * getters turn a property into validation info and count matching base data through ORM. They keep
 * the answer as an enum name in cacheService for three days per flex field.
 */
package kd.fi.bd.business.service;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.orm.ORM;
import kd.bos.orm.query.WithDistinctable;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.business.service.cache.RedisCacheService;
import kd.fi.bd.business.vo.flex.FlexPropertyValidationInfo;
import kd.fi.bd.enums.StatusIndication;
import kd.fi.bd.interfaces.service.CacheService;
import kd.fi.bd.interfaces.service.ISystemInfoService;
import kd.fi.bd.interfaces.service.flex.IFlexPropertyTransformer;
import kd.fi.bd.util.BillParamUtil;

/**
 * 系统数据信息服务
 */
public class SystemInfoServiceImpl implements ISystemInfoService {

    /**
     * Route to the fi database that all three raw count queries use.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    /**
     * 账簿计数缓存变量
     */
    private StatusIndication bookIndication = null;

    /**
     * 科目数量缓存变量
     */
    private StatusIndication accountIndication = null;

    /**
     * 科目引用关系数量缓存变量
     */
    private StatusIndication accountRelationIndication = null;

    private CacheService<String, String> cacheService = BDGLServiceFactory.getService(RedisCacheService.class);

    private IFlexPropertyTransformer flexPropertyTransformer = BDGLServiceFactory.getService(IFlexPropertyTransformer.class);

    @Override
    public StatusIndication getBookCountScale() {
        // Locking on this makes concurrent first callers run a single count; the three count
        // getters share this lock, so they also wait on each other.
        synchronized (this) {
            if (null == bookIndication) {
                // Counted once and never refreshed for this instance; for example 999 books give
                // Normal and 1000 give Huge.
                int size = DB.query(FI, "select count(1) as cnt from t_bd_accountbooks", rs -> rs.next() ? rs.getInt("cnt") : 0);
                bookIndication = size < 1000 ? StatusIndication.Normal : StatusIndication.Huge;
            }
        }
        return bookIndication;
    }

    @Override
    public StatusIndication getAccountCountScale() {
        synchronized (this) {
            if (null == accountIndication) {
                int size = DB.query(FI, "select count(1) as cnt from t_bd_account", rs -> rs.next() ? rs.getInt("cnt") : 0);
                // Threshold is 10000: 9999 accounts give Normal and 10000 give Huge.
                accountIndication = size < 10000 ? StatusIndication.Normal : StatusIndication.Huge;
            }
        }
        return accountIndication;
    }

    @Override
    public StatusIndication getAccountUseRelationScale() {
        synchronized (this) {
            if (null == accountRelationIndication) {
                // Same 10000 threshold as the account count, applied to the t_bd_account_u rows.
                int size = DB.query(FI, "select count(1) as cnt from t_bd_account_u", rs -> rs.next() ? rs.getInt("cnt") : 0);
                accountRelationIndication = size < 10000 ? StatusIndication.Normal : StatusIndication.Huge;
            }
        }
        return accountRelationIndication;
    }

    @Override
    public StatusIndication getPrivateAccountRatioScale() {
        return null;
    }

    @Override
    public StatusIndication getDisabledBaseDataScale(FlexProperty flexProperty) {
        Optional<FlexPropertyValidationInfo> validationInfoOptional = flexPropertyTransformer.transformToDisabledValidationInfo(flexProperty);
        // Without validation info there is nothing to count, so Normal is returned without
        // touching the cache.
        if (!validationInfoOptional.isPresent()) {
            return StatusIndication.Normal;
        }
        FlexPropertyValidationInfo validationInfo = validationInfoOptional.get();
        // One key per flex field, so properties that share a field share one cached result.
        String cacheKey = "fi/bd/datascale/disabled/" + flexProperty.getFlexField();
        // The loader runs only on a cache miss; its result is stored as the enum name for three
        // days and turned back by valueOf below.
        String resultStr = cacheService.getOrLoadSync(cacheKey, () -> {
            // Counts distinct id values that match the enhance filters together with the validate
            // filter.
            int disabledDataCount = ORM.create().count("estimateDisabledBaseDataScale",
                    validationInfo.getEntityId(),
                    validationInfo.getIdProp(),
                    validationInfo.getEnhanceFilters().add(validationInfo.getValidateFilter()).toArray(),
                    WithDistinctable.get()
            );
            // Threshold comes from a bill parameter, defaulting to 1000000; for example 999999
            // gives Normal and 1000000 gives Huge.
            int threShold = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.basedata.huge.threshold", 1000000);
            StatusIndication result = disabledDataCount < threShold ? StatusIndication.Normal : StatusIndication.Huge;
            return result.toString();
        }, (int) TimeUnit.DAYS.toSeconds(3));
        return StatusIndication.valueOf(resultStr);
    }

    @Override
    public StatusIndication getNonLeafBaseDataScale(FlexProperty flexProperty) {
        // Same flow as getDisabledBaseDataScale, but it uses the non-leaf validation info and its
        // own key prefix, so the two results never share a cache entry.
        Optional<FlexPropertyValidationInfo> validationInfoOptional = flexPropertyTransformer.transformToNonLeafValidationInfo(flexProperty);
        if (!validationInfoOptional.isPresent()) {
            return StatusIndication.Normal;
        }
        FlexPropertyValidationInfo validationInfo = validationInfoOptional.get();
        String cacheKey = "fi/bd/datascale/nonleaf/" + flexProperty.getFlexField();
        String resultStr = cacheService.getOrLoadSync(cacheKey, () -> {
            int nonLeafDataCount = ORM.create().count("estimateNonLeafBaseDataScale",
                    validationInfo.getEntityId(),
                    validationInfo.getIdProp(),
                    validationInfo.getEnhanceFilters().add(validationInfo.getValidateFilter()).toArray(),
                    WithDistinctable.get()
            );
            // Same parameter and default threshold as the disabled-data count.
            int threShold = BillParamUtil.getIntegerValue("P9H6JC5EVP1", "fi.bd.basedata.huge.threshold", 1000000);
            StatusIndication result = nonLeafDataCount < threShold ? StatusIndication.Normal : StatusIndication.Huge;
            return result.toString();
        }, (int) TimeUnit.DAYS.toSeconds(3));
        return StatusIndication.valueOf(resultStr);
    }
}
