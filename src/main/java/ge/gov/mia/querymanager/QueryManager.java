/*
 * Builds and runs a JPQL query over an entity from the declared fields of a search object, reading
 * their annotations by reflection. getResult turns each non-static, non-Ignore field into a
 * condition, a sort key, the offset or the limit; joinCondition then merges fields grouped by
 * AndConnection and OrConnection, and the remaining conditions are joined with AND. The setters
 * are chained before getResult, which binds the values as named parameters, applies paging and can
 * fill in a total count. Offset and limit are shared state: setters set them, and annotated fields
 * of the search object overwrite them during getResult.
 */
package ge.gov.mia.querymanager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Provides callers with a convenient way to build simple queries having conditions based on search parameters.
 *
 * @param <T> Entity type
 */
public class QueryManager<T> {

    private final EntityManager em;

    /**
     * Its simple name is the entity name in the FROM clause, and it types the main query.
     */
    private final Class entityClass;

    /**
     * Only the fields declared by its own class are read; inherited fields take no part.
     */
    private final Object searchData;

    private Integer offset;

    private Integer limit;

    /**
     * When true, getResult also fills in the result's total, running the COUNT query only when the
     * page cannot give it.
     */
    private boolean countEnabled;

    /**
     * When true, OracleDialect.OPTIMIZER_HINT is appended as the last WHERE predicate.
     */
    private boolean optimizerEnabled;

    /**
     * When true, the JPQL text is printed to standard output before it runs.
     */
    private boolean verbose;

    /**
     * Constructs a QueryManager instance with given EntityManager, entity Class and search Object.
     *
     * @param em         the EntityManager for creating, managing and executing the query
     * @param entityClass the entity Class to be queried
     * @param searchData search data
     */
    public QueryManager(EntityManager em, Class<T> entityClass, Object searchData) {
        this.em = em;
        this.entityClass = entityClass;
        this.searchData = searchData;
    }

    private String createCondition(Field field, String sqlFieldName, String fieldName) {
        String condition = null;
        for (Annotation annotation : field.getAnnotations()) {
            condition = getCondition(annotation, sqlFieldName, fieldName);
            if (condition != null) {
                break;
            }
        }
        if (condition == null) {
            condition = getEqualsCondition(sqlFieldName, fieldName);
        }
        return condition;
    }

    /**
     * Returns null for annotations that are not comparison operators, such as Column or SortAsc,
     * so the caller keeps looking.
     */
    private String getCondition(Annotation annotation, String sqlFieldName, String fieldName) {
        if (annotation instanceof Contains) {
            return sqlFieldName + " LIKE CONCAT('%', :" + fieldName + ", '%')";
        } else if (annotation instanceof GreaterThan) {
            return sqlFieldName + " > :" + fieldName;
        } else if (annotation instanceof GreaterThanOrEquals) {
            return sqlFieldName + " >= :" + fieldName;
        } else if (annotation instanceof EndsWith) {
            return sqlFieldName + " LIKE CONCAT('%', :" + fieldName + ")";
        } else if (annotation instanceof In) {
            return sqlFieldName + " IN (:" + fieldName + ")";
        } else if (annotation instanceof LessThan) {
            return sqlFieldName + " < :" + fieldName;
        } else if (annotation instanceof LessThanOrEquals) {
            return sqlFieldName + " <= :" + fieldName;
        } else if (annotation instanceof StartsWith) {
            return sqlFieldName + " LIKE CONCAT(:" + fieldName + ", '%')";
        }
        return null;
    }

    private String getEqualsCondition(String sqlFieldName, String fieldName) {
        return sqlFieldName + " = :" + fieldName;
    }

    public Integer getLimit() {
        return limit;
    }

    public Integer getOffset() {
        return offset;
    }


