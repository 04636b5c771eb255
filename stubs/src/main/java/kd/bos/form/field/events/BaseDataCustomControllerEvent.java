// Stand-in for the host platform: a base data controller may narrow the list a base data F7 shows.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public class BaseDataCustomControllerEvent extends EventObject {

    private ListShowParameter listShowParameter;

    public BaseDataCustomControllerEvent(Object source, ListShowParameter listShowParameter) {
        super(source);
        this.listShowParameter = listShowParameter;
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }
}
