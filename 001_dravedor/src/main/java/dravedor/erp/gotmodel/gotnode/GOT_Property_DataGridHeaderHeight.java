/*
 * Grid header height: at least one text row tall, or fixed.
 */
package dravedor.erp.gotmodel.gotnode;

public enum GOT_Property_DataGridHeaderHeight {

	Row,		// 数据表格标题栏最小高度：保持一行字的高度
	Fixed,		// 数据表格标题栏固定高度

}
