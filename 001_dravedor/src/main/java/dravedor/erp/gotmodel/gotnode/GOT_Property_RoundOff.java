package dravedor.erp.gotmodel.gotnode;

/**
 * Apart from Empty, the names match java.math.RoundingMode constants.
 */
public enum GOT_Property_RoundOff {

	HalfUp,			// 四舍五入
	HalfDown,		// 五舍六入
	/**
	 * For example, 2.5 gives 2, 3.5 gives 4, and 2.51 gives 3.
	 */
	HalfEven,		// 四舍入五成双，即五后若无数，则判断其前一位，是奇数则舍弃，是偶数则进位
	Up,				// 绝对值向上进位
	Down,			// 绝对值往下舍
	Ceiling,		// 有正数向上则进位
	Floor,			// 有负数向下则进位
	Unnecessary,	// 不需要处理
	Empty,			// 空值

}
