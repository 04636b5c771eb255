// Stand-in for the host platform's BeforeGetSourceDataEventArgs.
package kd.bos.entity.botp.plugin.args;

public class BeforeGetSourceDataEventArgs {
}
