// Stand-in for the host platform's MessageBoxResult.
package kd.bos.form;

public class MessageBoxResult {
}
