package dravedor.erp.gotmodel.gotnode;

/**
 * Scale resizes to fit, Fit fills, Clip crops, Repeat tiles.
 */
public enum GOT_Property_ImageLayoutMode {

	Scale, // 缩放适应
	Fit, // 自动填充
	Clip, // 裁剪
	Repeat, // 平铺

}
