ALTER TABLE t_gl_balance ALTER COLUMN fgrpbeginlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fgrpdebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fgrpcreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fgrpyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fgrpyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fgrpendlocal SET NOT NULL;
