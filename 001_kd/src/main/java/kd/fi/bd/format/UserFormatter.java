/*
 * Formats amounts and quantities and parses dates using one user's format settings. The settings
 * are read once, when the object is built, and belong to the current request's user by default.
 * Each method asks FormatFactory for a java.text.Format of the needed type, built from those
 * settings.
 */
package kd.fi.bd.format;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class UserFormatter{
	/**
	 * Shared by all methods; formatAmount changes its currency settings in place, and those
	 * changes stay on this instance after the call.
	 */
	private final FormatObject formatObject;
	/**
	 * 构造函数，使用当前用户的格式
	 */
	public UserFormatter(){
		// The current user ID arrives as a string and is parsed to long; a non-numeric value
		// throws NumberFormatException.
		this(Long.parseLong(RequestContext.get().getUserId()));
	}
	/**
	 * 构造函数
	 * @param userId
	 * 		用户ID
	 */
	public UserFormatter(long userId){
		formatObject = InteServiceHelper.getUserFormat(userId);
	}
	/**
	 * 格式化金额
	 * @param amount
	 * 		需要格式化的金额
	 * @param currencySign
	 * 		币别符号
	 * @param amtprecision
	 * 		金额精度
	 * 
	 * @return 格式化之后的数据
	 */
	public String formatAmount(BigDecimal amount,String currencySign,int amtprecision) {
		formatObject.getCurrencyFormat().setMinimumFractionDigits(amtprecision);
		formatObject.getCurrencyFormat().setCurrencySymbols(currencySign);
		// Built after the two setters, so the format uses this call's precision and symbol; for
		// example, amtprecision 2 gives at least two decimal places.
		Format format = FormatFactory.get(FormatTypes.Currency).getFormat(formatObject);
		return format.format(amount);
	}
	
	/**
	 * 数量字段精度处理
	 * @param number
	 * 		需要格式化的数量
	 * @return 格式化之后的数据
	 */
	public String formatNumber(BigDecimal number) {
		Format format = FormatFactory.get(FormatTypes.Number).getFormat(formatObject);
		return format.format(number);
	}
	
	/**
	 * 按照当前用户时间格式转化时间
	 * @param src
	 * 		转化之前数据
	 * 
	 * @return date
	 */
	public Date parseDate(final String src) {
		Format format = FormatFactory.get(FormatTypes.Date).getFormat(formatObject);
		try {
			return (Date)format.parseObject(src);
		} catch (Exception e) {
			// Any failure ends here, including a parse error or a parsed value that is not a Date;
			// the message carries the source text.
			throw new KDBizException(String.format(ResManager.loadKDString("日期转换异常：%s","UserFormatter_0","fi-bd-common"), src));
		}
	}
	
}
