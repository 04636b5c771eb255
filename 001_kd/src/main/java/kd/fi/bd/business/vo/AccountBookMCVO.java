/*
 * Holds an org id and a book type id, both fixed at construction, with a map from string keys to
 * Info entries. Each Info groups a currency id, an exchange rate table id and a ConversionMethod,
 * and compares by value so it can serve as a set element or map key.
 */
package kd.fi.bd.business.vo;

import java.util.Map;
import java.util.Objects;

import kd.fi.bd.enums.ConversionMethod;

/**
 * 账簿多币别信息VO
 */
public class AccountBookMCVO {

	private final long orgId;
	private final long bookTypeId;
	private Map<String, Info> currencyInfoMap;

	public AccountBookMCVO(long orgId, long bookTypeId, Map<String, Info> currencyInfoMap) {
		this.orgId = orgId;
		this.bookTypeId = bookTypeId;
		// The map is stored by reference, so later changes the caller makes to it show through
		// getCurrencyInfoMap.
		this.currencyInfoMap = currencyInfoMap;
	}

	public long getOrgId() {
		return orgId;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public Map<String, Info> getCurrencyInfoMap() {
		return currencyInfoMap;
	}

	public static class Info {

		private long currencyId;
		private long exRateTableId;
		private ConversionMethod conversionMethod;

		public Info(long currencyId, long exRateTableId, ConversionMethod conversionMethod) {
			this.currencyId = currencyId;
			this.exRateTableId = exRateTableId;
			this.conversionMethod = conversionMethod;
		}

		public long getCurrencyId() {
			return currencyId;
		}

		public long getExRateTableId() {
			return exRateTableId;
		}

		public ConversionMethod getConversionMethod() {
			return conversionMethod;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Info info = (Info) o;
			// Two Info objects are equal only when all three fields match; enum constants are
			// singletons, so == is enough for conversionMethod.
			return currencyId == info.currencyId &&
					exRateTableId == info.exRateTableId &&
					conversionMethod == info.conversionMethod;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, so equal Info values always
			// produce equal hash codes.
			return Objects.hash(currencyId, exRateTableId, conversionMethod);
		}
	}
}
