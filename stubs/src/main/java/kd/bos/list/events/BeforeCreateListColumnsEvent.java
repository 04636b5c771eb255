// Stand-in for the host platform's BeforeCreateListColumnsEvent.
package kd.bos.list.events;

public class BeforeCreateListColumnsEvent {
}
