/*
 * Checks isDeleteEntry and isAddEntry, which take the edited entry first and the stored entry
 * second and compare the description type ids of their rows.
 */
package kd.fi.bd.business.service.descacctacttype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bd.business.BDGLServiceFactory;
import kd.fi.bd.interfaces.service.IDescAsstactTypeGroupService;

public class DescAsstactTypeGroupServiceImplTest {

    private final IDescAsstactTypeGroupService service = BDGLServiceFactory.getService(IDescAsstactTypeGroupService.class);

    /** The entry of a group holding rows with these description types (0 = a row without one). */
    private static DynamicObjectCollection entry(long... types) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bd_descasstypegroup");
        DynamicObjectCollection rows = group.getDynamicObjectCollection("entryentity");
        for (long type : types) {
            DynamicObject row = rows.addNew();
            if (type != 0) {
                DynamicObject t = BusinessDataServiceHelper.newDynamicObject("bd_descasstype");
                t.set("id", type);
                row.set("descasstype", t);
            }
        }
        return rows;
    }

    @Test
    public void comparesEditedTypesWithStoredOnes() {
        // Edited {2,3} against stored {1,2}: 1 is gone and 3 is new, so both checks are expected
        // to be true.
        assertTrue(service.isDeleteEntry(entry(2, 3), entry(1, 2)));
        assertTrue(service.isAddEntry(entry(2, 3), entry(1, 2)));
        // A row without a type is ignored: {2,1,0} keeps both 1 and 2, and {2,0} adds nothing new
        // even though it drops 1.
        assertFalse(service.isDeleteEntry(entry(2, 1, 0), entry(1, 2)));
        assertFalse(service.isAddEntry(entry(2, 0), entry(1, 2)));
        // an emptied entry counts as a deletion
        assertTrue(service.isDeleteEntry(entry(), entry(1)));
    }
}
