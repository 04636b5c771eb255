// Stand-in for the host platform: saves assist-dimension combinations in memory; the same combination keeps one id.
package kd.bos.flex;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;

public class FlexService {
    private static final Map<String, Long> IDS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1000000L);

    /** Gives the combination its id (an existing one for the same values), sets it on the data and returns it. */
    public static Long saveFlexData(MainEntityType mainEntityType, FlexEntireData flexEntireData) {
        Long id = IDS.computeIfAbsent(flexEntireData.concatFlexData(), k -> NEXT_ID.incrementAndGet());
        flexEntireData.setId(id);
        return id;
    }

    public static void batchSaveFlexData(MainEntityType mainEntityType, List<FlexEntireData> flexEntireDatas) {
        for (FlexEntireData data : flexEntireDatas) {
            saveFlexData(mainEntityType, data);
        }
    }
}
