package kd.fi.bd.assign.unassign;

/**
 * description: 取消分配组织
 *
 */
public class UnAssignService {
}
