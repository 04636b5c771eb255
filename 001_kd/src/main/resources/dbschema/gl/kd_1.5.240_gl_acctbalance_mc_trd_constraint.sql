ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrdbeginlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrddebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrdcreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrdyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrdyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN ftrdendlocal SET NOT NULL;
