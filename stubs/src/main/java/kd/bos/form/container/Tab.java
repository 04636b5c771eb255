// Stand-in for the host platform: a tab container (tab switching is display-only; not kept here).
package kd.bos.form.container;

import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
    }

    public void selectTab(String tabKey) {
    }

    public void activeTab(String tabKey) {
    }
}
