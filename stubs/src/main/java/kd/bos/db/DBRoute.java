// Stand-in for the host platform's DBRoute.
package kd.bos.db;

public class DBRoute {
}
