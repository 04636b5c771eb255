// Stand-in for the host platform's AddValidatorsEventArgs.
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
