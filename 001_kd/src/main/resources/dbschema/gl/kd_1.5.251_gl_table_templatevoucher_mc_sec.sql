ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fsecdebitlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fseccreditlocal DECIMAL(23,10) DEFAULT 0;
ALTER TABLE t_gl_templatevoucherentry ADD COLUMN IF NOT EXISTS fseccurrencyid BIGINT DEFAULT 0;
