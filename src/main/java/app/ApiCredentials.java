package app;

/**
 * Credentials of the radio directory web service. Placeholders: the stand-in server in stubs/server checks the same.
 */
public final class ApiCredentials {

    /** Password of the Basic authorization (user client@mail.example), read as {@code new String(KEY_BYTES)}. */
    public static final byte[] KEY_BYTES = "placeholder-api-key".getBytes();

    /** Extra request headers, each one {@code {name, value}}. */
    public static final String[][] HEADERS = {{"Accept", "application/json"}};

}
