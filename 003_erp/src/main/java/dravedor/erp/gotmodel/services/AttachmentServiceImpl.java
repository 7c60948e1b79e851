package dravedor.erp.gotmodel.services;

// 服务实现
public class AttachmentServiceImpl implements AttachmentService
{
}
