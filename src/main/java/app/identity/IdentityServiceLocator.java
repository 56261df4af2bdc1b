package app.identity;

/**
 * Hands out the one tag server client the collector's tasks share.
 */
public abstract class IdentityServiceLocator {
    private static TagServerClient client;

    public static synchronized TagServerClient getClient() {
        if (client == null) {
            client = new TagServerClient();
        }
        return client;
    }
}
