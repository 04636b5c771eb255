// Stand-in for the host platform's GridFlexBindDataEvent.
package kd.bos.form.flex.event;

public class GridFlexBindDataEvent {
}
