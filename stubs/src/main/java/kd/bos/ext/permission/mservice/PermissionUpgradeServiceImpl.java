// Stand-in for the host platform's PermissionUpgradeServiceImpl.
package kd.bos.ext.permission.mservice;

public class PermissionUpgradeServiceImpl {
}
