// Stand-in for the host platform's AccountEdit.
package kd.bos.ext.fi.metadata.edit;

public class AccountEdit {
}
