ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdbegindebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdbegincreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdyearprofitcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN ftrdyearprofitdebitlocal SET NOT NULL;
