// Stand-in for the host platform's BeforeCreateListDataProviderArgs.
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
