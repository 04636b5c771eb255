ALTER TABLE t_gl_balance_log ALTER COLUMN fsecdebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance_log ALTER COLUMN fseccreditlocal SET NOT NULL;
