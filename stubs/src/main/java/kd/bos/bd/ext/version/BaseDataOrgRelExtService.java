// Stand-in for the host platform's BaseDataOrgRelExtService.
package kd.bos.bd.ext.version;

public class BaseDataOrgRelExtService {
}
