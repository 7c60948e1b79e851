/*
 * Contract for two cleanSplith operations; only the per-table one takes an argument.
 */
package dravedor.designer.services;

public interface DatabaseService {
	Object cleanSplithTable();
	void cleanSplithColumnIndex(String splithTableName);
}
