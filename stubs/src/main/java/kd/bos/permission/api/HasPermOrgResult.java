// Stand-in for the host platform's HasPermOrgResult.
package kd.bos.permission.api;

public class HasPermOrgResult {
}
