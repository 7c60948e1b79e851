package dravedor.erp.framework.exception;

/**
 * 异常常量
 *
 */
public final class ExceptionConstants {
    /** 服务异常处理策路的Name */
    public static String SERVICE_EXCEPTION_POLICY = "ServiceExceptionPolicy";
    /** 文件上传异常处理策路的Name */
    public static String FILE_UPLOAD_EXCEPTION_POLICY = "FileUploadExceptionPolicy";

    /** 用户会话不存在错误码 */
    public static String USER_SESSION_NOT_EXISTS_ERROR_CODE = "framework.security.UserSessionNotExists";
}
