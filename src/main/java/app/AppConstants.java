package app;

/**
 * Constants of the app. The password is a placeholder: the stand-in server in stubs/server checks the same.
 */
public final class AppConstants {

    /** Password of the channel-down reports' Basic authorization (user reporter@service.example), read as {@code new String(REPORT_RADIO_PASSWORD)}. */
    public static final byte[] REPORT_RADIO_PASSWORD = "placeholder-report-password".getBytes();

}
