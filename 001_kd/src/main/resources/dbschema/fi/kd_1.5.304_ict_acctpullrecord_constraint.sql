CREATE INDEX IF NOT EXISTS idx_ict_pull_acct_rel ON t_ict_acctpullrecord (faccountid);
