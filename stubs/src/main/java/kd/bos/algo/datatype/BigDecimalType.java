// Stand-in for the host platform: the decimal column type (DataType.BigDecimalType).
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class BigDecimalType extends DataType {

    public BigDecimalType() {
        super("BigDecimal");
    }
}
