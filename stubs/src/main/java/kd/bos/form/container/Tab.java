// Stand-in for the host platform: a tab container; keeps the active tab and its select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return tabSelectListeners;
    }

    public void selectTab(String tabKey) {
        currentTab = tabKey;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
