// Stand-in for the host platform's CreateListColumnsListener.
package kd.bos.list.events;

public class CreateListColumnsListener {
}
