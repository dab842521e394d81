/*
 * Abstract checked exception carrying an integer code. The message-only and throwable constructors
 * leave the code at ERR_UNKOWN, and the code-only constructor builds the message as "code:" plus
 * the number.
 */
package com.zalmevel;

/**
 * 异常归纳
 */
public abstract class AbsBaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERR_UNKOWN = 1;

	private int code = ERR_UNKOWN;

	public AbsBaseException(int code) {
		super("code:" + code);
		this.code = code;

	}

	public AbsBaseException(int code, String message) {
		super(message);
		this.code = code;

	}

	public AbsBaseException(String message) {
		super(message);
	}

	public int getCode() {
		return code;
	}

	public AbsBaseException(Throwable throwable) {
		super(throwable);

	}
}
