ALTER TABLE t_gl_voucherentry ALTER COLUMN ftrddebitlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN ftrdcreditlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN ftrdexrate SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN ftrdcurrencyid SET NOT NULL;
