package dravedor.erp.gotmodel.form.remote;

/**
 * 表的客户端在新增分录时,新分录的位置
 * 命令: clientRecordAdd 时使用
 *
 */
public enum ClientRecordAddLocation {
	First,
	Prev,
	Next,
	Last
}
