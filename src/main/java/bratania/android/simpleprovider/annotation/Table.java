package bratania.android.simpleprovider.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a nested interface (or class) of a {@link bratania.android.simpleprovider.SimpleProvider} as one of its
 * tables. The table's columns are its String constants annotated with {@link Column}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * The table's name, also the first path segment of its URIs.
     */
    String name();

    /**
     * The ORDER BY clause used by queries that give no sort order; empty for none.
     */
    String defaultSortOrder() default "";

}//Table
