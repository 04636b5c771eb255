ALTER TABLE t_gl_balance ALTER COLUMN fsecbeginlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fsecdebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fseccreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fsecyeardebitlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fsecyearcreditlocal SET NOT NULL;
ALTER TABLE t_gl_balance ALTER COLUMN fsecendlocal SET NOT NULL;
