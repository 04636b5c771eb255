// Stand-in for the host platform's PresetCashFlowItem.
package kd.sdk.fi.gl.extpoint.cashflow;

public class PresetCashFlowItem {
}
