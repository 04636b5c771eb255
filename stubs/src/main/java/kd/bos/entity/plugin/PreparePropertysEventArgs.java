// Stand-in for the host platform's PreparePropertysEventArgs.
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
