ALTER TABLE t_gl_balance ALTER COLUMN ftrdbeginlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN ftrddebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN ftrdcreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN ftrdyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN ftrdyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN ftrdendlocal SET NOT NULL;
