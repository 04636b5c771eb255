// Stand-in for the host platform's ApiResult.
package kd.bos.entity.api;

public class ApiResult {
}
