/*
 * JUnit tests that store five owners once per class and give each test a fresh EntityManager. Each
 * test fills a search object whose annotated fields QueryManager turns into conditions, sorting,
 * paging or fetch joins, then checks the owners it returns. The SQL checks work because show_sql
 * makes Hibernate print each statement to standard output, which printed() captures.
 */
package ge.gov.mia.querymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs QueryManager, and Hibernate's paging through OracleDialect, on H2 in Oracle mode. A sorted page is
 * compared without its order: H2 keeps no row order outside an ORDER BY.
 */
public class QueryManagerTest {

    private static EntityManagerFactory emf;

    private EntityManager em;

    /**
     * One field for each operator, most of them on another column of Owner.
     */
    public static class FilterSearch {
        /**
         * This static field is never set, and its value matches no owner; the filter tests still
         * get rows back, which shows a static field adds no condition.
         */
        private static String constant = "Nobody";
        @Contains
        @Column("name")
        private String nameContains;
        @StartsWith
        @Column("name")
        private String nameStarts;
        @EndsWith
        @Column("name")
        private String nameEnds;
        @GreaterThan
        @Column("age")
        private Integer ageOver;
        @GreaterThanOrEquals
        @Column("age")
        private Integer ageFrom;
        @LessThan
        @Column("age")
        private Integer ageUnder;
        @LessThanOrEquals
        @Column("age")
        private Integer ageTo;
        @In
        @Column("city")
        private Collection<String> cities;
        private String city;
        /**
         * Setting this to "Anna" still returns all five owners, so an ignored field adds no
         * condition.
         */
        @Ignore
        private String name;
    }

    /**
     * city1 OR (city2 AND ageFrom), ANDed with name.
     */
    public static class GroupSearch {
        /**
         * Expected condition: name contains "a" AND (city = Batumi OR (city = Tbilisi AND age >=
         * ageFrom)).
         */
        @OrConnection(otherFields = {"city2"})
        @Column("city")
        private String city1;
        @AndConnection(otherFields = {"ageFrom"})
        @Column("city")
        private String city2;
        @GreaterThanOrEquals
        @Column("age")
        private Integer ageFrom;
        @Contains
        private String name;
    }

    /**
     * Tests the plates of an owner's cars.
     */
    public static class CarSearch {
        /**
         * The condition goes on the plate of each car in the owner's cars collection, so "BB"
         * matches Anna through car BB-200.
         */
        @InCollection("cars")
        @StartsWith
        private String plate;
    }

    /**
     * Sorts by city, then by age downwards.
     */
    public static class SortSearch {
        /**
         * Sort keys follow field order: city ascending first, then age descending within each
         * city.
         */
        @SortAsc
        private String city;
        @SortDesc
        @Column("age")
        private Integer ageOrder;
    }

    /**
     * Sorts by name and pages through its own fields.
     */
    public static class PageSearch {
        @SortAsc
        private String name;
        /**
         * These fields supply the offset and limit, so no setter calls are needed.
         */
        @Offset
        private Integer offset;
        @Limit
        private Integer limit;
    }

    /**
     * Loads the owners' cars with them.
     */
    @JoinFetch("cars")
    public static class FetchSearch {
        @GreaterThanOrEquals
        @Column("age")
        private Integer ageFrom;
    }

