// Stand-in for the host platform's OnGetControlArgs.
package kd.bos.form.events;

public class OnGetControlArgs {
}
