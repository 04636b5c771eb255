// Stand-in for the host platform's FlexControlMetaEvent.
package kd.bos.form.flex.event;

public class FlexControlMetaEvent {
}
