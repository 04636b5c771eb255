// Stand-in for the host platform: result of an assignment query (org ids each data id is assigned to).
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse {
    private boolean success;
    private Map<Long, List<Long>> data = new HashMap<>();

    public AssignQueryResponse() {
    }

    public AssignQueryResponse(boolean success, Map<Long, List<Long>> data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /** Org ids by data id. */
    public Map<Long, List<Long>> getData() {
        return data;
    }

    public void setData(Map<Long, List<Long>> data) {
        this.data = data;
    }
}
