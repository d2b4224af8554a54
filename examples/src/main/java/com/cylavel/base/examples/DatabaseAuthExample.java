/*
 * Runs once through: it checks the arguments, registers the privilege descriptors, opens a
 * JpaDataSource from the JDBC URL and hands it to TransactionFactoryProvider. It then prints each
 * DatabaseAuthService answer for the user and closes the data source.
 */
package com.cylavel.base.examples;

import com.cylavel.base.auth.api.PrivilegeDescriptor;
import com.cylavel.base.auth.core.AuthCorePlugin;
import com.cylavel.base.auth.core.TransactionFactoryProvider;
import com.cylavel.base.auth.service.db.DatabaseAuthService;
import com.cylavel.base.auth.service.db.datasource.JpaDataSource;

/**
 * Arguments: JDBC URL, user name, password hash, privilege id. Registers a small privilege tree,
 * opens the database (creating missing tables) and prints what the service says of the user.
 */
public class DatabaseAuthExample
{
    public static void main(String[] args) throws Exception
    {
        // Fewer than four arguments prints the usage and exits with status 2; extra arguments are
        // ignored.
        if (args.length < 4)
        {
            System.err.println("usage: DatabaseAuthExample <jdbc-url> <user> <password-hash> <privilege-id>");
            System.exit(2);
        }
        // The tree is built through the parent argument: admin has users and groups under it, and
        // users has edit and delete.
        PrivilegeDescriptor admin = new PrivilegeDescriptor("example.admin", "Administration", null);
        PrivilegeDescriptor users = new PrivilegeDescriptor("example.admin.users", "Users", admin);
        new PrivilegeDescriptor("example.admin.users.edit", "Edit users", users);
        new PrivilegeDescriptor("example.admin.users.delete", "Delete users", users);
        new PrivilegeDescriptor("example.admin.groups", "Groups", admin);
        // Only the root is registered; its four descendants are linked to it only through their
        // constructors.
        AuthCorePlugin.registerPrivilegeDescriptor(admin);
        // Two further roots with no children are registered beside the tree.
        AuthCorePlugin.registerPrivilegeDescriptor(
                new PrivilegeDescriptor("com.cylavel.optitax.auth.core.privilege.allTenants", "All tenants", null));
        AuthCorePlugin.registerPrivilegeDescriptor(new PrivilegeDescriptor("example.tenant_1", "Tenant 1", null));

        JpaDataSource dataSource = new JpaDataSource(args[0]);
        TransactionFactoryProvider.setTransactionFactory(dataSource);
        DatabaseAuthService service = new DatabaseAuthService();

        System.out.println("isAuthenticationReady: " + service.isAuthenticationReady());
        System.out.println("hasAuthorizationInformation: " + service.hasAuthorizationInformation());
        // args[2] goes to authenticate unchanged.
        System.out.println("authenticate: " + service.authenticate(args[1], args[2]));
        System.out.println("getAllFlags: " + service.getAllFlags(args[1]));
        System.out.println("getAllPrivileges: " + service.getAllPrivileges(args[1]));
        System.out.println("userHasPrivilege(" + args[3] + "): " + service.userHasPrivilege(args[1], args[3]));
        // An exception from any call above leaves main before this close.
        dataSource.close();
    }
}
