ALTER TABLE t_gl_balance_log ALTER COLUMN fgrpdebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance_log ALTER COLUMN fgrpcreditlocal SET NOT NULL;
