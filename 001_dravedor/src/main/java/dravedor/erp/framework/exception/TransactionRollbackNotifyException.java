/*
 * An ERPException subtype that carries only a message and no cause.
 */
package dravedor.erp.framework.exception;

/**
 * 通知调用方事务已被回滚（DravedorSession.ttsrollback）。
 */
public class TransactionRollbackNotifyException extends ERPException {

	private static final long serialVersionUID = 1L;

	public TransactionRollbackNotifyException(String message) {
		super(message);
	}
}
