ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN ftrddebitlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN ftrdcreditlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN ftrdcurrencyid SET NOT NULL;
