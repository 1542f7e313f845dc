package kd.bos.entity.property;

/**
 * Stand-in for the platform's basedata property: a reference to an object of another entity,
 * stored as its id.
 */
public class BasedataProp extends FieldProp {

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, 'l', null);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
