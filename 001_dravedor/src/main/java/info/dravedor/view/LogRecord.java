/*
 * Holds one captured statement as four strings. MysqlBinLogParser fills them through the setters,
 * and the table label provider reads them back by column; the times are preformatted text, not
 * date values.
 */
package info.dravedor.view;

/**
 * 数据库捕获的一条记录：动作、开始时间、结束时间、语句
 */
public class LogRecord {

	/**
	 * Upper-cased first word of the statement, such as INSERT; null until set.
	 */
	private String action;

	private String startDateTime;

	private String stopDateTime;

	private String statement;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getStopDateTime() {
		return stopDateTime;
	}

	public void setStopDateTime(String stopDateTime) {
		this.stopDateTime = stopDateTime;
	}

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}
}
