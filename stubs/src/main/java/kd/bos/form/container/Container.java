// Stand-in for the host platform's Container.
package kd.bos.form.container;

public class Container {
}
