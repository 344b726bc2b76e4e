package app.sync;

/**
 * Read-only account. Every field is set only by the constructor, and the getters hand back token
 * and secret as stored. PosSession.getOrganizationSummaries holds one per organization: its id,
 * code (name), description (address), number (user), phone (token), e-mail (secret) and whether it
 * is a driver (active).
 */
public class ServerAccount {

    private int id;
    private String name;
    private String address;
    private String user;
    private String token;
    private String secret;
    private boolean active;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSecret() {
        return secret;
    }

    public int getId() {
        return id;
    }

    public String getUser() {
        return user;
    }

    public String getToken() {
        return token;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * user, token and secret are adjacent Strings, so swapping them still compiles.
     */
    public ServerAccount(int id, String name, String address, String user, String token, String secret, boolean active) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.user = user;
        this.token = token;
        this.secret = secret;
        this.active = active;
    }
}
