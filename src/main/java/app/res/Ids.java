/*
 * Gathers the view ids of the permissions screen and of its list rows as constants, so callers can
 * name them through one class instead of the generated resource class.
 */
package app.res;

import com.meltetro.astronobel.R;

/**
 * Views of the permissions screen.
 */
public class Ids {
    public static final int optionalPermissionsHeader = R.id.optional_permissions_header;
    public static final int appIcon = R.id.app_icon;
    public static final int permissionsMessage = R.id.permissions_message;
    public static final int requiredPermissionsList = R.id.required_permissions_list;
    public static final int optionalPermissionsList = R.id.optional_permissions_list;
    public static final int sendLogsButton = R.id.send_logs_button;
    public static final int cancelButton = R.id.cancel_button;
    public static final int continueButton = R.id.continue_button;
    public static final int permissionSwitch = R.id.permission_switch;
    public static final int permissionDescription = R.id.permission_description;
}
