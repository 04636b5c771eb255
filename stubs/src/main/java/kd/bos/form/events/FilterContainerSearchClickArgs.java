// Stand-in for the host platform's FilterContainerSearchClickArgs.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
