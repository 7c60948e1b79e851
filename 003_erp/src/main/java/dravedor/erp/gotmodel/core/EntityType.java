package dravedor.erp.gotmodel.core;

/**
 * Kinds of GOT entity; lookups pair one of these with an entity name.
 */
public enum EntityType {
	Class,
	DataType,
	Enum,
	Table,
	Form,
	Menu,
	MenuItem,
	Report,
}
