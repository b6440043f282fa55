package za.co.melrilor.sos.permissions;

/**
 * A pending permission request that can be continued or cancelled.
 */
public interface PermissionRequest {
    /**
     * Continues the request.
     */
    void proceed();

    /**
     * Cancels the request.
     */
    void cancel();
}
