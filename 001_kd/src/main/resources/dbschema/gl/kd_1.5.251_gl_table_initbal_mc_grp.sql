ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpbegindebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpbegincreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpyeardebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpyearcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpyearprofitcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fgrpyearprofitdebitlocal DECIMAL(23,10) DEFAULT 0;
