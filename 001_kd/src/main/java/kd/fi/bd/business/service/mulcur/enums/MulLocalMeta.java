/*
 * Lists the multi-currency forms and pairs each form number with a supplier that builds an
 * IMulLocalMetaDeployer for it. Callers read the form number to find the form, then call get() on
 * the supplier to obtain a deployer. Creating the enum constants creates no deployer, because only
 * the supplier is stored.
 */
package kd.fi.bd.business.service.mulcur.enums;

import java.util.function.Supplier;

import kd.fi.bd.business.service.mulcur.IMulLocalMetaDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MCTemplateVoucherDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MulLocalAcctBalanceDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MulLocalBalanceDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MulLocalBalanceLogDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MulLocalInitBalanceDeployer;
import kd.fi.bd.business.service.mulcur.deployer.MulLocalVoucherDeployer;

public enum MulLocalMeta {

    GL_VOUCHER_MC("gl_voucher_mc", MulLocalVoucherDeployer::new),

    GL_TEMPLATEVOUCHER_MC("gl_templatevoucher_mc", MCTemplateVoucherDeployer::new),

    GL_BALANCELOG_MC("gl_balance_log_mc", MulLocalBalanceLogDeployer::new),

    GL_BALANCE_MC("gl_balance_mc", MulLocalBalanceDeployer::new),

    GL_ACCTBALANCE_MC("gl_acctbalance_mc", MulLocalAcctBalanceDeployer::new),

    GL_INITBAL_MC("gl_initbalance_mc", MulLocalInitBalanceDeployer::new)

    ;


    private final String formNumber;

    /**
     * Holds a constructor reference, so each get() call builds a new deployer and no deployer
     * instance is shared between callers.
     */
    private final Supplier<IMulLocalMetaDeployer> deployerGetter;

    MulLocalMeta(String formNumber,
                 Supplier<IMulLocalMetaDeployer> deployerGetter) {
        this.formNumber = formNumber;
        this.deployerGetter = deployerGetter;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public Supplier<IMulLocalMetaDeployer> getDeployerGetter() {
        return deployerGetter;
    }
}
