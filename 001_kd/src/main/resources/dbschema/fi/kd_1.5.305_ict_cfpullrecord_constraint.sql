CREATE INDEX IF NOT EXISTS idx_ict_pull_cf_rel ON t_ict_cfpullrecord (fcfitemid);