    @BeforeClass
    public static void store() {
        // Any map passed here is added to the persistence unit's settings; show_sql makes
        // Hibernate print each SQL statement.
        emf = Persistence.createEntityManagerFactory("querymanager", Map.of("hibernate.show_sql", "true"));
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Owner(1, "Anna", "Tbilisi", 30, "AA-100", "BB-200"));
        em.persist(new Owner(2, "Boris", "Batumi", 40, "CC-300"));
        // Carl, Dina and Eka own no cars; only Anna (two cars) and Boris (one) appear in the car
        // joins below.
        em.persist(new Owner(3, "Carl", "Tbilisi", 25));
        em.persist(new Owner(4, "Dina", "Kutaisi", 35));
        em.persist(new Owner(5, "Eka", "Tbilisi", 50));
        em.getTransaction().commit();
        em.close();
    }

    @AfterClass
    public static void close() {
        emf.close();
    }

    @Before
    public void open() {
        em = emf.createEntityManager();
    }

    @After
    public void release() {
        em.close();
    }

    /**
     * Sorting the names lets a result be compared without relying on the row order.
     */
    private static List<String> names(List<Owner> owners) {
        List<String> names = new ArrayList<>();
        for (Owner owner : owners) {
            names.add(owner.getName());
        }
        Collections.sort(names);
        return names;
    }

    private List<String> names(Object search) {
        return names(new QueryManager<>(em, Owner.class, search).getResult().getItems());
    }

    /**
     * Only the named field of a fresh FilterSearch is set and every other field stays null, so
     * each call tests a single condition.
     */
    private List<String> filter(String field, Object value) throws ReflectiveOperationException {
        FilterSearch search = new FilterSearch();
        FilterSearch.class.getDeclaredField(field).set(search, value);
        return names(search);
    }

    /**
     * Output is restored in the finally block even when the action throws, so a failed assertion
     * inside it cannot leave System.out redirected.
     */
    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    @Test
    public void filterAppliesEachOperatorToItsColumn() throws ReflectiveOperationException {
        assertEquals(List.of("Carl"), filter("nameContains", "ar"));
        assertEquals(List.of("Boris"), filter("nameStarts", "B"));
        assertEquals(List.of("Anna", "Dina"), filter("nameEnds", "na"));
        // Dina is exactly 35, so the strict operator drops her and the next line keeps her.
        assertEquals(List.of("Boris", "Eka"), filter("ageOver", 35));
        assertEquals(List.of("Boris", "Dina", "Eka"), filter("ageFrom", 35));
        assertEquals(List.of("Carl"), filter("ageUnder", 30));
        assertEquals(List.of("Anna", "Carl"), filter("ageTo", 30));
        assertEquals(List.of("Boris", "Dina"), filter("cities", List.of("Batumi", "Kutaisi")));
        assertEquals(List.of("Boris"), filter("city", "Batumi"));
    }

    @Test
    public void emptyIgnoredAndStaticFieldsAddNothing() throws ReflectiveOperationException {
        List<String> all = List.of("Anna", "Boris", "Carl", "Dina", "Eka");
        // An empty string and an empty list count as no value, so all five owners come back.
        assertEquals(all, filter("nameContains", ""));
        assertEquals(all, filter("cities", List.of()));
        assertEquals(all, filter("name", "Anna"));
    }

    @Test
    public void connectionsGroupConditionsAndDropMembersWithoutValue() {
        GroupSearch search = new GroupSearch();
        search.city1 = "Batumi";
        search.city2 = "Tbilisi";
        search.ageFrom = 40;
        search.name = "a";
        // Boris is in Batumi but his name has no lowercase "a"; of the Tbilisi owners only Eka is
        // 40 or older.
        assertEquals(List.of("Eka"), names(search));
        search.ageFrom = null;
        // With ageFrom null, the AND group shrinks to city = Tbilisi alone, so all owners named
        // with an "a" in Tbilisi or Batumi match.
        assertEquals(List.of("Anna", "Carl", "Eka"), names(search));
    }

    @Test
    public void inCollectionTestsTheCollectionMembers() {
        CarSearch search = new CarSearch();
        search.plate = "BB";
        assertEquals(List.of("Anna"), names(search));
    }

    @Test
    public void sortFollowsTheFieldOrder() {
        List<Owner> owners = new QueryManager<>(em, Owner.class, new SortSearch()).getResult().getItems();
        // The expected text uses Owner.toString, name (city, age), and checks the full order:
        // Batumi, Kutaisi, Tbilisi, then ages 50, 30, 25.
        assertEquals("[Boris (Batumi, 40), Dina (Kutaisi, 35), Eka (Tbilisi, 50), Anna (Tbilisi, 30), "
                + "Carl (Tbilisi, 25)]", owners.toString());
    }

    @Test
    public void pagingComesFromFieldsOrSetters() {
        PageSearch search = new PageSearch();
        search.offset = 1;
        search.limit = 2;
        QueryResult<Owner> result = new QueryManager<>(em, Owner.class, search).getResult();
        // Sorted by name the owners run Anna, Boris, Carl, Dina, Eka; skipping one and taking two
        // gives Boris and Carl.
        assertEquals(List.of("Boris", "Carl"), names(result.getItems()));
        assertEquals(Integer.valueOf(1), result.getOffset());
        assertEquals(Integer.valueOf(2), result.getLimit());

        // The setters page through SortSearch's order Boris, Dina, Eka, Anna, Carl, so offset 3
        // with limit 1 gives Anna.
        result = new QueryManager<>(em, Owner.class, new SortSearch()).setOffset(3).setLimit(1).getResult();
        assertEquals(List.of("Anna"), names(result.getItems()));
        assertEquals(Integer.valueOf(3), result.getOffset());
    }

    @Test
    public void countTakesTheTotalFromThePageOrTheCountQuery() {
        FilterSearch search = new FilterSearch();
        search.city = "Tbilisi";
        // Three owners live in Tbilisi; the four cases are a full first page, a one-row last page
        // (offset 2, limit 2), no paging, and an offset past the end, and each must report 3.
        assertEquals(Long.valueOf(3), new QueryManager<>(em, Owner.class, search).setLimit(2)
                .setCountEnabled(true).getResult().getTotal());
        assertEquals(Long.valueOf(3), new QueryManager<>(em, Owner.class, search).setOffset(2).setLimit(2)
                .setCountEnabled(true).getResult().getTotal());
        assertEquals(Long.valueOf(3), new QueryManager<>(em, Owner.class, search)
                .setCountEnabled(true).getResult().getTotal());
        assertEquals(Long.valueOf(3), new QueryManager<>(em, Owner.class, search).setOffset(5).setLimit(2)
                .setCountEnabled(true).getResult().getTotal());
    }

    @Test
    public void joinFetchLoadsTheCollection() {
        FetchSearch search = new FetchSearch();
        search.ageFrom = 40;
        List<Owner> owners = new QueryManager<>(em, Owner.class, search).getResult().getItems();
        assertEquals(List.of("Boris"), names(owners));
        // isLoaded tells whether cars is already initialized, and it does not load the lazy
        // collection to find out.
        assertTrue(emf.getPersistenceUnitUtil().isLoaded(owners.get(0), "cars"));
    }

    @Test
    public void joinFetchIsCountedWithoutItsJoin() {
        FetchSearch search = new FetchSearch();
        search.ageFrom = 30;
        // Owners aged 30 or more are Anna, Boris, Dina and Eka; Anna's two cars would double her
        // row in the join, so a total of 4 shows the count is over owners.
        QueryResult<Owner> result = new QueryManager<>(em, Owner.class, search).setOffset(0).setLimit(2)
                .setCountEnabled(true).getResult();
        assertEquals(List.of("Anna", "Boris"), names(result.getItems()));
        assertEquals(Long.valueOf(4), result.getTotal());
    }

    @Test
    public void verbosePrintsTheQuery() {
        FilterSearch search = new FilterSearch();
        search.city = "Batumi";
        String printed = printed(() -> new QueryManager<>(em, Owner.class, search).setVerbose(true).getResult());
        // The printed JPQL uses alias e and names each parameter after its field.
        assertTrue(printed, printed.contains("FROM Owner e\n WHERE e.city = :city\n"));
    }

    @Test
    public void optimizerTurnsIntoTheFirstRowsHint() {
        PageSearch search = new PageSearch();
        search.offset = 1;
        search.limit = 2;
        String sql = printed(() -> assertEquals(List.of("Boris", "Carl"), names(new QueryManager<>(em, Owner.class,
                search).setOptimizerEnabled(true).getResult().getItems())));
        assertTrue(sql, sql.contains("select /*+ FIRST_ROWS */"));
        assertFalse(sql, sql.contains("first_rows'"));
    }

    @Test
    public void hibernatePagesThroughOracleDialect() {
        // Three native queries differ in the case of ORDER BY and in the alias, and the last JPQL
        // query returns the distinct owners with cars, Anna and Boris, so offset 1 gives Boris.
        String sql = printed(() -> {
            assertEquals(List.of("Boris", "Carl"), names(em.createNativeQuery(
                    "select * from Owner o order by o.name", Owner.class).setFirstResult(1).setMaxResults(2)
                    .getResultList()));
            assertEquals(List.of("Anna", "Boris"), names(em.createNativeQuery(
                    "select * from Owner o ORDER BY o.name", Owner.class).setMaxResults(2).getResultList()));
            assertEquals(List.of("Boris", "Carl"), names(em.createNativeQuery(
                    "select * from Owner order by name", Owner.class).setFirstResult(1).setMaxResults(2)
                    .getResultList()));
            assertEquals(List.of("Boris"), names(em.createQuery("select distinct e from Owner e join e.cars c "
                    + "order by e.name", Owner.class).setFirstResult(1).setMaxResults(1).getResultList()));
        });
        // The lowercase order by with an offset is paged by row_number() over that order; the
        // uppercase one without an offset only gets a rownum <= ? wrapper.
        assertTrue(sql, sql.contains("row_number() over (order by o.name) rownum_,o. * from Owner o) "
                + "where rownum_ <= ? and rownum_ > ?"));
        assertTrue(sql, sql.contains("select * from ( select * from Owner o ORDER BY o.name ) where rownum <= ?"));
    }

    @Test
    public void forUpdateStaysOutsideThePagingWrapper() {
        // Owners older than 30 by name are Boris, Dina and Eka, so offset 1 with limit 2 gives
        // Dina and Eka; the expected string keeps for update after the outer paging filter.
        String sql = "select * from Owner o where o.age > 30 ORDER BY o.name for update";
        assertEquals("select * from ( select row_.*, rownum rownum_ from ( select * from Owner o where o.age > 30 "
                + "ORDER BY o.name ) row_ where rownum <= ?) where rownum_ > ? for update",
                new OracleDialect().getLimitString(sql, true));
        // The for update query runs inside a transaction, begun here.
        em.getTransaction().begin();
        try {
            assertEquals(List.of("Dina", "Eka"), names(em.createNativeQuery(sql, Owner.class).setFirstResult(1)
                    .setMaxResults(2).getResultList()));
        } finally {
            // The rollback ends the transaction in every case before release() closes the
            // EntityManager; the query changed no rows.
            em.getTransaction().rollback();
        }
    }
}
