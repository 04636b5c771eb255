// Stand-in for the host platform's ServiceFactory.
package kd.bos.service;

public class ServiceFactory {
}
