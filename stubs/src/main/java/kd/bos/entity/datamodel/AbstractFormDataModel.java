// Stand-in for the host platform's AbstractFormDataModel.
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
