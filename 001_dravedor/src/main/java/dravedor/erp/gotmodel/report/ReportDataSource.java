/*
 * Lists a data source's typed columns and loads its rows as maps keyed by column name from query
 * parameters. The constructor calls initColumns, where subclasses register columns through
 * addDataSourceColumn.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class ReportDataSource {

	// DataSource
	// 1.获取数据
	// 2.设置列（字段名、类型）
	
	public class DataSourceColumn{
		private final String columnName;

		private final DravedorDataType columnType;

		public DataSourceColumn(String columnName, DravedorDataType columnType) {
			super();
			this.columnName = columnName;
			this.columnType = columnType;
		}

		public String getColumnName() {
			return columnName;
		}

		public DravedorDataType getColumnType() {
			return columnType;
		}
		
	}
	
	private List<DataSourceColumn> columns = new ArrayList<>();
	
	public ReportDataSource() {
		// This runs before the subclass's own field initializers and constructor body, so
		// initColumns must not depend on subclass state. columns is already set here, because
		// superclass field initializers run first.
		initColumns();
	}
	
	public final List<DataSourceColumn> getColumns(){
		return columns;
	}
	
	protected final void addDataSourceColumn(String columnName, DravedorDataType columnType) {
		Objects.requireNonNull(columnName,"报表数据源字段名称不允许为空");
		Objects.requireNonNull(columnType,"报表数据源字段类型不允许为空");
		// A null name or type throws a NullPointerException carrying its message. Blob, Clob and
		// Component types are rejected with an ERROR ERPException.
		if(columnType==DravedorDataType.TypeBlob
				||columnType==DravedorDataType.TypeClob
				||columnType==DravedorDataType.TypeComponent) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("报表数据源字段数据类型不支持【%s】类型", columnType.name()));
		}
		columns.add(new DataSourceColumn(columnName, columnType));
	}
	
	/**
	 * 加载数据源数据
	 * @param parameters 查询参数集合
	 * @return 数据源数据
	 */
	public abstract List<Map<String, Object>> loadData(Map<String, Object> parameters);
	
	/**
	 * 初始化数据源字段列表
	 */
	protected abstract void initColumns();
}
