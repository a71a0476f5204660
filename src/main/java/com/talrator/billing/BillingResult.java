/*
 * Holds one billing outcome: a result code from the constants below, the PayInfo it belongs to,
 * and optional SDK data. Callers read it through public getters, while protected setters let
 * package and subclass code fill it in. toString and toJSON flatten it into text. Order ID and
 * billing index live in payInfo rather than in fields of their own, so their getters, setters,
 * toString and toJSON all need a non-null payInfo.
 */
package com.talrator.billing;

/******************************************************************
 * This class contains the billing result code, the payment info
 * and the returningObject which is the object returned by the SDK.
 *
 *****************************************************************/
public class BillingResult 
{

	public static final int BILLING_RESULT_NONE = 0;
	public static final int BILLING_RESULT_SUCCESS = 1;
	public static final int BILLING_RESULT_FAILED = 2;
	public static final int BILLING_RESULT_CANCELLED = 3;
	public static final int BILLING_RESULT_UNABLE_TO_VALIDATE = 4;

	/**
	 * The constructor always overwrites this default, so NONE appears only when a caller passes 0.
	 */
	private int resultCode = BILLING_RESULT_NONE;
    private PayInfo payInfo;
	private Object returningObject;
	private int operator;
	private String code;
	private String desc;
	/**
	 * Defaults to true, while showRetryDialog defaults to false.
	 */
	private boolean goodToDeleteFromSharedPrefs = true;
	private boolean showRetryDialog;
	
	/**
	 * The int parameter becomes resultCode, not the deprecated code string; operator, code and
	 * returningObject keep their defaults of 0, null and null until their setters are called.
	 */
	public BillingResult(PayInfo payInfo, int code, String desc)
	{		   
		this.resultCode = code;
		this.payInfo = payInfo;
		this.desc = desc;
	}
	
	public int getResultCode() {
		return resultCode;
	}

	public String getBillingIndex() {
		return payInfo.getBillingIndex();
	}

    public PayInfo getPayInfo(){
        return payInfo;
    }
	
	public String getOrderId() {
		return payInfo.getOrderID();
	}

	public Object getReturningObject() {
		return returningObject;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	public String toString() {
		return "BillingResult [resultCode=" + resultCode + ", billingIndex="
				+ payInfo.getBillingIndex() + ", orderId=" + payInfo.getOrderID() + ", returningObject="
				+ returningObject + ", operator=" + operator + ", code="
				+ code + ", desc=" + desc + "]";
	}
	
	public String toJSON() {
		// Every value is concatenated as-is inside quotes, so numbers become JSON strings and null
		// fields appear as the text "null"; for example, a success result starts {"resultCode":
		// "1",.
		return "{\"resultCode\": \"" + resultCode + "\"," +
				"\"billingIndex\": \"" + payInfo.getBillingIndex() + "\"," +
				"\"orderId\": \"" + payInfo.getOrderID() + "\"," +
				"\"returningObject\": \"" + returningObject + "\"," +
				"\"operator\": \"" + operator + "\"," +
				"\"code\": \"" + code + "\"," +
                "\"customID\": \"" + payInfo.getCustomID() + "\"," +
				"\"extraInfo\": \"" + payInfo.getExtraInfo() + "\"," +
				"\"desc\": \"" + desc + "\"}";
	}	
	
	protected void setOrderId(String orderId)
	{
        // This writes into the PayInfo object itself, so any other reference to the same PayInfo
        // sees the new order ID.
        payInfo.setOrderID(orderId);
	}
	
	protected void setReturningObject(Object returningObject) {
		this.returningObject = returningObject;
	}

	protected void setDesc(String desc) {
		this.desc = desc;
	}

	protected void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	protected void setBillingIndex(String billingIndex) {
        payInfo.setBillingIndex(billingIndex);
	}

	protected void setShowRetryDialog(boolean showRetryDialog) {
		this.showRetryDialog = showRetryDialog;
	}

    /**
     * After replacement, getBillingIndex, getOrderId, toString and toJSON all read from the new
     * PayInfo.
     */
    protected void setPayInfo(PayInfo payInfo){
        this.payInfo = payInfo;
    }

	protected boolean isGoodToDeleteFromSharedPrefs() {
		return goodToDeleteFromSharedPrefs;
	}

	protected void setGoodToDeleteFromSharedPrefs(boolean goodToDeleteFromSharedPrefs) {
		this.goodToDeleteFromSharedPrefs = goodToDeleteFromSharedPrefs;
	}

	protected boolean isShowRetryDialog() {
		return showRetryDialog;
	}

	/** @deprecated will not be available in the future */
	@Deprecated
	protected void setOperator(final int operator) {
		this.operator = operator;
	}

	/** @deprecated will not be available in the future */
	@Deprecated
	public int getOperator() {
		return operator;
	}

	/** @deprecated will not be available in the future */
	@Deprecated
	protected void setCode(final String code) {
		this.code = code;
	}

	/** @deprecated will not be available in the future */
	@Deprecated
	public String getCode() {
		return code;
	}
}
