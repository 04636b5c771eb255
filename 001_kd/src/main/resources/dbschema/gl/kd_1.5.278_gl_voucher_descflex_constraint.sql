UPDATE t_gl_voucherentry SET fdescflexesid = 0 WHERE fdescflexesid IS NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fdescflexesid SET DEFAULT 0;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fdescflexesid SET NOT NULL;
UPDATE t_gl_voucherentry SET fdescassgrpid = 0 WHERE fdescassgrpid IS NULL;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fdescassgrpid SET DEFAULT 0;
ALTER TABLE t_gl_voucherentry ALTER COLUMN fdescassgrpid SET NOT NULL;
