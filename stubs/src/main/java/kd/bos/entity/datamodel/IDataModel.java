// Stand-in for the host platform's IDataModel.
package kd.bos.entity.datamodel;

public class IDataModel {
}
