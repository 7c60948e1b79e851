/*
 * Holds -1 as EMPTY_INT, plus string constants whose values match their own field names, so code
 * can refer to these names without repeating literals.
 */
package dravedor.erp.gotmodel.gotnode;

public class GOT_CONST {

	/**
	 * A sentinel of -1 stands for an int with no value.
	 */
	public final static int EMPTY_INT = -1;

	public final static String RecId = "RecId";
	public final static String RecVersion = "RecVersion";
	public final static String CreatedDate = "CreatedDate";
	public final static String CreatedTime = "CreatedTime";
	public final static String CreatedBy = "CreatedBy";
	public final static String CreatedSession = "CreatedSession";
	public final static String ModifiedDate = "ModifiedDate";
	public final static String ModifiedTime = "ModifiedTime";
	public final static String ModifiedBy = "ModifiedBy";
	public final static String ModifiedSession = "ModifiedSession";
	public final static String RecIdx = "RecIdx";
	public final static String AutoLookup = "AutoLookup";
	public final static String RecordCM = "RecordCM";

}
