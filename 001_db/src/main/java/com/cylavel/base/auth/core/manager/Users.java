package com.cylavel.base.auth.core.manager;

/**
 * The reserved user names, which never log in against the user table.
 */
public class Users
{
    public static final String SYSTEM_USER = "system";
    public static final String MASTER_ADMIN_USER = "masteradmin";

    public static boolean isSystemOrMasterAdmin(String userName)
    {
        return SYSTEM_USER.equals(userName) || MASTER_ADMIN_USER.equals(userName);
    }
}
