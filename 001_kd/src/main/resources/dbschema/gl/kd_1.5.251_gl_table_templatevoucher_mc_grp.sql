ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fgrpdebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fgrpcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fgrpcurrencyid BIGINT DEFAULT 0;
