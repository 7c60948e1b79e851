/*
 * Runtime exception carrying a severity type, an optional error code and a message that getMessage
 * returns from its own field instead of from the superclass. Constructors without a type default
 * to INFO for a message alone and to ERROR when a cause is given.
 */
package dravedor.erp.framework.exception;

/**
 * ERPException
 *
 */
public class ERPException extends RuntimeException {
	/**
	 * 
	 * ERPException下的序列号
	 */
	private static final long serialVersionUID = -2426163519647912948L;
	
	private String errorCode;
    private String message;

    
    public ERPException(String message) {
        super(message);
        type = ERPExceptionType.INFO;
        setMessage(message);
    }

    public ERPException(ERPExceptionType type, String message) {
        super(message);
        this.type = type;
        setMessage(message);
    }

    /**
     * Cause-only constructors never set the message field, so getMessage returns null until
     * setMessage is called.
     */
    public ERPException(Throwable cause) {
        super(cause);
        this.type = ERPExceptionType.ERROR;
    }

    public ERPException(ERPExceptionType type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    public ERPException(String message, Throwable cause) {
        super(message, cause);
        setMessage(message);
        this.type = ERPExceptionType.ERROR;
    }

    public ERPException(ERPExceptionType type, String message, Throwable cause) {
        super(message, cause);
        setType(type);
        setMessage(message);
    }
    
    /**
     * This initializer runs right after the super call and before each constructor body, so a type
     * set there wins over INFO.
     */
    private ERPExceptionType type = ERPExceptionType.INFO;
    
    /**
	 * @return the type
	 */
	public ERPExceptionType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(ERPExceptionType type) {
		this.type = type;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	

}
