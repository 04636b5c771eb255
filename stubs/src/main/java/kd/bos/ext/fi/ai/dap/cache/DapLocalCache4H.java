// Stand-in for the host platform's DapLocalCache4H.
package kd.bos.ext.fi.ai.dap.cache;

public class DapLocalCache4H {
}