    /**
     * Obtains a QueryResult instance corresponding to given entity Class and search data based on the specified
     * params.
     * <p/>
     *
     * @return The QueryResult instance for selected entity class and specified parameters
     */
    public QueryResult<T> getResult() {

        try {
            List<String> orderBys = new ArrayList<>();
            // Keyed by Java field name, which is also the named parameter; as a HashMap it yields
            // conditions in hash order, not field order.
            Map<String, String> conditions = new HashMap<>();
            Map<String, Object> parameters = new HashMap<>();
            Map<String, String[]> orConnections = new HashMap<>();
            Map<String, String[]> andConnections = new HashMap<>();
            // getDeclaredFields promises no order, so the priority of sort keys follows whatever
            // order it returns.
            Field[] fields = searchData.getClass().getDeclaredFields();
            for (Field field : fields) {

                if ((field.getModifiers() & Modifier.STATIC) > 0 || field.getAnnotation(Ignore.class) != null) {
                    continue;
                }

                String fieldName = field.getName();
                String sqlFieldName = fieldName;

                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    sqlFieldName = column.value();
                }

                field.setAccessible(true);
                Object value = field.get(searchData);

                // Null, "" and empty collections count as no criterion; such a field still adds
                // its sort key and takes part in connections, but adds no predicate and no
                // parameter.
                if (isEmpty(value)) {
                    value = null;
                }

                InCollection inCollection = field.getAnnotation(InCollection.class);

                // SortAsc wins when a field carries both sort annotations.
                if (field.getAnnotation(SortAsc.class) != null) {
                    orderBys.add("e." + sqlFieldName + " ASC");
                } else if (field.getAnnotation(SortDesc.class) != null) {
                    orderBys.add("e." + sqlFieldName + " DESC");
                }

                Offset offsetAnnotation = field.getAnnotation(Offset.class);
                Limit limitAnnotation = field.getAnnotation(Limit.class);

                if (offsetAnnotation != null) {
                    // The cast requires an Integer field; offset and limit fields add no
                    // condition, and their connection annotations are not read.
                    offset = (Integer) value;
                } else if (limitAnnotation != null) {
                    limit = (Integer) value;
                } else {

                    String condition;
                    if (inCollection == null) {
                        condition = createCondition(field, "e." + sqlFieldName, fieldName);
                    } else {
                        // Inside EXISTS the column stays unqualified so it names a property of the
                        // collection element; @InCollection("roles") with @Column("name") on field
                        // f gives "EXISTS (FROM e.roles WHERE name = :f)".
                        condition = createCondition(field, sqlFieldName, fieldName);
                        condition = "EXISTS (FROM e." + inCollection.value() + " WHERE " + condition + ")";
                    }
                    if (value == null) {
                        // An empty field is left out of WHERE, but can still head a connection
                        // group whose members have values.
                        conditions.put(fieldName, null);
                    } else {
                        conditions.put(fieldName, condition);
                        parameters.put(fieldName, value);
                    }
                    // Connections are recorded whatever the field's value, so a group headed by an
                    // empty field still merges its members.
                    OrConnection orConnection = field.getAnnotation(OrConnection.class);
                    if (orConnection != null) {
                        orConnections.put(fieldName, orConnection.otherFields());
                    }
                    AndConnection andConnection = field.getAnnotation(AndConnection.class);
                    if (andConnection != null) {
                        andConnections.put(fieldName, andConnection.otherFields());
                    }
                }
            }

            // The simple class name serves as the JPQL entity name, which JPA uses by default
            // unless the entity declares another name.
            String entityClassName = entityClass.getSimpleName();
            // joinCondition removes the entry it expands, so these loops end; AND groups are
            // resolved first, so an OR group can take in an already merged AND group.
            while (!andConnections.isEmpty()) {
                String fieldName = andConnections.keySet().iterator().next();
                joinCondition(fieldName, conditions, parameters, andConnections, orConnections);
            }
            while (!orConnections.isEmpty()) {
                String fieldName = orConnections.keySet().iterator().next();
                joinCondition(fieldName, conditions, parameters, andConnections, orConnections);
            }

            boolean first = true;
            String queryString = "FROM " + entityClassName + " e";

            JoinFetch joinFetch = searchData.getClass().getAnnotation(JoinFetch.class);
            if (joinFetch != null) {
                for (String collectionName : joinFetch.value()) {
                    queryString += "\n JOIN FETCH e." + collectionName;
                }
            }

            // Conditions absorbed into a group were removed from the map, so each predicate
            // appears once.
            for (String condition : conditions.values()) {
                if (condition != null) {
                    if (first) {
                        queryString += "\n WHERE ";
                        first = false;
                    } else {
                        queryString += "\n  AND ";
                    }
                    queryString += condition;
                }
            }

            if (optimizerEnabled) {
                // The hint is an AND predicate, so a search without conditions gets a neutral WHERE.
                queryString += (first ? "\n WHERE 1=1" : "") + "\n  " + OracleDialect.OPTIMIZER_HINT;
            }

            // The count query is taken before ORDER BY is appended, without the JOIN FETCH lines that
            // Hibernate refuses in it, and it shares the same parameters.
            String countQueryString = "SELECT COUNT(*) " + queryString.replaceAll("\n JOIN FETCH [^\n]*", "");

            if (!orderBys.isEmpty()) {
                queryString += "\n ORDER BY ";
                first = true;
                for (String orderBy : orderBys) {
                    if (first) {
                        first = false;
                    } else {
                        queryString += ",\n  ";
                    }
                    queryString += orderBy;
                }
            }

            if (verbose) {
                System.out.println(queryString);
            }

            // Only the main query is typed; the count query below is created untyped because it
            // returns a Long.
            Query query = em.createQuery(queryString, entityClass);
            for (String parameterName : parameters.keySet()) {
                Object value = parameters.get(parameterName);
                query.setParameter(parameterName, value);
            }
            // A null offset or limit leaves the query's default, so with neither set every
            // matching row is loaded.
            if (offset != null) {
                query.setFirstResult(offset);
            }
            if (limit != null) {
                query.setMaxResults(limit);
            }

            QueryResult<T> result = new QueryResult<>();
            List items = query.getResultList();
            result.setItems(items);
            result.setOffset(offset);
            result.setLimit(limit);

            if (countEnabled) {
                Query countQuery = em.createQuery(countQueryString);
                for (String parameterName : parameters.keySet()) {
                    Object value = parameters.get(parameterName);
                    countQuery.setParameter(parameterName, value);
                }
                // A page shorter than the limit already holds the tail, so total equals offset
                // plus size and the count query is skipped. For example, offset 20, limit 10 and 7
                // items give a total of 27. An empty page past the end is counted by the query.
                if (offset == null) {
                    // Without an offset, no limit or a short page means the loaded rows are the
                    // whole result, so even an empty page gives a total of 0 here; for example,
                    // limit 10 and 4 items give 4.
                    if (limit == null || items.size() < limit) {
                        result.setTotal((long) items.size());
                    } else {
                        result.setTotal((Long) countQuery.getSingleResult());
                    }
                } else {
                    if (!items.isEmpty() && (limit == null || items.size() < limit)) {
                        result.setTotal((long) offset + items.size());
                    } else {
                        result.setTotal((Long) countQuery.getSingleResult());
                    }
                }
            }

            return result;

        } catch (IllegalAccessException ex) {
            // A failed field read is printed and getResult returns null instead of a result.
            ex.printStackTrace();
            return null;
        }

    }

    private boolean isCountEnabled() {
        return countEnabled;
    }

    public boolean isOptimizerEnabled() {
        return optimizerEnabled;
    }

    public boolean isVerbose() {
        return verbose;
    }

    // Merges the conditions of the connected fields into the condition of fieldName
    private void joinCondition(String fieldName, Map<String, String> conditions, Map<String, Object> parameters, Map<String, String[]> andConditions,
            Map<String, String[]> orConditions) {
        boolean needsBrackets = false;
        // An empty own condition becomes "", so the first member condition is taken without a
        // connector and without brackets.
        String condition = conditions.get(fieldName);
        if (condition == null) {
            condition = "";
        }
        String[] otherFields = andConditions.get(fieldName);
        if (otherFields != null) {
            // Removing the entry before recursing means each field is expanded at most once, which
            // ends the recursion even when groups refer to each other.
            andConditions.remove(fieldName);
            for (String otherField : otherFields) {
                // Each member is expanded first so its own group is already merged into it when it
                // is absorbed here.
                joinCondition(otherField, conditions, parameters, andConditions, orConditions);
                String otherCondition = conditions.get(otherField);
                if (otherCondition != null) {
                    if (condition.length() > 0) {
                        condition += " AND ";
                        needsBrackets = true;
                    }
                    condition += otherCondition;
                    // The absorbed condition is removed so it is not also added at top level.
                    conditions.remove(otherField);
                }
            }
        } else {
            // A field with both annotations gets only its AND group in this call; its OR entry
            // stays for the later OR loop in getResult.
            otherFields = orConditions.get(fieldName);
            if (otherFields != null) {
                orConditions.remove(fieldName);
                for (String otherField : otherFields) {
                    joinCondition(otherField, conditions, parameters, andConditions, orConditions);
                    String otherCondition = conditions.get(otherField);
                    if (otherCondition != null) {
                        if (condition.length() > 0) {
                            condition += " OR ";
                            needsBrackets = true;
                        }
                        condition += otherCondition;
                        conditions.remove(otherField);
                    }
                }
            }
        }
        // For a with @OrConnection(otherFields = {"b"}) and both filled, a becomes "(e.a = :a OR
        // e.b = :b)"; with a empty it becomes "e.b = :b" without brackets; with both empty it
        // stays null.
        if (needsBrackets) {
            condition = "(" + condition + ")";
        }
        if (condition.length() == 0) {
            condition = null;
        }
        conditions.put(fieldName, condition);
    }

    public QueryManager<T> setCountEnabled(boolean countEnabled) {
        this.countEnabled = countEnabled;
        return this;
    }

    public QueryManager<T> setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public QueryManager<T> setOffset(Integer offset) {
        this.offset = offset;
        return this;
    }

    public QueryManager<T> setOptimizerEnabled(boolean optimizerEnabled) {
        this.optimizerEnabled = optimizerEnabled;
        return this;
    }

    public QueryManager<T> setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Only "" and empty Collections are treated like null; other values, such as 0 or an empty
     * array, count as criteria.
     */
    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || (value instanceof Collection && ((Collection) value).isEmpty());
    }
}
