/*
 * Validates account-table level strings such as "4-2-2", where each dash-separated part is the
 * digit count of one level. isDigit requires every part to be a positive integer without a leading
 * zero. checkAcctTableMaxLevel assumes that check has passed and limits both the number of parts
 * and each part's size, with a higher first-part limit in international mode. Both methods return
 * an empty Optional on success and a localized message otherwise.
 */
package kd.fi.bd.business.service;

import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bd.util.FibdApp;

/**
 * 科目表服务
 */
public class AccountTableService {

    /**
     * 格式校验
     * 级次格式：
     * 单级，只能为 整形
     * 多级，整形-整形-整形.....
     *
     * @return 空：格式正常   非空：返回异常提示
     */
    public static Optional<String> isDigit(String level) {
        // The pattern accepts parts such as 1, 9 or 12 and rejects 0, 04 or non-digits. The first
        // failing part is enough to return the format message.
        final String regex = "^([1-9][0-9]*)$";
        Optional<String> checkRes = Arrays.stream(StringUtils.split(level, "-"))
                .filter(x -> !Pattern.matches(regex, x))
                .findFirst();
        if (checkRes.isPresent()) {
            return Optional.of(ResManager.loadKDString("输入格式不对。",
                    "AccountTableService_1", FibdApp.instance.commonModule()));
        }
        return Optional.empty();
    }

    /**
     * 国际准则模式下：
     * 单级：
     * 不能超过15位
     * 多级：
     * 第一层不能超过15位，第二层以后，只能低于10位
     * </p>
     * 普通模式下：
     * 单级：
     * 不能超过9位
     * 多级：
     * 每一层都不能超过9位
     * 多级最多10级
     *
     * @param accountlevelValue 正常非空且无格式异常
     * @param isinternational   是否是国际准则模式
     * @return 提示内容
     */
    public static Optional<String> checkAcctTableMaxLevel(String accountlevelValue, boolean isinternational) {
        // With dashes, more than ten parts fails at once. In international mode the first part may
        // be up to 15 and later parts up to 9; otherwise every part must be at most 9. For
        // example, "15-4" passes in international mode but fails in normal mode because 15 > 9.
        if (accountlevelValue.contains("-")) {
            // 支持多级
            String[] levels = StringUtils.split(accountlevelValue, "-");
            if (levels.length > 10) {
                return Optional.of(ResManager.loadKDString("级次超过十级。",
                        "AccountTableService_3", FibdApp.instance.commonModule()));
            } else {
                if (isinternational && Integer.parseInt(levels[0]) > 15) {
                    return Optional.of(ResManager.loadKDString("启用国际准则，第一层级科目级次不允许超过十五位。",
                            "AccountTableService_2", FibdApp.instance.commonModule()));
                }
                // 逐级校验位数，国际准则下第一级已单独校验
                int startIndex = isinternational ? 1 : 0;
                // The loop returns the message for the first part that is too large, so later
                // parts are not checked.
                for (int i = startIndex; i < levels.length; i++) {
                    Optional<String> checkRes = checkMaxLevel(levels[i], isinternational);
                    if (checkRes.isPresent()) {
                        return checkRes;
                    }
                }
            }
        } else {
            //单级
            if (!isinternational) {
                // A single level is capped at 9 in normal mode. In international mode only the 15
                // limit applies, so a value such as 12 passes there.
                return checkMaxLevel(accountlevelValue, isinternational);
            } else {
                //启用国际准则
                if (Integer.parseInt(accountlevelValue) > 15) {
                    return Optional.of(ResManager.loadKDString("启用国际准则，第一层级科目级次不允许超过十五位。",
                            "AccountTableService_2", FibdApp.instance.commonModule()));
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Any value above 9 fails, and the flag only chooses which message is returned.
     * Integer.parseInt throws NumberFormatException on non-numeric text, so isDigit must accept
     * the string first.
     */
    private static Optional<String> checkMaxLevel(String accountlevelValue, boolean isinternational) {
        int level = Integer.parseInt(accountlevelValue);
        if (level > 9) {
            if (isinternational) {
                return Optional.of(ResManager.loadKDString("启用国际准则，非第一层级科目级次不允许超过十位。",
                        "AccountTableService_5", FibdApp.instance.commonModule()));
            }
            return Optional.of(ResManager.loadKDString("科目级次不允许超过十位。",
                    "AccountTableService_4", FibdApp.instance.commonModule()));
        }
        return Optional.empty();
    }


}
