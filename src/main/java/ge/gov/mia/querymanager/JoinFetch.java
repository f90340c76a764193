package ge.gov.mia.querymanager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies a fetch join (JOIN FETCH e.&lt;argument&gt;)
 * Usage: on the family of classes that are used as a container of search parameters
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JoinFetch {

    /**
     * @return the names of the Collections of the underlying class to be fetched
     */
    String[] value();

}
