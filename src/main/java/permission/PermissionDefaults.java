package permission;

public final class PermissionDefaults {
    public static final int requestCode = 2000;
}
