package app.permissions;

/** The map screen's holder of runtime-permission requests. */
public class PermissionRequester {
}
