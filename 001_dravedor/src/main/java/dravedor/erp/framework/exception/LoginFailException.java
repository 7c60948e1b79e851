/*
 * ERPException for failed logins; every constructor delegates to the superclass, so defaults match
 * it except for the message-only one.
 */
package dravedor.erp.framework.exception;

/**
 * 登录异常类
 *
 */
public class LoginFailException extends ERPException {

    public LoginFailException(String message) {
		super(message);
		// Overrides the INFO default set by super(message), so such failures log at DEBUG.
		setType(ERPExceptionType.DEBUG);
	}

	public LoginFailException(ERPExceptionType type, String message) {
		super(type, message);
	}

	public LoginFailException(Throwable cause) {
		super(cause);
	}

	public LoginFailException(ERPExceptionType type, Throwable cause) {
		super(type, cause);
	}

	public LoginFailException(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginFailException(ERPExceptionType type, String message, Throwable cause) {
		super(type, message, cause);
	}
}
