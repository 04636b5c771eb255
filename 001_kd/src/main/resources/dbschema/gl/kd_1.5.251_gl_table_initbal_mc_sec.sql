ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecbegindebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecbegincreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecyeardebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecyearcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecyearprofitcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_initbalance ADD COLUMN IF NOT EXISTS fsecyearprofitdebitlocal DECIMAL(23,10) DEFAULT 0;
