package ge.gov.mia.querymanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The condition is checked against the members of the underlying entity's Collection named by the value() argument
 * (EXISTS (FROM e.&lt;value&gt; WHERE ...))
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface InCollection {
    
    // Name of the collection on the entity that is searched with EXISTS, written directly after
    // "e." in the query.
    String value();
    
}
