/*
 * Tests DatabaseAuthService against a fresh in-memory H2 database for each test. Each test stages
 * entities in rows, persists them with commit, and then checks authenticate's return codes,
 * privilege sets expanded along the registered descriptor tree, flags and readiness. The
 * descriptors are registered once for the class because AuthCorePlugin keeps them in a static
 * list. The static TransactionFactoryProvider is pointed at each new data source before the
 * service is created.
 */
package com.cylavel.base.auth.service.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cylavel.base.auth.api.PrivilegeDescriptor;
import com.cylavel.base.auth.core.AuthCorePlugin;
import com.cylavel.base.auth.core.TransactionFactoryProvider;
import com.cylavel.base.auth.db.Group;
import com.cylavel.base.auth.db.Privilege;
import com.cylavel.base.auth.db.User;
import com.cylavel.base.auth.service.db.datasource.JpaDataSource;
import com.cylavel.base.auth.service.db.datasource.JpaTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class DatabaseAuthServiceTest
{
    private static final String ALL_TENANTS = "com.cylavel.optitax.auth.core.privilege.allTenants";
    private static final String TENANT = "p.tenant_1";
    /**
     * Gives each test its own database name; DB_CLOSE_DELAY=-1 keeps an H2 in-memory database
     * alive after its last connection closes, so a reused name would still hold old rows.
     */
    private static int databaseCount = 0;

    private final List<Object> rows = new ArrayList<Object>();
    private JpaDataSource dataSource;
    private DatabaseAuthService service;

    /**
     * p.a supervises p.b and p.e; p.b supervises p.c, which supervises p.d.
     */
    @BeforeAll
    public static void registerPrivileges()
    {
        PrivilegeDescriptor a = new PrivilegeDescriptor("p.a", "A", null);
        PrivilegeDescriptor b = new PrivilegeDescriptor("p.b", "B", a);
        new PrivilegeDescriptor("p.d", "D", new PrivilegeDescriptor("p.c", "C", b));
        new PrivilegeDescriptor("p.e", "E", a);
        // Registering a also registers b, c, d and e, because their constructors already put them
        // into their supervisors' lists of sub-descriptors.
        AuthCorePlugin.registerPrivilegeDescriptor(a);
        AuthCorePlugin.registerPrivilegeDescriptor(new PrivilegeDescriptor(ALL_TENANTS, "All tenants", null));
        AuthCorePlugin.registerPrivilegeDescriptor(new PrivilegeDescriptor(TENANT, "Tenant 1", null));
    }

    @BeforeEach
    public void openDatabase()
    {
        dataSource = new JpaDataSource("jdbc:h2:mem:auth" + (++databaseCount) + ";DB_CLOSE_DELAY=-1");
        TransactionFactoryProvider.setTransactionFactory(dataSource);
        service = new DatabaseAuthService();
    }

    @AfterEach
    public void closeDatabase()
    {
        dataSource.close();
    }

    /**
     * A group granting each id, or denying it where it starts with "!".
     */
    private Group group(boolean active, String... ids)
    {
        Group group = new Group(active);
        rows.add(group);
        for (String id : ids)
            rows.add(new Privilege(group, id.replace("!", ""), !id.startsWith("!")));
        return group;
    }

    private User user(String code, boolean active, boolean superAdmin, Group... groups)
    {
        // The stored hash is "hash-" plus the code, and the tests pass that same string as the
        // password.
        User user = new User(code, "name of " + code, "hash-" + code, active, superAdmin, false);
        Collections.addAll(user.getGroups(), groups);
        rows.add(user);
        return user;
    }

    private void commit()
    {
        EntityManager entityManager = dataSource.getEntityManager();
        entityManager.getTransaction().begin();
        // Persisting in rows order puts each group before its privileges, and every group before
        // the users that join it, because group arguments are evaluated before user runs.
        for (Object row : rows)
            entityManager.persist(row);
        entityManager.getTransaction().commit();
        entityManager.close();
        rows.clear();
    }

    private Set<String> privilegesOf(String code)
    {
        assertTrue(service.isAuthorizationReady());
        return service.getAllPrivileges(code);
    }

    @Test
    public void authenticatesAgainstTheStoredHash() throws Exception
    {
        user("anna", true, false, group(true, "p.e"));
        rows.add(new User("", "Empty Code", "hash-empty", true, false, false));
        rows.add(new User("ext", "ext", "hash-ext", true, false, true));
        rows.add(new User("system", "system", "hash-system", true, false, false));
        rows.add(new User("masteradmin", "masteradmin", "hash-masteradmin", true, false, false));
        user("dora", false, false, group(true, "p.e"));
        rows.add(new User("nohash", "nohash", null, true, false, false));
        rows.add(new User("emptyhash", "emptyhash", "", true, false, false));
        commit();

        assertTrue(service.isAuthenticationReady());
        // The codes below are 0 for a match, -1 for a wrong or missing password, and -2 where no
        // user may log in under the name, whether it is unknown, reserved, inactive or externally
        // authenticated.
        assertEquals(0, service.authenticate("anna", "hash-anna"));
        assertEquals(-1, service.authenticate("anna", "wrong"));
        assertEquals(-2, service.authenticate("nobody", "hash-anna"));
        assertEquals(-2, service.authenticate("system", "hash-system"));
        assertEquals(-2, service.authenticate("masteradmin", "hash-masteradmin"));
        assertEquals(-2, service.authenticate("dora", "hash-dora"));
        assertEquals(Set.of(), privilegesOf("dora"));
        assertEquals(-2, service.authenticate("ext", "hash-ext"));
        // Its code is empty, so it logs in by its name.
        assertEquals(0, service.authenticate("Empty Code", "hash-empty"));
        // A null hash matches neither a null nor an empty password, and an empty hash does not
        // match an empty password either.
        assertEquals(-1, service.authenticate("nohash", null));
        assertEquals(-1, service.authenticate("nohash", ""));
        assertEquals(-1, service.authenticate("emptyhash", ""));
        assertTrue(service.userHasPrivilege("anna", "p.e"));
        assertFalse(service.userHasPrivilege("anna", "p.a"));
    }

    @Test
    public void eachCallClosesThePreviousTransaction() throws Exception
    {
        user("root", true, true);
        commit();
        List<EntityManager> opened = new ArrayList<EntityManager>();
        // The lambda is the whole ITransactionFactory; it keeps every manager so the test can
        // check afterwards which ones were closed.
        TransactionFactoryProvider.setTransactionFactory(() ->
        {
            opened.add(dataSource.getEntityManager());
            return new JpaTransaction(opened.get(opened.size() - 1));
        });
        assertTrue(service.isAuthenticationReady());
        assertEquals(0, service.authenticate("root", "hash-root"));
        assertTrue(service.hasAuthorizationInformation());
        assertTrue(service.userHasPrivilege("root", "p.a"));
        // Four service calls opened three managers, and only the newest is still open.
        assertEquals(List.of(false, false, true), opened.stream().map(EntityManager::isOpen).collect(Collectors.toList()));
    }

    @Test
    public void noActiveUserGivesMinusFive() throws Exception
    {
        user("anna", false, false);
        commit();
        // With no active user in the table, even an existing inactive user gets -5 rather than -2.
        assertEquals(-5, service.authenticate("anna", "hash-anna"));
    }

    @Test
    public void onlyActiveGroupsGrantAndDenialsHold()
    {
        user("anna", true, false, group(true, "p.e", "!p.c"), group(false, "p.d"));
        // bert's grant of p.e survives the denial of p.e in his other active group.
        user("bert", true, false, group(true, "p.e"), group(true, "!p.e"));
        commit();
        assertEquals(Set.of("p.e"), privilegesOf("anna"));
        assertEquals(Set.of("p.e"), privilegesOf("bert"));
    }

    /**
     * A granted root brings its whole tree; a denied sub-privilege is cut off, while the
     * privileges below it still follow the granted root supervisor. A sub-privilege granted
     * without its root brings nothing more.
     */
    @Test
    public void subPrivilegesFollowTheRootSupervisor()
    {
        user("anna", true, false, group(true, "p.a"));
        user("bert", true, false, group(true, "p.a", "!p.b"));
        user("carl", true, false, group(true, "p.b"));
        commit();
        assertEquals(Set.of("p.a", "p.b", "p.c", "p.d", "p.e"), privilegesOf("anna"));
        // The root of p.c is p.a, found by climbing c, b, a; since p.a is granted, p.c and p.d
        // stay although p.b is denied.
        assertEquals(Set.of("p.a", "p.c", "p.d", "p.e"), privilegesOf("bert"));
        // The root of p.b is p.a, which carl is not granted, so he gets no p.c or p.d.
        assertEquals(Set.of("p.b"), privilegesOf("carl"));
    }

    @Test
    public void tenantPrivilegesFollowAllTenants()
    {
        user("anna", true, false, group(true, ALL_TENANTS));
        user("bert", true, false, group(true, ALL_TENANTS, "!" + TENANT));
        commit();
        // Both are top-level descriptors, yet ALL_TENANTS also brings TENANT unless TENANT is
        // denied.
        assertEquals(Set.of(ALL_TENANTS, TENANT), privilegesOf("anna"));
        assertEquals(Set.of(ALL_TENANTS), privilegesOf("bert"));
    }

    @Test
    public void superadminHoldsEveryRegisteredPrivilege()
    {
        user("root", true, true);
        commit();
        // A superadmin needs no groups and gets every id registered in AuthCorePlugin.
        assertEquals(Set.of("p.a", "p.b", "p.c", "p.d", "p.e", ALL_TENANTS, TENANT), privilegesOf("root"));
        // True even for an id that was never registered.
        assertTrue(service.userHasPrivilege("root", "unregistered"));
        assertEquals(Map.of("isSuperAdmin", true), service.getAllFlags("root"));
        assertEquals(Map.of(), service.getAllFlags("nobody"));
    }

    @Test
    public void authorizationInformationNeedsAnActiveSuperadmin()
    {
        user("root", false, true);
        user("anna", true, false);
        commit();
        // An inactive superadmin and an active ordinary user are not enough.
        assertFalse(service.hasAuthorizationInformation());
        user("admin", true, true);
        commit();
        assertTrue(service.hasAuthorizationInformation());
    }
}
