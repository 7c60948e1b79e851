/*
 * The two layout choices for radio items; RadioSetDataArg starts at horizontal.
 */
package dravedor.erp.gotmodel.form.plugins.radio;

public enum RadioLayout {
	horizontal,
	vertical;
}
