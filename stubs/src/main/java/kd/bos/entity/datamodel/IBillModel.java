// Stand-in for the host platform: the data model of a bill form, which also knows its primary key.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    Object getPKValue();
}
