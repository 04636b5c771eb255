// Stand-in for the host platform's AfterDoOperationEventArgs.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {
}
