/*
 * Rewrites the ORDER BY string of a voucher query by choosing one of four strategies in
 * OrderEnhancerEnum, each pairing a predicate over the query parameters with a function that
 * builds the new ordering. enhanceOrderby asks getOrderEnhancer for a strategy and applies its
 * function to the same parameter object. Selection tries caller-supplied forced strategies first,
 * then two boolean settings read through BillParamUtil and the parameter flags, and falls back to
 * PERIOD_ORDER or DEFAULT. The number-order test may consult the voucher code rule, whose result
 * is cached per thread.
 */
package kd.fi.bd.service.balance;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.enums.CodeRuleEntryTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.logger.ExtLogFactory;
import kd.fi.bd.util.BillParamUtil;
import kd.fi.bd.util.FibdApp;

/**
 * 凭证查询排序优化
 */
public class VoucherOrderbyEnhancer {
    private static final Log LOGGER = ExtLogFactory.getLog(VoucherOrderbyEnhancer.class);

    /**
     * Read and logged on every call; getOrderEnhancer and DEFAULT's matcher each call it, so one
     * selection can read it twice.
     */
    public static boolean isEnhanceOrderEnable() {
        boolean isEnhanceOrderEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1","fi.gl.voucher.query.enhanceorder.enable", false);
        LOGGER.info("voucher_order_enhance enable:" + isEnhanceOrderEnable);
        return isEnhanceOrderEnable;
    }

    /**
     * Consulted only by NUMBER_ORDER's matcher, after its default-filter check.
     */
    public static boolean isForceNumberOrder() {
        // 配置项：凭证查询，强制按凭证号排序
        boolean isEnhanceOrderEnable = BillParamUtil.getBooleanValue("P9H6JC5EVP1","fi.gl.voucher.query.forceNumberOrder.enable", false);
        LOGGER.info("voucher_order_force_number enable:" + isEnhanceOrderEnable);
        return isEnhanceOrderEnable;
    }

    public static String enhanceOrderby(OrderEnhanceParam enhanceParam) {
        LOGGER.info("voucher_order_enhance original:{}" + enhanceParam.getOrderBy(), enhanceParam);
        // The chosen strategy's function receives the same parameter object its matcher just
        // tested.
        String order = getOrderEnhancer(enhanceParam).getEnhancer().apply(enhanceParam);
        LOGGER.info("voucher_order_enhance final:" + order);
        return order;
    }

    public static OrderEnhancerEnum getOrderEnhancer(OrderEnhanceParam enhanceParam) {
        OrderEnhancerEnum[] forceEnhancers = enhanceParam.getForceEnhancers();
        // Forced strategies are tried in the caller's array order and the first match wins;
        // settings and flags are ignored here, and no match yields PERIOD_ORDER after an error
        // log.
        if (forceEnhancers != null && forceEnhancers.length > 0) {
            for (OrderEnhancerEnum enhancer : forceEnhancers) {
                if (enhancer.getMatcher().test(enhanceParam)) {
                    return enhancer;
                }
            }
            LOGGER.error(ResManager.loadKDString("凭证查询没有找到相应的排序优化器", "VoucherOrderbyEnahancer_0", FibdApp.instance.commonModule()));
            return OrderEnhancerEnum.PERIOD_ORDER;
        }

        // Enters the enhanced path when the setting is on and the query is not ordered by bill
        // number, or whenever the default-order flag is set; otherwise DEFAULT, whose matcher is
        // the negation of this condition.
        if ((isEnhanceOrderEnable() && !enhanceParam.isBillNoOrder()) || enhanceParam.isDefaultOrder()) {
            OrderEnhancerEnum[] values = OrderEnhancerEnum.values();
            // Declaration order sets priority: DEFAULT is skipped since its forceEnhance is false,
            // so NUMBER_ORDER is tried before BOOKEDDATE_ORDER and PERIOD_ORDER, which test
            // opposite outcomes of hasBookDateFilter.
            for (OrderEnhancerEnum enhancer : values) {
                if (enhancer.isForceEnhance() && enhancer.getMatcher().test(enhanceParam)) {
                    return enhancer;
                }
            }
            LOGGER.error(ResManager.loadKDString("凭证查询没有找到相应的排序优化器", "VoucherOrderbyEnahancer_0", FibdApp.instance.commonModule()));
            return OrderEnhancerEnum.PERIOD_ORDER;
        }

        return OrderEnhancerEnum.DEFAULT;
    }


    public enum OrderEnhancerEnum {

        /**
         * Normalises the caller's ordering and puts id desc between header and entry fields.
         * Example: "Org.name asc,id,entries.seq,entries.amount desc" is lower-cased, loses
         * ".name", drops "id" and "entries.seq", then index stops at 1, giving "org asc,id
         * desc,entries.amount desc".
         */
        DEFAULT(0,
                p -> {
                    // 历史默认排序处理
                    String orderBy = p.getOrderBy();
                    // An empty ordering is returned as given, with no id tiebreak added.
                    if (StringUtils.isEmpty(orderBy)) {
                        return orderBy;
                    }

                    // Removing .name and .number makes ordering by a referenced field's name or
                    // number sort by the field itself.
                    List<String> orderByList = Arrays.stream(orderBy.toLowerCase().replace(".name", "").replace(".number", "").split(","))
                            .collect(Collectors.toList());

                    // 移除order by 中有Id的排序规则
                    orderByList.removeIf(x -> x.startsWith("id ") || "id".equals(x));

                    // 移除分录里的序号
                    orderByList.removeIf(x -> x.startsWith("entries.seq"));

                    // 定位第一个分录字段的位置
                    int index = 0;
                    for (String order : orderByList) {
                        if (order.startsWith("entries.")) {
                            break;
                        }
                        index++;
                    }

                    // 在主表字段之后、分录字段之前加入id排序
                    if (index < orderByList.size()) {
                        orderByList.add(index, "id desc");
                    } else {
                        // With no entry field, id desc goes last, and entries.seq asc keeps one
                        // voucher's entry rows in sequence when entry fields are selected.
                        orderByList.add("id desc");
                        if (p.isExistsEntrySelect()) {
                            orderByList.add("entries.seq asc");
                        }
                    }

                    return String.join(",", orderByList);
                },
                p -> (!isEnhanceOrderEnable() || p.isBillNoOrder()) && !p.isDefaultOrder(),
                false),

