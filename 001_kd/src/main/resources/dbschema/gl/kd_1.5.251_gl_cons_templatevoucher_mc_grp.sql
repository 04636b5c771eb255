ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fgrpdebitlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fgrpcreditlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fgrpcurrencyid SET NOT NULL;
