/*
 * Collects the metadata field ids of multi-currency amount columns for each currency that
 * LocalCurrencyConfigService reports as enabled. Each getter asks the service again and walks the
 * currencies. It maps a fixed group of MCT amount types to fields on one target (balance, voucher,
 * init balance or balance log) through the currency config, and gathers the ids in a set so that
 * repeats collapse. isMulCurQueryBalance tests a select string against the full balance set.
 * getBalanceAllMulCurrencyFiled instead builds a per-currency map from MCT to field, using the
 * config's "gl_balance" field list.
 */
package kd.fi.bd.service.balance.mulcur;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.util.CollectionUtils;
import kd.fi.bd.business.service.LocalCurrencyConfigService;
import kd.fi.bd.business.vo.LocalCurrencyConfigVO;
import kd.fi.bd.business.vo.MetaField;
import kd.fi.bd.consts.MCT;

import org.apache.commons.lang3.StringUtils;

/**
 * 多币别工具类
 */
public class MulCurrencyUtil {

    /**
     * Amount-type groups passed to the field lookups: the begin and end groups hold one type each,
     * while the period, year and year-profit groups each hold a debit and a credit type.
     */
    public final static MCT[] MCT_BEGIN_AMOUNTS = new MCT[]{MCT.BEGIN};
    public final static MCT[] MCT_PERIOD_AMOUNTS = new MCT[]{MCT.DEBIT,MCT.CREDIT};
    public final static MCT[] MCT_YEAR_AMOUNTS = new MCT[]{MCT.YEAR_DEBIT,MCT.YEAR_CREDIT};
    public final static MCT[] MCT_ENDLOCAL_AMOUNTS = new MCT[]{MCT.END};
    public final static MCT[] MCT_YEAR_PROFIT_AMOUNTS = new MCT[]{MCT.YEAR_PROFIT_DEBIT,MCT.YEAR_PROFIT_CREDIT};

    /**
     * 获取余额表所有币别字段
     */
    public static Set<String> getBalanceAllMulCurAmountFields(){
        // With no enabled currencies the set stays empty. Each currency adds up to six ids (one
        // begin, two period, two year, one end), so two currencies yield at most twelve. The
        // year-profit group is not included here.
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();

        voList.stream().forEach(x->{
            //期初
            amountSet.addAll(Arrays.stream(MCT_BEGIN_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
            //本期
            amountSet.addAll(Arrays.stream(MCT_PERIOD_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
            //本年
            amountSet.addAll(Arrays.stream(MCT_YEAR_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
            //期末
            amountSet.addAll(Arrays.stream(MCT_ENDLOCAL_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * select是否包含余额表多币别字段
     */
    public static boolean isMulCurQueryBalance(String select){
        // The field set is rebuilt from the service on every call.
        Set<String> amountSet = getBalanceAllMulCurAmountFields();
        // isNoneBlank with a single argument is true only for a string with non-whitespace
        // content, so a null, empty or blank select returns false.
        if(amountSet.isEmpty() || !StringUtils.isNoneBlank(select)){
            return false;
        }
        // This is a plain substring test: a field id appearing anywhere in select, even inside a
        // longer token, gives true.
        return amountSet.stream().anyMatch(x->select.contains(x));
    }

    /**
     * 获取余额表所有币别期初字段
     */
    public static Set<String> getBalanceAllMulCurBeginAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();

        // Only the begin group is used, giving at most one distinct id per enabled currency.
        voList.stream().forEach(x->{
            //期初
            amountSet.addAll(Arrays.stream(MCT_BEGIN_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取余额表所有币别本期字段
     */
    public static Set<String> getBalanceAllMulCurPeriodAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();

        // Debit and credit period fields of the balance target, up to two per currency.
        voList.stream().forEach(x->{
            //本期
            amountSet.addAll(Arrays.stream(MCT_PERIOD_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取余额表所有币别本年字段
     */
    public static Set<String> getBalanceAllMulCurYearAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        voList.stream().forEach(x->{
            //本年
            amountSet.addAll(Arrays.stream(MCT_YEAR_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取余额表所有币别期末字段
     */
    public static Set<String> getBalanceAllMulCurEndlocalAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        voList.stream().forEach(x->{
            //期末
            amountSet.addAll(Arrays.stream(MCT_ENDLOCAL_AMOUNTS).map(
                    y->x.getBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取凭证所有币别本期
     */
    public static Set<String> getVoucherAllMulCurPeriodAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        // Uses the same period group as the balance version, but resolves it against each
        // currency's voucher fields.
        voList.stream().forEach(x->{
            //本期
            amountSet.addAll(Arrays.stream(MCT_PERIOD_AMOUNTS).map(
                    y->x.getVoucherField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取期初余额表所有币别本年字段
     */
    public static Set<String> getInitBalanceAllMulCurYearAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        // Year debit and credit fields, resolved on the init balance target.
        voList.stream().forEach(x->{
            //本年
            amountSet.addAll(Arrays.stream(MCT_YEAR_AMOUNTS).map(
                    y->x.getInitBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取期初余额表所有币别本年字段(损益类)
     */
    public static Set<String> getInitBalanceAllMulCurProfitYearAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        // Uses the year-profit group on the init balance target, kept apart from the plain year
        // fields above.
        voList.stream().forEach(x->{
            //本年
            amountSet.addAll(Arrays.stream(MCT_YEAR_PROFIT_AMOUNTS).map(
                    y->x.getInitBalanceField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }

    /**
     * 获取余额变更表所有币别本期
     */
    public static Set<String> getBalanceLogAllMulCurPeriodAmounts(){
        Set<String> amountSet = new HashSet<>(8);
        //获取所有启用币别
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        // The period group, resolved on the balance log target.
        voList.stream().forEach(x->{
            //本期
            amountSet.addAll(Arrays.stream(MCT_PERIOD_AMOUNTS).map(
                    y->x.getBalanceLogField(y).getMetaId()
            ).collect(Collectors.toSet()));
        });
        return amountSet;
    }


    //key：大类型币别编码
    //value：key: MCT value：余额表对应MCT的字段
    public static Map<String, Map<MCT,String>> getBalanceAllMulCurrencyFiled(){
        // The outer key is the currency config number; each inner map goes from an MCT to a
        // balance field id.
        Map<String /*mulTypeNumber*/, Map<MCT, String /*fieldId*/>>  mulTypeToMCTToFiledMap = new HashMap<>(4);
        List<LocalCurrencyConfigVO> voList = LocalCurrencyConfigService.queryEnableCurrencies();
        voList.stream().forEach(x->{
            // computeIfAbsent lets configs that share a number fill one inner map, and putAll lets
            // a later config overwrite an earlier config's field for the same MCT.
            Map<MCT, String>  mctToFieldMap = mulTypeToMCTToFiledMap.computeIfAbsent(x.getNumber(),y->new HashMap<>(8));
            Map<String, List<MetaField>> entityToMetaFieldsMap = x.getAllFields();
            List<MetaField> balanceFields = entityToMetaFieldsMap.get("gl_balance");
            // A currency with no gl_balance fields still keeps the empty inner map created just
            // above.
            if(CollectionUtils.isNotEmpty(balanceFields)){
                // Collectors.toMap throws IllegalStateException if two balance fields of one
                // currency resolve to the same MCT.
                mctToFieldMap.putAll(balanceFields.stream().collect(
                        Collectors.toMap(y->MCT.of(y.getFieldTag()),y->y.getMetaId())));
            }
        });
        return mulTypeToMCTToFiledMap;
    }


}
