package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a String constant of a {@link Table} as a column; the constant's value is the column's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    /**
     * Column types.
     */
    enum Type {
        /**
         * The constant names are written into CREATE TABLE as the SQL type, so each must be a type
         * SQLite accepts.
         */
        INTEGER, TEXT
    }//Type

    /**
     * There is no default, so every column must name its type.
     */
    Type type();

    /**
     * Whether the column gets an index.
     */
    boolean indexed() default false;

    /**
     * Whether the column is NOT NULL; such a column gets {@link #defaultValue()} as its DEFAULT.
     */
    boolean notNull() default false;

    /**
     * The DEFAULT of a NOT NULL column.
     */
    long defaultValue() default 0;

}//Column
