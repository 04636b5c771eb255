// Stand-in for the host platform's BaseDataService.
package kd.bos.servicehelper.basedata;

public class BaseDataService {
}
