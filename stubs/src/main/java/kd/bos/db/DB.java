// Stand-in for the host platform's DB.
package kd.bos.db;

public class DB {
}
