// Stand-in for the host platform's AssignQueryResponse.
package kd.bos.entity.basedata;

public class AssignQueryResponse {
}
