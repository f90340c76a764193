package ge.gov.mia.querymanager;

import java.util.List;

/**
 * Holds one page of a QueryManager search: the items found, the offset and limit used, and the total
 * when counting is enabled
 *
 * @param <T> Entity type
 */
public class QueryResult<T> {

    /**
     * Boxed fields so null can mean "not applied"; the getters pass the null through as the
     * result.
     */
    private List<T> items;

    private Integer offset;

    private Integer limit;

    /**
     * Stays null unless counting was enabled, so callers must check for null before unboxing.
     */
    private Long total;

    /**
     * @return the entities of this page
     */
    public List<T> getItems() {
        return items;
    }

    /**
     * @param items the entities of this page
     */
    public void setItems(List<T> items) {
        // Kept as given; the list is not copied here.
        this.items = items;
    }

    /**
     * @return the offset used, or null when the query was not offset
     */
    public Integer getOffset() {
        return offset;
    }

    /**
     * @param offset the offset used
     */
    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * @return the limit used, or null when the query was not limited
     */
    public Integer getLimit() {
        return limit;
    }

    /**
     * @param limit the limit used
     */
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * @return the number of all entities that meet the conditions, or null when counting was not enabled
     */
    public Long getTotal() {
        return total;
    }

    /**
     * @param total the number of all entities that meet the conditions
     */
    public void setTotal(Long total) {
        this.total = total;
    }

}
