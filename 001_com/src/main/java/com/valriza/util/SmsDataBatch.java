package com.valriza.util;

/**
 * One batch of SMS sent for a single payment, counted as their send reports come in.
 */
public class SmsDataBatch {
	private String dataBatch;
	private int smsSize;
	private int currentSize;
	private int successCount;
	private boolean hasNotify;

	public String getDataBatch() { return dataBatch; }
	public void setDataBatch(String dataBatch) { this.dataBatch = dataBatch; }
	public int getSmsSize() { return smsSize; }
	public void setSmsSize(int smsSize) { this.smsSize = smsSize; }
	public int getCurrentSize() { return currentSize; }
	public void increaseCurrentSize() { currentSize++; }
	public int getSuccessCount() { return successCount; }
	public void increaseSuccessCount() { successCount++; }
	public boolean isHasNotify() { return hasNotify; }
	public void setHasNotify(boolean hasNotify) { this.hasNotify = hasNotify; }
}
