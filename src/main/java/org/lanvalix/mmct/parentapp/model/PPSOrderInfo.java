/*
 * Holds the merchantid, referenceno and uniquetoken strings of one order, plus a static
 * transaction key shared by every instance and set or read through static accessors.
 */
package org.lanvalix.mmct.parentapp.model;

/**
 * POJO for PPS Order information.
 *
 */
public class PPSOrderInfo {
	private String merchantid;
	private String referenceno;
	private String uniquetoken;

	/**
	 * One value for the whole process, replaced by setTransactionKey.
	 */
	private static String TRANSACTION_KEY = "";

	public PPSOrderInfo(String merchantid, String referenceno, String uniquetoken) {
		this.merchantid = merchantid;
		this.referenceno = referenceno;
		this.uniquetoken = uniquetoken;
	}

	public String getMerchantid() {
		return merchantid;
	}

	public void setMerchantid(String merchantid) {
		this.merchantid = merchantid;
	}

	public String getReferenceno() {
		return referenceno;
	}

	public void setReferenceno(String referenceno) {
		this.referenceno = referenceno;
	}

	public String getUniquetoken() {
		return uniquetoken;
	}

	public void setUniquetoken(String uniquetoken) {
		this.uniquetoken = uniquetoken;
	}

	/**
	 * True when any of the three strings is empty; each field must be non-null, since all three
	 * are dereferenced.
	 */
	public boolean isEmpty() {
		return (merchantid.isEmpty() || referenceno.isEmpty() || uniquetoken.isEmpty());
	}

	public static String getTransactionKey() {
		return TRANSACTION_KEY;
	}

	public static void setTransactionKey(String transactionKey) {
		TRANSACTION_KEY = transactionKey;
	}
}
