/*
 * Lists voucher source-type codes as one-character strings, "0" to "9" then "a" and "b". It also
 * tells whether a code belongs to the fixed group checked by fromEndingProcess. Only that group is
 * held in a set, built once when the class loads.
 */
package kd.fi.bd.consts;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 凭证来源类型
 *
 */
public class VoucherSourceType {

  /**
   * Private constructor so the class serves only as a holder of constants and the static check.
   */
  private VoucherSourceType() {}

  public static final String HANDCRAFT_VALUE = "0";
  public static final String PROFIT_AND_LOSS_VALUE = "1";
  public static final String PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE = "2";
  public static final String SCHEMA_VALUE = "3";
  public static final String MECHANISM_VALUE = "4";
  public static final String VOUCHERAMORT_VALUE = "5";
  public static final String AUTOTRANS_VALUE = "6";
  public static final String SCAN_VALUE = "7";
  public  static final String FROMIMPORT="8";

  public static final String OFFSET = "9";

  public static final String SYCBOOK = "a";

  public static final String VOUCHER_REF = "b";

  /**
   * Holds exactly four codes: "1", "2", "5" and "6". Code "3" (SCHEMA_VALUE) and code "4"
   * (MECHANISM_VALUE) are not included.
   */
  private static final Set<String> endingProcessTypeSet =
      Arrays.stream(new String[] { PROFIT_AND_LOSS_VALUE, PERIOD_END_EXCHANGERATE_ADJUSTMENT_VALUE,
          VOUCHERAMORT_VALUE, AUTOTRANS_VALUE }).collect(Collectors.toSet());

  /**
   * 判断是否来自期末处理
   */
  public static boolean fromEndingProcess(String sourceType) {
    // Exact membership test: "5" gives true, while "3" and "0" give false.
    return endingProcessTypeSet.contains(sourceType);
  }

}
