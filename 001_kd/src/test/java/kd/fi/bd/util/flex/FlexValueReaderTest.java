/*
 * Tests FlexValueReader in number mode. Values of a flex field are looked up by number in the base
 * data that the field's type points to, and the reader returns master ids in the order of its
 * input. Each call runs as a new request, so no per-thread cache from an earlier call affects it.
 */
package kd.fi.bd.util.flex;

import static kd.fi.bd.TestData.request;
import static kd.fi.bd.TestData.saved;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.junit.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;

public class FlexValueReaderTest {

    /** Runs on a new thread, i.e. a new request with empty thread caches (the flex field map is cached per thread). */
    private static <T> T inNewRequest(Callable<T> call) throws Exception {
        // request wraps a failure of the task in ExecutionException. Rethrowing the cause lets the
        // test catch KDBizException itself.
        try {
            return request(call);
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void numbersAreReadAsMasterIdsInTheirOrderAndMustMatchExactlyOne() throws Exception {
        DataStore.clear();
        // Field f1 reads bd_flexcust. C3 is saved twice with different masters, so a lookup of C3
        // matches two records.
        saved("bd_asstacttype", "flexfield", "f1", "name", "Customer", "valuetype", "1",
                "valuesource", saved("bos_entityobject", "id", "bd_flexcust", "number", "bd_flexcust"));
        saved("bd_flexcust", "number", "C1", "masterid", 501L, "createorg", 1L);
        saved("bd_flexcust", "number", "C2", "masterid", 502L, "createorg", 1L);
        saved("bd_flexcust", "number", "C3", "masterid", 503L, "createorg", 1L);
        saved("bd_flexcust", "number", "C3", "masterid", 504L, "createorg", 1L);
        // This display name is what the error message checked below shows for the number field.
        EntityMetadataCache.getDataEntityType("bd_flexcust").getProperty("number").setDisplayName(new LocaleString("Number"));
        FlexValueReader reader = new FlexValueReader(1L, FlexValueReader.MatchMode.NUMBER);

        // The empty string maps to null rather than failing, and C1 and C2 map to their masters
        // 501 and 502 in place.
        assertEquals(Arrays.asList(501L, null, 502L), inNewRequest(() -> reader.batchGetFlexValue("f1", "C1", "", "C2")));
        // With the third argument false, the unknown number C9 gives null rather than an error.
        assertEquals(Arrays.asList(null, 501L), inNewRequest(() -> new FlexValueReader(1L, FlexValueReader.MatchMode.NUMBER, false)
                .batchGetFlexValue("f1", "C9", "C1")));
        for (String value : new String[] {"C9", "C3"}) {
            try {
                inNewRequest(() -> reader.batchGetFlexValue("f1", value));
                fail(value + " must be refused");
            } catch (KDBizException e) {
                // C9 matches no record and C3 matches two. Both are refused with a message that
                // starts with the type name, the field's display name and the value.
                assertTrue(e.getMessage(), e.getMessage().startsWith("Customer：根据Number=" + value));
            }
        }
    }
}
