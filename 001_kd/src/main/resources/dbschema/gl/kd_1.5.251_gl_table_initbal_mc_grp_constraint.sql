ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpbegindebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpbegincreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpyearprofitcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fgrpyearprofitdebitlocal SET NOT NULL;
