ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS ftrddebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS ftrdcreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS ftrdcurrencyid BIGINT DEFAULT 0;
