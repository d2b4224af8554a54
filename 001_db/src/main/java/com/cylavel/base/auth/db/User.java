/*
 * Maps a user with a code, a name, a stored password hash, flags for active, superadmin and
 * external authentication, and its group memberships. The repository finds active users by code,
 * or by name where the code is empty, and the tests derive privileges from the groups.
 */
package com.cylavel.base.auth.db;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A row of the user table. USER is an SQL keyword, hence the table name.
 */
@Entity
@Table(name = "AUTH_USER")
public class User
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    private Long id;

    private String code;

    private String name;

    private String passwordHash;

    private boolean active;

    private boolean superAdmin;

    private boolean externalAuthenticated;

    /**
     * User owns the many-to-many through the AUTH_USER_GROUP join table; Group maps no inverse
     * side, so memberships change only through this list.
     */
    @ManyToMany
    @JoinTable(name = "AUTH_USER_GROUP", joinColumns = @JoinColumn(name = "USER_ID"),
               inverseJoinColumns = @JoinColumn(name = "GROUP_ID"))
    private List<Group> groups = new ArrayList<Group>();

    protected User()
    {
    }

    /**
     * Starts with no groups; the test adds them through the live list from getGroups before
     * persisting.
     */
    public User(String code, String name, String passwordHash, boolean active, boolean superAdmin,
                boolean externalAuthenticated)
    {
        this.code = code;
        this.name = name;
        this.passwordHash = passwordHash;
        this.active = active;
        this.superAdmin = superAdmin;
        this.externalAuthenticated = externalAuthenticated;
    }

    public String getPasswordHash()
    {
        return passwordHash;
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isSuperAdmin()
    {
        return superAdmin;
    }

    public boolean isExternalAuthenticated()
    {
        return externalAuthenticated;
    }

    public List<Group> getGroups()
    {
        return groups;
    }
}
