// Stand-in for the host platform's RowMapper.
package kd.bos.form.operate.webapi;

public class RowMapper {
}
