// Stand-in for the host platform: extension point mapping preset cash-flow items (account + assist + dc) to cash-flow item ids.
package kd.sdk.fi.gl.extpoint.cashflow;

import java.util.List;
import java.util.Map;

public interface ICashFlowItemMapping {

    Map<PresetCashFlowItem, Long> cfItemMappingRelation(long orgId, long accountTableId, List<PresetCashFlowItem> items);
}
