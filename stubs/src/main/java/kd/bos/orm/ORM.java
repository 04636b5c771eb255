// Stand-in for the host platform's ORM.
package kd.bos.orm;

public class ORM {
}
