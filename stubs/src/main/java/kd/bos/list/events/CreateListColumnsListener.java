// Stand-in for the host platform: listens for the columns of a bill list being created.
package kd.bos.list.events;

public interface CreateListColumnsListener {

    void onBeforeCreateListColumns(BeforeCreateListColumnsEvent e);
}
