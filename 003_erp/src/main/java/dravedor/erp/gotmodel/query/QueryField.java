package dravedor.erp.gotmodel.query;

// 查询字段数据
public class QueryField {
	
}
