ALTER TABLE t_gl_voucherentry ALTER COLUMN fgrpdebitlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fgrpcreditlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fgrpexrate SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fgrpcurrencyid SET NOT NULL;
