package ge.gov.mia.querymanager;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Test entity: a car of an Owner
 */
@Entity
public class Car {

    @Id
    private Long id;

    private String plate;

    /**
     * JPA needs a no-argument constructor to create entities it loads.
     */
    protected Car() {
    }

    /**
     * Constructs a car with the given plate.
     */
    public Car(long id, String plate) {
        this.id = id;
        this.plate = plate;
    }

    @Override
    public String toString() {
        // Only the plate, so a printed car list reads like [AA-100, BB-200].
        return plate;
    }
}