        /**
         * Sorting by bill number then id, plus entry sequence when entry fields are selected,
         * keeps the rows of one voucher together.
         */
        NUMBER_ORDER(2,
                p -> p.isExistsEntrySelect() ? "billno desc,id desc,entries.seq" : "billno desc,id desc",
                p -> {
                    // 凭证默认过滤条件不按凭证号排序
                    if (p.isVoucherDefaultFilter()) {
                        return false;
                    }

                    // 强制按凭证排序
                    if (isForceNumberOrder()) {
                        return true;
                    }

                    // 传统的只选择一个账簿 一个期间的排序处理
                    Set<Object> orgIds = p.getOrgIdFromFilters();
                    Set<Object> periodIds = p.getPeriodIdFromFilters();
                    // Both sets must hold exactly one value; an empty set, as with no org filter,
                    // falls through to the code rule check.
                    if (orgIds.size() == 1 && periodIds.size() == 1) {
                        return true;
                    }

                    // 账簿级别的凭证编码规则下的排序处理
                    return isVoucherCodeWithOrgAndPeriod();
                },
                true),

        /**
         * Chosen when a booked-date filter is present; org and booked date lead, then number and
         * id.
         */
        BOOKEDDATE_ORDER(3,
                p -> p.isExistsEntrySelect() ? "org desc,bookeddate desc,billno desc,id desc,entries.seq" : "org desc,bookeddate desc,billno desc,id desc",
                p -> p.hasBookDateFilter(),
                true),

        /**
         * Matches exactly when BOOKEDDATE_ORDER does not, and is also the fallback when no
         * strategy matches.
         */
        PERIOD_ORDER(4,
                p -> p.isExistsEntrySelect() ? "org desc,period desc,billno desc,id desc,entries.seq" : "org desc,period desc,billno desc,id desc",
                p -> !p.hasBookDateFilter(),
                true),
        ;


        private final Integer code;
        /**
         * Builds the ORDER BY string once this strategy is chosen.
         */
        private final Function<OrderEnhanceParam, String> enhancer;
        /**
         * Decides whether this strategy applies; it is tested before enhancer runs.
         */
        private final Predicate<OrderEnhanceParam> matcher;
        /**
         * 是否强制去处理这类情况，如果为false的话，需要再看是否开启了优化
         */
        private final boolean forceEnhance;

        OrderEnhancerEnum(Integer code,
                          Function<OrderEnhanceParam, String> enhancer,
                          Predicate<OrderEnhanceParam> matcher,
                          boolean forceEnhance) {
            this.code = code;
            this.enhancer = enhancer;
            this.matcher = matcher;
            this.forceEnhance = forceEnhance;
        }

        public Integer getCode() {
            return code;
        }

        public Function<OrderEnhanceParam, String> getEnhancer() {
            return enhancer;
        }

        public Predicate<OrderEnhanceParam> getMatcher() {
            return matcher;
        }

        public boolean isForceEnhance() {
            return forceEnhance;
        }
    }


    /**
     * 编码规则是否需要账簿、期间
     * 缓存一下，不用每次都去取
     */
    private static boolean isVoucherCodeWithOrgAndPeriod() {
        // Stored in ThreadCache under the class name plus method name, so later queries on the
        // same thread reuse the first result instead of loading the code rule again.
        return (Boolean) ThreadCache.get(VoucherOrderbyEnhancer.class.getName() + "#isVoucherCodeWithOrgAndPeriod", () -> {
            DynamicObject tempVoucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            // The code rule is resolved against this unsaved voucher marked with status B; with no
            // rule found the answer is false.
            tempVoucher.set("billstatus", "B");
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("gl_voucher", tempVoucher, null);
            if (codeRule == null) {
                return false;
            }
            // Keeps only visible date or item field segments whose attribute begins with org,
            // period or bookeddate.
            Set<String> codeEntries = codeRule.getRuleEntry().stream()
                    .filter(x -> x.getVisable()
                            && (CodeRuleEntryTypeEnum.TYPE_DATE_FIELD.getTypeStr().equals(x.getAttributeType())
                            || CodeRuleEntryTypeEnum.TYPE_ITEM_FIELD.getTypeStr().equals(x.getAttributeType())))
                    .filter(x -> x.getValueAtribute().startsWith("org") || x.getValueAtribute().startsWith("period") || x.getValueAtribute().startsWith("bookeddate"))
                    .map(CodeRuleEntryInfo::getValueAtribute)
                    .collect(Collectors.toSet());
            // True needs an org segment plus a period or booked-date segment; a rule with org and
            // bookeddate segments qualifies, one with only period does not.
            return codeEntries.stream().anyMatch(x -> x.startsWith("org")) && codeEntries.stream().anyMatch(x -> x.startsWith("period") || x.startsWith("bookeddate"));
        });

    }
}
