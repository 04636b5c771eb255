/*
 * Carries one UnAssigner reference, which is set in the constructor and can be replaced through
 * the setter.
 */
package kd.fi.bd.assign.unassign;

public class UnAssignEvent {

    private UnAssigner unAssigner;

	public UnAssigner getUnAssigner() {
		return unAssigner;
	}

	public void setUnAssigner(UnAssigner unAssigner) {
		this.unAssigner = unAssigner;
	}

	public UnAssignEvent(UnAssigner unAssigner) {
		this.unAssigner = unAssigner;
	}

}
