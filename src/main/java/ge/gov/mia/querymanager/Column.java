package ge.gov.mia.querymanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a column in the underlying entity for comparison 
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    
    /**
     * @return Name of the column in an underlying entity
     */
    String value();    
    
}
