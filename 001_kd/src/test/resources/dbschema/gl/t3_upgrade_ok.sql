/* creates and fills a small table */
CREATE TABLE IF NOT EXISTS t_t3_upgraded
(fid BIGINT, fname VARCHAR(20));

INSERT INTO t_t3_upgraded (fid, fname) VALUES (1, 'a');
INSERT INTO t_t3_upgraded (fid, fname)
VALUES (2, 'b');
