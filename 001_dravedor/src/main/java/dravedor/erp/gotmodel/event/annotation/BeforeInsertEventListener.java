package dravedor.erp.gotmodel.event.annotation;

import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets this marker be found on methods by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface BeforeInsertEventListener {
	// Defaults to the DravedorRecord base class itself when not given.
	Class<? extends DravedorRecord> recordClass() default DravedorRecord.class;
}
