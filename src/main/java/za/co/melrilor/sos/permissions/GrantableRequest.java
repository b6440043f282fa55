package za.co.melrilor.sos.permissions;

/**
 * A {@link PermissionRequest} that can also be granted.
 */
public interface GrantableRequest extends PermissionRequest {

  /**
   * Grants the request.
   */
  void grant();

}
