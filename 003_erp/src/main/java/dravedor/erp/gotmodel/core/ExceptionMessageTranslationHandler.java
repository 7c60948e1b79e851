/*
 * Turns exceptions from service work into ERPException objects with readable messages, falling
 * back to the original exception when no rule fits. tempHandle tests the throwable against known
 * types in a fixed order, and unwraps anything else through its cause, recursing until a known
 * type or the end of the chain. Duplicate-key violations are enriched further: the table name is
 * parsed from the failed SQL and the index field labels are looked up in the GOT model through
 * GOTManager.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionHandler;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.StaleObjectStateException;
import org.hibernate.exception.ConstraintViolationException;

public class ExceptionMessageTranslationHandler implements ExceptionHandler {

	/**
	 * Returns the translation from tempHandle, or the unchanged input if that is null.
	 */
	@Override
	public Exception handleException(Exception exception) {

		Exception e = tempHandle(exception);
		if (e != null)
			return e;

		return exception;
	}

	private Exception tempHandle(Throwable exception) {
		
		// An ERPException without a message is not returned here; it falls through and, if it has
		// a cause, is replaced by the cause's translation.
		if (exception instanceof ERPException
				&& exception.getMessage() != null)
			return(ERPException) exception;

		if (exception instanceof ConstraintViolationException) {
			ConstraintViolationException ex = (ConstraintViolationException) exception;
			
			// 在异常链中查找唯一性约束冲突异常，并翻译成可读的消息
			Throwable causeException = exception;
			// Walks the chain starting with the outer exception itself, and returns from inside
			// the loop on the first duplicate-entry match, so the block after the loop runs only
			// when nothing matched.
			do
			{
				if (causeException instanceof SQLIntegrityConstraintViolationException) {
					String exceptionMessage = causeException.getMessage();
					// The value part allows only lower-case letters, digits, underscore and
					// hyphen, so a duplicate value with capitals or spaces falls through to the
					// generic message.
					final String REGEX_STRING = "^Duplicate entry '[a-z0-9_-]*' for key '[a-zA-Z0-9_-]+'$";
					boolean matches = exceptionMessage.matches(REGEX_STRING);
					if (matches)
					{
						// For "Duplicate entry 'abc' for key 'idx_code'", offset 17 is just past
						// "Duplicate entry '" and "for key" starts at 22, so the value is
						// substring(17, 20) = abc; the key runs from 22 + 9 = 31 up to the closing
						// quote, giving idx_code.
						String violationItem = exceptionMessage.substring(17, exceptionMessage.indexOf("for key") - 2 );
						String keyName = exceptionMessage.substring( exceptionMessage.indexOf("for key") + 9, exceptionMessage.length() - 1 );
						
						ERPException e = new ERPException(ex);
						e.setErrorCode("hibernate.ConstraintViolationException");
						e.setMessage(String.format("违反唯一性约束：%s, %s", keyName, violationItem) );
						
						// 从Hibernate SQL中解析表名，以便取得索引字段的Label

						try {
							String sql = ex.getSQL();
							if (StringUtils.isNotBlank(sql)) {
								String tableName = null;
								if (sql.matches("^insert into [a-zA-Z_$]+ \\(.*")) {
									// "insert into " is 12 characters, so "insert into
									// sales_crm$Customer (a) values (?)" yields
									// sales_crm$Customer; "update " is 7. Both patterns accept
									// letters, underscore and dollar but no digits, and any other
									// statement leaves tableName null.
									tableName = sql.substring(12, sql.indexOf("(")).trim();
								}
								else if (sql.matches("^update [a-zA-Z_$]+ set .*")) {
									tableName = sql.substring(7, sql.indexOf(" set ")).trim();
								}
								
								if (StringUtils.isNotBlank(tableName)) {
									String tableEntityName;
									if (tableName.contains("$")) {
										// sales_crm$Customer becomes solution sales.crm plus
										// .Customer, giving entity name sales.crm.Customer; a name
										// without $ is used as it is.
										String solutionName  = tableName.substring(0, tableName.indexOf("$"));
										String simpleName  = tableName.substring(tableName.indexOf("$") + 1);
										tableEntityName = solutionName.replace("_", ".") + "." + simpleName;
									}
									else {
										tableEntityName = tableName;
									}
									
									GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, tableEntityName);
									if (tableEntity != null) {
										// The key name from the database message must equal the
										// GOT index name for a match.
										GOT_Table.TableIndex tableIndex = tableEntity.getTableIndexByName(keyName);
										if (tableIndex != null) {
											String tableIndexItemLabels = "";
											List<GOT_Table.TableIndex.TableIndexItem> indexItems = tableIndex.getIndexItems();
											// Field labels are joined with hyphens, and a
											// component field adds a dot and its array item's data
											// type label, e.g. Code-Address.City.
											for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
												GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
												if (StringUtils.isNotBlank(tableIndexItemLabels)) {
													tableIndexItemLabels += "-";
												}
												tableIndexItemLabels += tableField.getLabel();
												if (tableField instanceof GOT_Table.TableFieldComponent) {
													GOT_DataTypeComponent component = (GOT_DataTypeComponent)tableField.getExtendsEntity();
													if (component != null) {
														GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
														if (dataType != null) {
															tableIndexItemLabels += ".";
															tableIndexItemLabels += dataType.getLabel();
														}
													}
												}
											}
		
											e.setMessage(String.format("违反唯一性约束：%s", tableIndexItemLabels ) );
											return e;
										}
									}
								}
							}
						}
						catch (Throwable e1) {
						}
						// Reached when the table or index was not found or the lookup threw, so
						// the key-and-value message set above is returned.
						return e;
					}
				}
				causeException = causeException.getCause();
			}
			while ( causeException != null );
			
			{
				// No duplicate-entry message was found in the chain, so the SQLException's own
				// message is used.
				ERPException e = new ERPException(ex);
				e.setErrorCode("hibernate.ConstraintViolationException");
				e.setMessage( ex.getSQLException().getMessage() );
				
				return e;
			}
		}
		
		if (exception instanceof StaleObjectStateException) {
			StaleObjectStateException ex = (StaleObjectStateException) exception;
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.StaleObjectStateException");
			e.setMessage( ex.getMessage() );

			return e;
		}
		
		if (exception instanceof NonUniqueResultException) {
			NonUniqueResultException ex = (NonUniqueResultException) exception;
			ERPException e = new ERPException(ex);
			e.setMessage( "获取数据库记录不唯一" );

			return e;
		}

		if (exception instanceof NonUniqueObjectException) {
			NonUniqueObjectException ex = (NonUniqueObjectException) exception;
			ERPException e = new ERPException(ex);
			e.setMessage( "获取数据库值不唯一" );

			return e;
		}

		if(exception instanceof NullPointerException) {
			return new ERPException(ERPExceptionType.ERROR, "空指针异常");
		}
		
		// A cause equal to the exception itself stops the recursion; otherwise the cause is
		// translated in its place, so a wrapped ConstraintViolationException is handled like a
		// direct one.
		Throwable cause = exception.getCause();
		if(exception.equals(cause)) {
			return (Exception)exception;
		}
		
		if(cause != null) {
			return tempHandle(cause);
		}
		
		if(exception instanceof InvocationTargetException) {
			Throwable target = ((InvocationTargetException) exception).getTargetException();
			if(target != null) {
				return tempHandle(target);
			} else {
				return (Exception)exception;
			}
		}
		
		// At the end of the chain an Exception is returned unchanged, while an Error or other
		// non-Exception throwable becomes a FATAL ERPException with its message.
		if (exception instanceof Exception) {
			return (Exception)exception;
		}
		else {
			return new ERPException(ERPExceptionType.FATAL, exception.getMessage());
		}
	}
}
