ALTER TABLE t_gl_voucherentry ALTER COLUMN fsecdebitlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fseccreditlocal SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fsecexrate SET NOT NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fseccurrencyid SET NOT NULL;
