// Stand-in for the host platform's IUpgradeService.
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
