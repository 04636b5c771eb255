/*
 * Registers CommonRateLimitValidator with First priority, so the rate-limit check runs before the
 * operation's other validators.
 */
package kd.fi.bd.opplugin.limit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.ValidatePriority;

/**
 *	通用限流: 注册限流校验器, 以最高优先级执行
 */
public class CommonRateLimitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		CommonRateLimitValidator validator = new CommonRateLimitValidator();
		validator.setValidatePriority(ValidatePriority.First);
		e.addValidator(validator);
	}
	
}
