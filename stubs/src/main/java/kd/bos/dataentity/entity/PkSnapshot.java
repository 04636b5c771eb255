// Stand-in for the host platform: primary keys of the rows of one table when loaded.
package kd.bos.dataentity.entity;

public class PkSnapshot {

    public String TableName;
    public Object[] Oids;

    public PkSnapshot(String tableName, Object[] oids) {
        this.TableName = tableName;
        this.Oids = oids;
    }
}
