ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fsecdebitlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fseccreditlocal SET NOT NULL;
ALTER TABLE t_gl_templatevoucherentry ALTER COLUMN fseccurrencyid SET NOT NULL;
