// Stand-in for the host platform's UpgradeResult.
package kd.bos.service.upgrade;

public class UpgradeResult {
}
