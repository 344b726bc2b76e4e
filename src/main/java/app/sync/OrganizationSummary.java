package app.sync;

/**
 * A short view of an organization: id, code, name, number, phone, e-mail and whether it is a
 * driver.
 */
public class OrganizationSummary {
    private final int organizationId;
    private final String code;
    private final String description;
    private final String number;
    private final String phoneNumber1;
    private final String email;
    private final boolean driver;

    public OrganizationSummary(int organizationId, String code, String description, String number, String phoneNumber1, String email, boolean driver) {
        this.organizationId = organizationId;
        this.code = code;
        this.description = description;
        this.number = number;
        this.phoneNumber1 = phoneNumber1;
        this.email = email;
        this.driver = driver;
    }
}
