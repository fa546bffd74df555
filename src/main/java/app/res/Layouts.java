package app.res;

import com.meltetro.astronobel.R;

/**
 * Layouts of the permissions screen.
 */
public class Layouts {
    /**
     * These are layout ids, not view ids. Pass them to setContentView or an inflater.
     */
    public static final int activityPermissions = R.layout.activity_permissions;
    public static final int permissionItem = R.layout.permission_item;
}
