// Stand-in for the host platform's BackgroundTaskSubscriber.
package kd.bos.schedule.form;

public class BackgroundTaskSubscriber {
}
