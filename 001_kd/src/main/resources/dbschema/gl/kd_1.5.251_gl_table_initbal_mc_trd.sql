ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdbegindebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdbegincreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdyeardebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdyearcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdyearprofitcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS ftrdyearprofitdebitlocal DECIMAL(23,10) DEFAULT 0;
