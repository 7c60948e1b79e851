/*
 * Option set of None, DateTimeBy, Session or DateTimeBySession.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_RecordCM {

	None,
	DateTimeBy,
	Session,
	DateTimeBySession,

}
