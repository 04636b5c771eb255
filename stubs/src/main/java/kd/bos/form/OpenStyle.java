// Stand-in for the host platform's OpenStyle.
package kd.bos.form;

public class OpenStyle {
}
