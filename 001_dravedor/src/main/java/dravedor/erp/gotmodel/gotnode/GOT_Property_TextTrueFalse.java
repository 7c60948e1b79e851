/*
 * Deprecated set of true/false text spellings; GOT_Property_Boolean replaces it for parsing.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 废弃，改用{@link GOT_Property_Boolean}管理
 */
@Deprecated
public enum GOT_Property_TextTrueFalse {

	// 此几项为属性值
	_1_0,
	_true_false,
	_True_False,
	_Yes_No,
	_OK_Cancel,
	_Correct_Wrong,
	_真_假,
	_是_否,
	_对_错,
	_确定_取消,
	_正确_错误,

}
