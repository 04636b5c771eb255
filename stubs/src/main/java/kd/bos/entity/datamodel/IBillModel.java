// Stand-in for the host platform's IBillModel.
package kd.bos.entity.datamodel;

public class IBillModel {
}
