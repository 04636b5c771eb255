/*
 * Loads auxiliary accounting group VOs by id through BaseDataCommonDAO, and parses flex-value JSON
 * into a map in which every numeric value is normalized to Long.
 */
package kd.fi.bd.business.service;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.business.dao.BaseDataCommonDAO;
import kd.fi.bd.business.vo.AssgrpVO;

/**
 * 辅助核算项
 */
public class AssgrpService {


    public static Map<Long, AssgrpVO> load(Long[] assgrpIds) {
        return BaseDataCommonDAO.load(assgrpIds, AssgrpVO.class);
    }

    public static Map<String, Object> fromJsonStr(String flexValueJson) {
        // Blank or null JSON gives an immutable empty map rather than a parse.
        if (StringUtils.isBlank(flexValueJson)) {
            return Collections.emptyMap();
        }
        Map<String, Object> retMap = (Map<String, Object>) SerializationUtils.fromJsonString(flexValueJson, Map.class);
        //对数字类型进行转换
        for (String flexfield : retMap.keySet()) {
            // Every Number becomes a long, so Integer and Long ids compare alike; a decimal such
            // as 3.7 would be truncated to 3.
            retMap.compute(flexfield, (k, v) ->
                    v instanceof Number ? ((Number) v).longValue() : v);
        }
        return retMap;
    }

}
