package ge.gov.mia.querymanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies that this field's condition will be joined with the conditions of the fields in the otherFields argument with AND (&amp;&amp;)
 * Optimal usage: in the first field of the pair
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AndConnection {

    /**
     * @return An array of names of all fields to join
     */
    String[] otherFields();

}
