// Stand-in for the host platform: an upgrade step run before and/or after the upgrade SQL; an unimplemented step succeeds.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String version, String versionBefore, String dbRouteKey, String description) {
        return new UpgradeResult();
    }

    default UpgradeResult afterExecuteSqlWithResult(String version, String versionBefore, String dbRouteKey, String description) {
        return new UpgradeResult();
    }
}
