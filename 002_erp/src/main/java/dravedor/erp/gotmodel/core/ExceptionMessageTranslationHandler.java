/*
 * Translates persistence and runtime exceptions into ERPException instances with user-facing
 * messages, acting as an ExceptionHandler. tempHandle checks known types in turn. Duplicate-key
 * violations are parsed from the database message and, where the table model allows, described
 * with the index's field labels. Stale, non-unique, lock and null-pointer errors get fixed
 * messages. Unmatched exceptions are unwrapped cause by cause and translated recursively, so the
 * innermost exception in the chain decides the result.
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
import org.hibernate.exception.LockAcquisitionException;

public class ExceptionMessageTranslationHandler implements ExceptionHandler {
	/**
	 * Returns the translation, or the input when no translation is produced; a lock-acquisition
	 * error is thrown rather than returned.
	 */
	public Exception handleException(Exception exception) {
		Exception e = tempHandle(exception);
		if (e != null)
			return e;
		return exception;
	}

	private Exception tempHandle(Throwable exception) {
		// An ERPException that already has a message is kept; one with a null message falls
		// through to cause unwrapping.
		if ((exception instanceof ERPException)
				&& (exception.getMessage() != null))
			return (ERPException) exception;
		if (exception instanceof ConstraintViolationException) {
			ConstraintViolationException ex = (ConstraintViolationException) exception;
			Throwable causeException = exception;
			// Walks the cause chain looking for the driver's integrity exception, whose message
			// carries the duplicate value and the key name.
			do {
				if (causeException instanceof SQLIntegrityConstraintViolationException) {
					String exceptionMessage = causeException.getMessage();
					if (exceptionMessage
							.matches("^Duplicate entry '.+' for key '.+'$")) {
						// For "Duplicate entry 'abc' for key 'uk_code'", index 17 follows the
						// opening quote and indexOf("for key") is 22, so the value is
						// substring(17, 20) = "abc". The key starts at 22 + 9 = 31, and dropping
						// the last quote gives "uk_code".
						String violationItem = exceptionMessage.substring(17,
								exceptionMessage.indexOf("for key") - 2);
						String keyName = exceptionMessage.substring(
								exceptionMessage.indexOf("for key") + 9,
								exceptionMessage.length() - 1);
						// A qualified key such as "t.uk_code" keeps only "uk_code", the name used
						// to look up the table index.
						if (keyName.contains(".")) {
							keyName = keyName.substring(keyName.lastIndexOf(".") + 1);
						}
						ERPException e = new ERPException(ex);
						e.setErrorCode("hibernate.ConstraintViolationException");
						e.setMessage(String.format("违反唯一性约束：%s, %s",
								new Object[] { keyName, violationItem }));
						// This block only refines the message; any failure in it is swallowed, and
						// the key-and-value message set above is returned.
						try {
							// Resolve the table from the failed INSERT/UPDATE statement to describe the index with field labels
							String sql = ex.getSQL();
							if (StringUtils.isNotBlank(sql)) {
								String tableName = null;
								// "insert into " is 12 characters and "update " is 7, so "insert
								// into a$order (id) ..." yields "a$order". Table names containing
								// digits match neither pattern and are left unresolved.
								if (sql.matches("^insert into [a-zA-Z_$]+ \\(.*")) {
									tableName = sql.substring(12, sql.indexOf("("))
											.trim();
								} else if (sql
										.matches("^update [a-zA-Z_$]+ set .*")) {
									tableName = sql.substring(7, sql.indexOf(" set "))
											.trim();
								}
								if (StringUtils.isNotBlank(tableName)) {
									String tableEntityName;
									// A name with a dollar sign splits into a solution part and a
									// simple name; for example, "erp_sales$order" becomes
									// "erp.sales.order".
									if (!tableName.contains("$")) {
										tableEntityName = tableName;
									}
									else
									{
										String solutionName = tableName.substring(0,
												tableName.indexOf("$"));
										String simpleName = tableName
												.substring(tableName.indexOf("$") + 1);
										tableEntityName = new StringBuilder(
												String.valueOf(solutionName.replace(
														"_", "."))).append(".")
												.append(simpleName).toString();
									}
									GOT_Table tableEntity = (GOT_Table) ObjectContainer
											.getInstance(GOTManager.class)
											.getEntityByName(EntityType.Table,
													tableEntityName);
									if (tableEntity != null) {
										GOT_Table.TableIndex tableIndex = tableEntity
												.getTableIndexByName(keyName);
										if (tableIndex != null) {
											String tableIndexItemLabels = "";
											
											List<GOT_Table.TableIndex.TableIndexItem> indexItems=tableIndex.getIndexItems();

											// Field labels are joined with dashes. A component
											// field also adds a dot and its array item's type
											// label, giving for example "Code-Address.City".
											for (GOT_Table.TableIndex.TableIndexItem tableIndexItem : indexItems) {
												GOT_Table.TableField tableField = tableIndexItem.getRefTableField();
												if (StringUtils.isNotBlank(tableIndexItemLabels)){
													tableIndexItemLabels = new StringBuilder(String.valueOf(tableIndexItemLabels)).append("-").toString();
												}
												tableIndexItemLabels = new StringBuilder(String.valueOf(tableIndexItemLabels)).append(tableField.getLabel()).toString();

												if (tableField instanceof GOT_Table.TableFieldComponent) {
													GOT_DataTypeComponent component = (GOT_DataTypeComponent) tableField.getExtendsEntity();
													if(component != null)
													{
														GOT_DataTypeString dataType = component.getArrayItemByName(tableIndexItem.getArrayItem()).getRefDataType();
														if(dataType != null){
															tableIndexItemLabels = new StringBuilder(String.valueOf(tableIndexItemLabels)).append(".").append(dataType.getLabel()).toString();
								

														}
													}
												}
												
											}
											// Once labels are found, the message names the fields
											// only and omits the duplicate value.
											e.setMessage(String.format(
													"违反唯一性约束：%s",
													new Object[] { tableIndexItemLabels }));
											return e;
										}
									}
								}
							}
						} catch (Throwable ignored) {
						}
						return e;
					}
				}
				causeException = causeException.getCause();
			} while (causeException != null);
			// When no duplicate-key message appears anywhere in the chain, the message falls back
			// to the SQL exception's own text.
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.ConstraintViolationException");
			e.setMessage(ex.getSQLException().getMessage());
			return e;
		}
		if (exception instanceof StaleObjectStateException) {
			StaleObjectStateException ex = (StaleObjectStateException) exception;
			ERPException e = new ERPException(ex);
			e.setErrorCode("hibernate.StaleObjectStateException");
			e.setMessage(String
					.format("实体%s记录更新失败, 由于记录已被其他用户或程序更新或删除，请尝试刷新记录或联系管理员!",
							new Object[] { ex.getEntityName() }));
			return e;
		}
		if (exception instanceof NonUniqueResultException) {
			NonUniqueResultException ex = (NonUniqueResultException) exception;
			ERPException e = new ERPException(ex);
			e.setMessage("获取数据库记录不唯一");
			return e;
		}
		if (exception instanceof NonUniqueObjectException) {
			NonUniqueObjectException ex = (NonUniqueObjectException) exception;
			ERPException e = new ERPException(ex);
			e.setMessage("获取数据库值不唯一");
			return e;
		}
		if (exception instanceof LockAcquisitionException) {
			LockAcquisitionException ex = (LockAcquisitionException) exception;
			// This is thrown rather than returned, so handleException propagates it to its caller.
			throw new ERPException(ERPExceptionType.ERROR, "查询数据超时", ex);
		}
		if ((exception instanceof NullPointerException)) {
			return new ERPException(ERPExceptionType.ERROR, "空指针异常");
		}
		// Unrecognised exceptions are unwrapped. A self-referencing cause stops the walk;
		// otherwise the cause is translated, so an unmatched chain yields its innermost exception.
		Throwable cause = exception.getCause();
		if (exception.equals(cause)) {
			return (Exception) exception;
		}
		if (cause != null) {
			return tempHandle(cause);
		}
		// Reached only when getCause returned null; the reflective target, if present, is
		// translated instead.
		if ((exception instanceof InvocationTargetException)) {
			Throwable target = ((InvocationTargetException) exception)
					.getTargetException();
			if (target != null) {
				return tempHandle(target);
			}
			return (Exception) exception;
		}

		if ((exception instanceof Exception)) {
			return (Exception) exception;
		}
		// A non-Exception throwable with no cause, such as an Error, becomes a FATAL ERPException
		// carrying its message.
		return new ERPException(ERPExceptionType.FATAL, exception.getMessage());
	}
}
