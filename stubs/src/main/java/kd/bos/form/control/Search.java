// Stand-in for the host platform: a search box control.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    public Search() {
    }

    public Search(String key) {
        super(key);
    }

    /** Searches are delivered by the host calling the plug-in; listeners are not kept here. */
    public void addEnterListener(SearchEnterListener listener) {
    }
}
