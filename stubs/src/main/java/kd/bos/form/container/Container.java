// Stand-in for the host platform: a control holding child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {

    private List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }
}
