// Stand-in for the host platform's Tab.
package kd.bos.form.container;

public class Tab {
}
