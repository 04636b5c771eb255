ALTER TABLE t_gl_acctbalance ALTER COLUMN fsecbeginlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fsecdebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fseccreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fsecyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fsecyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fsecendlocal SET NOT NULL;
