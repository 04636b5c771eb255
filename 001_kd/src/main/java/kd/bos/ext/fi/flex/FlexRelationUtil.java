/*
 * Builds equality query filters from relation records in "gl_assgrprelation": for a source flex
 * field and a map of target flex fields to values, it finds the property each target is related to
 * and filters that property on the given value. getFilterByRelationMap calls
 * getRelationMapByFromFlex, which limits the relation rows to the primary keys from
 * getAssgrRelaPKByOrg. That method in turn uses the org and its superiors from
 * getAllSuperiorOrgIdsOrderByLevel, read from the org structure in view "10".
 */
package kd.bos.ext.fi.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FlexRelationUtil {

	/**
	 * Target fields with no enabled relation row are dropped, and values that isValNull treats as
	 * empty add no filter, so the result can be an empty list.
	 */
	public static List<QFilter> getFilterByRelationMap(String fromFlex, Map<String,Object> toFlexToVal, Long orgid) {
		Map<String,String> bToProp = getRelationMapByFromFlex(fromFlex, toFlexToVal.keySet(), orgid);
		List<QFilter> filters = new ArrayList<QFilter>();
		for(Map.Entry<String, String> bprop : bToProp.entrySet()){
			Object toFlexVal = toFlexToVal.get(bprop.getKey());
			if(!isValNull(toFlexVal)){
				QFilter filter = new QFilter(bprop.getValue(), QCP.equals, toFlexVal);
				filters.add(filter);
			}
		}
		return filters;
	}

	public static Map<String,String> getRelationMapByFromFlex(String fromFlex, Set<String> flexs, Long orgid) {
		String selectFields = "targetassgrp.flexfield toflex, propvalue";
		List<Object> assgrRelaPKByOrg = getAssgrRelaPKByOrg(orgid);
		// Rows must match the source flex, one of the requested target flexes, enable '1', and an
		// id allowed for the org.
		QFilter[] filters = new QFilter[] { 
				new QFilter("assgrp.flexfield", QCP.equals, fromFlex),
				new QFilter("targetassgrp.flexfield", QCP.in, flexs),
				new QFilter("enable", QCP.equals, '1'),
				new QFilter("id",QCP.in,assgrRelaPKByOrg)
			};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.gl.util.FlexRelationUtil.getRelationMap",
				"gl_assgrprelation", selectFields, filters, null)) {
			// If two rows share a target flex, the row read last wins.
			Map<String,String> bToProp = new HashMap<String,String>(16);
			for(Row row : dataSet){
				String toflex = row.getString("toflex");
				String prop = row.getString("propvalue");
				bToProp.put(toflex, prop);
			}
			return bToProp;
		}
	}

	public static boolean isValNull(Object obj) {
		// Blank values and anything whose string form is "0" count as empty, so a Long 0L is
		// treated like null.
		return StringUtils.isBlank(obj) || "0".equals(String.valueOf(obj));
	}

	public static List<Object> getAssgrRelaPKByOrg(Long orgId){
		// orgId is unboxed for this call, so it must not be null; an org id of 0 gives an empty
		// list.
		List<Long> superOrg = getAllSuperiorOrgIdsOrderByLevel(orgId);
        List<QFilter> filters = new ArrayList<QFilter>();

        QFilter allCtrl =  new QFilter("ctrlstrategy", "=", "5");
        // With no superiors, only rows with ctrlstrategy 5 are kept; otherwise rows with
        // ctrlstrategy 6 created by the org or a superior are also kept.
        if(superOrg==null||superOrg.isEmpty()){
        	filters.add(allCtrl);
        }else {
        	   QFilter orgFilter = new QFilter("createorg.id", "in", superOrg).and(new QFilter("ctrlstrategy", "=", "6"));
               filters.add(allCtrl.or(orgFilter));
		}
		return QueryServiceHelper.queryPrimaryKeys("gl_assgrprelation", filters.toArray(new QFilter[0]), null, -1);
	}
	
	/**
	 * The longnumber is a "!"-separated path of org numbers; everything before the last segment
	 * names the superiors, which are looked up and ordered by level. For example, "A!B!C" gives
	 * numbers [A, B], so the result is [id of A, id of B, orgid].
	 */
	public static List<Long> getAllSuperiorOrgIdsOrderByLevel(long orgid) {
		List<Long> ids = new ArrayList<Long>();
		if(orgid == 0) return ids;
		
		QFilter f2 = new QFilter("view.number", "=", "10");
		QFilter f3 = new QFilter("org", "=", orgid);
		String longnumber = "";
		DataSet ds =  QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(), 
				"bos_org_structure", "longnumber", new QFilter[] {f2, f3}, null);
		
		try {
			if(ds.hasNext()) {
				Row row = ds.next();
				longnumber = row.getString("longnumber");
			}
		}finally {
			ds.close();
		}
		
		// A missing or blank longnumber, or one starting with "!", returns an empty list without
		// adding the org itself.
		if(StringUtils.isBlank(longnumber) || longnumber.indexOf("!") == 0) {
			return ids;
		}
		String[] numbers = StringUtils.substringBeforeLast(longnumber, "!").split("!");
		QFilter f1 = new QFilter("org.number", "in", numbers);
		ds = QueryServiceHelper.queryDataSet(PresetCashItemUtil.class.getName(), 
				"bos_org_structure", "org", new QFilter[] {f2, f1}, "level");
		try {
			while(ds.hasNext()) {
				Row row = ds.next();
				ids.add(row.getLong("org"));
			}
		}finally {
			ds.close();
		}
		// Adds the org itself last so its own rows also pass the createorg filter.
		if(!ids.contains(orgid)) ids.add(Long.valueOf(orgid));
		return ids;
	}
}
