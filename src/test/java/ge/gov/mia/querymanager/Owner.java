/*
 * JPA test entity for an owner with name, city and age columns and a list of cars, joined through
 * an owner_id column and saved along with the owner because every operation cascades; the
 * constructor builds those cars from plate strings.
 */
package ge.gov.mia.querymanager;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

/**
 * Test entity: a car owner with a lazy collection of cars
 */
@Entity
public class Owner {

    @Id
    private Long id;

    private String name;

    private String city;

    private Integer age;

    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "owner_id")
    private List<Car> cars = new ArrayList<>();

    protected Owner() {
    }

    /**
     * Constructs an owner with the given cars' plates.
     */
    public Owner(long id, String name, String city, int age, String... plates) {
        this.id = id;
        this.name = name;
        this.city = city;
        this.age = age;
        for (String plate : plates) {
            // Each car id is the owner id times ten plus the car's index, so owner 1 with two
            // plates gets cars 10 and 11.
            cars.add(new Car(id * 10 + cars.size(), plate));
        }
    }

    public String getName() {
        return name;
    }

    public List<Car> getCars() {
        return cars;
    }

    @Override
    public String toString() {
        return name + " (" + city + ", " + age + ")";
    }
}
