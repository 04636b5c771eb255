// Stand-in for the host platform's TimeService.
package kd.bos.service;

public class TimeService {
}
