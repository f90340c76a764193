package ge.gov.mia.querymanager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Stores a few owners in H2 in Oracle mode, then pages through the owners of Tbilisi or Batumi that are 30 or older,
 * sorted by name, with their cars fetched and the total counted.
 */
public class QueryManagerExample {

    /**
     * The search object: each field with a value becomes a condition.
     */
    @JoinFetch("cars")
    public static class OwnerSearch {
        /**
         * The initial values are the conditions: city IN (Tbilisi, Batumi) and age >= 30.
         */
        @In
        @Column("city")
        private List<String> cities = List.of("Tbilisi", "Batumi");
        @GreaterThanOrEquals
        @Column("age")
        private Integer ageFrom = 30;
        /**
         * Left null, so it only orders the results by name and adds no condition.
         */
        @SortAsc
        private String name;
    }

    /**
     * Runs the example.
     *
     * @param args not used
     */
    public static void main(String[] args) {
        EntityManagerFactory emf = Persistence.createEntityManagerFactory("querymanager");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(new Owner(1, "Anna", "Tbilisi", 30, "AA-100", "BB-200"));
        em.persist(new Owner(2, "Boris", "Batumi", 40, "CC-300"));
        em.persist(new Owner(3, "Carl", "Tbilisi", 25, "DD-400"));
        em.persist(new Owner(4, "Eka", "Tbilisi", 50, "EE-500"));
        em.getTransaction().commit();
        // Detaches the stored owners, so the query loads them again and the cars come from the
        // join fetch.
        em.clear();

        // Anna (30), Boris (40) and Eka (50) match, and Carl at 25 does not. The first page of two
        // by name is Anna and Boris, and the total is 3.
        QueryResult<Owner> result = new QueryManager<>(em, Owner.class, new OwnerSearch())
                .setOffset(0).setLimit(2).setCountEnabled(true).getResult();
        for (Owner owner : result.getItems()) {
            System.out.println(owner + ": " + owner.getCars());
        }
        System.out.println("total: " + result.getTotal());
        em.close();
        emf.close();
    }
}
