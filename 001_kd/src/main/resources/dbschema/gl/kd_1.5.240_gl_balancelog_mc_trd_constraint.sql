ALTER TABLE t_gl_balance_log ALTER COLUMN ftrddebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance_log ALTER COLUMN ftrdcreditlocal SET NOT NULL;
