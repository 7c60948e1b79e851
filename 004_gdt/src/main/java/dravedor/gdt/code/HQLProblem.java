/*
 * Describes one HQL problem as an Eclipse JDT compiler problem, holding the file name, source
 * range, line number and message given to the constructor. Every instance reports itself as an
 * error, because the severity flags are fixed here and have no setters, and it reports under the
 * HQL marker type.
 */
package dravedor.gdt.code;

import dravedor.gdt.util.Dravedor;

import org.eclipse.jdt.core.compiler.CategorizedProblem;

public class HQLProblem extends CategorizedProblem {

	/**
	 * The same id is returned for every instance, so all HQL problems share one problem id.
	 */
	private static final int PROBLEM_ID = -1879048191;
	private String fileName;
	private int sourceStart;
	private int sourceEnd;
	private int lineNumber;
	private boolean isError = true;
	private String message;
	private boolean isWarning = false;
	private boolean isInfo = false;

	public HQLProblem(String fileName, int sourceStart, int sourceEnd,
			int lineNumber, String message) {
		super();
		this.fileName = fileName;
		this.sourceStart = sourceStart;
		this.sourceEnd = sourceEnd;
		this.lineNumber = lineNumber;
		this.message = message;
	}

	@Override
	public String[] getArguments() {
		return new String[0];
	}

	@Override
	public int getID() {
		return PROBLEM_ID;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public char[] getOriginatingFileName() {
		// A new char array is built on each call; fileName must not be null here.
		return fileName.toCharArray();
	}

	@Override
	public int getSourceEnd() {
		return sourceEnd;
	}

	@Override
	public int getSourceLineNumber() {
		return lineNumber;
	}

	@Override
	public int getSourceStart() {
		return sourceStart;
	}

	@Override
	public boolean isError() {
		return isError;
	}

	@Override
	public boolean isWarning() {
		return isWarning;
	}

	public boolean isInfo() {
		return isInfo;
	}

	public void setSourceEnd(int sourceEnd) {
		this.sourceEnd = sourceEnd;
	}

	@Override
	public void setSourceLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setSourceStart(int sourceStart) {
		this.sourceStart = sourceStart;
	}

	@Override
	public int getCategoryID() {
		// Fixed category: every HQL problem falls in the same category.
		return 70;
	}

	@Override
	public String getMarkerType() {
		// JDT creates the resource marker for this problem with this marker type.
		return  Dravedor.HQL_MARKER_ID ;
	}

}
