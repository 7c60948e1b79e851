/*
 * Eight entity kinds; their names must stay identical to the EntityType constants for the
 * name-based conversion.
 */
package dravedor.erp.framework.core;

/**
 * 层类的种类，与EntityType的常量一一对应（以名称互相转换）。
 */
public enum LayerClassType {
	Class,
	DataType,
	Enum,
	Table,
	Form,
	Menu,
	MenuItem,
	Report,
}
