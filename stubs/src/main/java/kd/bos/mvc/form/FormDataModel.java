// Stand-in for the host platform's FormDataModel.
package kd.bos.mvc.form;

public class FormDataModel {
}
