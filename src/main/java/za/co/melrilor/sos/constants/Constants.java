/*
 * Holds fixed values for a guest identity: a numeric user id and an access token string.
 */
package za.co.melrilor.sos.constants;

public class Constants {
    // Guest
    public static final long GUEST_USER_ID = 95270L;
    public static final String GUEST_ACCESS_TOKEN = "YOUR_GUEST_ACCESS_TOKEN";
}
