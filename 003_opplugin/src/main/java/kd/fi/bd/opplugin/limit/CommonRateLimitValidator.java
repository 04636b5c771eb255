/*
 * Rejects an operation when the number of bills, or of entry rows under a configured identifier,
 * exceeds the limit set for the entity and operation type. Rows are counted in memory from each
 * loaded bill where possible. Bills whose identifier path cannot be read have their primary keys
 * collected and are counted with a single database query.
 */
package kd.fi.bd.opplugin.limit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.BDUtil;

/**
 *	通用限流: 核心限流逻辑
 */
public class CommonRateLimitValidator extends AbstractValidator {

	private static final Log log = LogFactory.getLog(CommonRateLimitValidator.class);
	
	@Override
	public void validate() {
		String operateType = getOperateType();
		String entityKey = getEntityKey();
		Tuple<String, Integer> configTuple = BDUtil.getRateLimitConfigMax4Bill(entityKey, operateType);
		if(configTuple == null) {
			return;
		}
		String identifier = configTuple.item1;
		Integer max = configTuple.item2;

		/**
		 *	未配置则跳过校验
		 */
		if(max == null || max <= 0) {
			return;
		}
		
		/**
		 *	未配置限流单据, 统计全部单据
		 */
		if(StringUtils.isEmpty(identifier)) {
			// With no identifier, bills are counted: with a max of 100, 101 selected bills throw
			// and 100 pass.
			if(getDataEntities().length > max) {
				throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), getDataEntities().length, max));
			}
			return;
		}
		
		int count = 0;
		/**
		 *	单据对象, 如果读不到, 走DB查询
		 */
		List<Object> pks = new ArrayList<>(getDataEntities().length);
		for (ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			// A null result means the in-memory read failed, so this bill is deferred to the
			// database count.
			Integer billRows = getBillRows4Bill(bill, identifier);
			if(billRows == null) {
				pks.add(bill.getPkValue());
			} else {
				count += billRows;
			}
		}
		
		/**
		 *	读不到属性的单据, 查询数据库统计
		 */
		if(!pks.isEmpty()) {
			Integer rows4Db = getBillRows4Db(pks, identifier);
			count += rows4Db;
		}
		if(count > max) {
			throw new KDBizException(String.format(BDUtil.getRateLimitMsg(), count, max));
		}
	}
	
	/**
	 *	通过限流单据标识统计单据上的分录行数, 读取不到属性时返回 null
	 */
	private Integer getBillRows4Bill(DynamicObject bill, String identifier) {
		try {
			// "entry" counts that collection's rows; "entry.sub" sums the sub rows under every
			// entry row.
			String[] split = identifier.split("\\.");
			if(split.length == 1) {
				return bill.getDynamicObjectCollection(identifier).size();
			} else if(split.length == 2) {
				int count = 0;
				DynamicObjectCollection collection1 = bill.getDynamicObjectCollection(split[0]);
				if(collection1 == null) {
					// A missing first-level collection sends the bill to the database count
					// instead of counting zero.
					return null;
				}
				if(collection1.size() == 0) {
					return count;
				}
				for (DynamicObject coll : collection1) {
					count += coll.getDynamicObjectCollection(split[1]).size();
				}
				return count;
			} else {
				log.error(String.format("实体对象标识：%s，操作标识：%s，限流单据标识：%s "
					 + "暂不支持层级超过2层的限流，该配置不生效。", entityKey, getOperateType(), identifier));
				// Deeper paths contribute 0 and are not queried, so such a configuration never
				// blocks the operation.
				return 0;
			}
		} catch(Exception e) {
			// Any read failure, such as an unknown property name, turns into null and triggers the
			// database fallback.
			log.info("通过操作对象无法读取到属性，将开启查询");
			return null;
		}
	}
	
	/**
	 *	查询数据库统计分录行数
	 */
	private Integer getBillRows4Db(List<Object> pks, String identifier) {
		int count = 0;
		log.info(String.format("通过操作对象无法读取到属性，查询条件：%s", pks));
		// Counts the identifier ".id" rows for all deferred bills at once; on failure the error is
		// logged and those bills count as 0.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("CommonRateLimitValidator.getBillRows4Db", entityKey, identifier + ".id"
				 , new QFilter("id", "in", pks).toArray(), null)) {
			count += dataSet.count(identifier + ".id", false);
		} catch(Exception e) {
			log.error(String.format("实体对象标识：%s，操作标识：%s，限流单据标识：%s 配置有问题，请检查配置，该配置不生效。", entityKey, getOperateType(), identifier));
		}
		return count;
	}
}
