/*
 * Splits an Alipay result string on semicolons and takes the status and result values out of their
 * key={value} pairs.
 */
package com.jalrarex.master.payment.alipay;

/**
 * 支付宝返回结果, 形如 resultStatus={9000};memo={...};result={...}
 */
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		// Pairs other than resultStatus and result, such as memo, are skipped, and a key that is
		// absent leaves its field null.
		for (String resultParam : rawResult.split(";")) {
			if (resultParam.startsWith("resultStatus={")) {
				resultStatus = getValue(resultParam, "resultStatus");
			}
			if (resultParam.startsWith("result={")) {
				result = getValue(resultParam, "result");
			}
		}
	}

	/** "key={value}" gives value. */
	private String getValue(String content, String key) {
		// For example, "resultStatus={9000}" with a key of length 12 gives "9000}" from index 14,
		// and dropping the trailing brace leaves "9000".
		String value = content.substring(key.length() + 2);
		return value.endsWith("}") ? value.substring(0, value.length() - 1) : value;
	}

	/** 9000 成功, 8000 处理中, 其他为失败或取消 */
	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}
}
