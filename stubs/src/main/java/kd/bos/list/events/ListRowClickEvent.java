// Stand-in for the host platform's ListRowClickEvent.
package kd.bos.list.events;

public class ListRowClickEvent {
}
