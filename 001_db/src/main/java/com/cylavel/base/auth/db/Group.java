package com.cylavel.base.auth.db;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A group of users with the privileges it grants or denies. GROUP is an SQL keyword, hence the
 * table name.
 */
@Entity
@Table(name = "AUTH_GROUP")
public class Group
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    private Long id;

    private boolean active;

    @OneToMany(mappedBy = "group")
    private Set<Privilege> privileges = new HashSet<Privilege>();

    protected Group()
    {
    }

    public Group(boolean active)
    {
        this.active = active;
    }

    public boolean isActive()
    {
        return active;
    }

    public Set<Privilege> getPrivileges()
    {
        return privileges;
    }
}
