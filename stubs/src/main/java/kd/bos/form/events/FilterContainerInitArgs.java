// Stand-in for the host platform's FilterContainerInitArgs.
package kd.bos.form.events;

public class FilterContainerInitArgs {
}
