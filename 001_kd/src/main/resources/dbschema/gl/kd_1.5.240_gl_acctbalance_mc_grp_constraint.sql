ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpbeginlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpdebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpcreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_acctbalance ALTER COLUMN fgrpendlocal SET NOT NULL;
