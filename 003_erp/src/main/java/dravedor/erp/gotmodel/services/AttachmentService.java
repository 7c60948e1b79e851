package dravedor.erp.gotmodel.services;

/**
 * 附件服务
 */
public interface AttachmentService
{
}
