package dravedor.erp.gotmodel.gotnode;

/**
 * Prev and Next are relative to the current row; First and Last are absolute.
 */
public enum GOT_Property_InsertAt {

	First, // 第一行插入
	Prev, // 当前位置之前插入
	Next, // 当前位置之后插入
	Last, // 末尾插入

}
