// Stand-in for the host platform: a list is about to create its data provider; plug-ins may set their own (not taken up here).
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {

    public BeforeCreateListDataProviderArgs(Object source) {
        super(source);
    }

    public void setListDataProvider(ListDataProvider listDataProvider) {
    }
}
