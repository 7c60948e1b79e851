/*
 * Enumerates the kinds of GOT model entity, with a stream over every value.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

public enum EntityType {
	Class,
	DataType,
	Enum,
	Table,
	Form,
	Menu,
	MenuItem,
	Report;

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}
}
