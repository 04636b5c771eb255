// Stand-in for the host platform's ICashFlowItemMapping.
package kd.sdk.fi.gl.extpoint.cashflow;

public class ICashFlowItemMapping {
}
