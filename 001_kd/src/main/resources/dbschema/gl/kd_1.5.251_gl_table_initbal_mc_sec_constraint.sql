ALTER TABLE t_gl_initbalance ALTER COLUMN fsecbegindebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fsecbegincreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fsecyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fsecyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fsecyearprofitcreditlocal SET NOT NULL;
ALTER TABLE t_gl_initbalance ALTER COLUMN fsecyearprofitdebitlocal SET NOT NULL;
