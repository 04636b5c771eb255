// Stand-in for the host platform's MessageTypes.
package kd.bos.form;

public class MessageTypes {
}
