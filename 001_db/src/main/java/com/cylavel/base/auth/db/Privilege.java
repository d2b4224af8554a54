/*
 * Stores one privilege id per group, with a flag that tells a grant from a denial; this row holds
 * the GROUP_ID foreign key that Group's privileges set is mapped by.
 */
package com.cylavel.base.auth.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One privilege id granted (active) or denied (inactive) in one group.
 */
@Entity
@Table(name = "AUTH_PRIVILEGE")
public class Privilege
{
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    @Column(name = "ENTRY_ID")
    private Long entryId;

    /**
     * The primary key is the surrogate entryId, so the same privilege id may appear in many
     * groups.
     */
    @Column(name = "PRIVILEGE_ID")
    private String id;

    private boolean active;

    @ManyToOne
    @JoinColumn(name = "GROUP_ID")
    private Group group;

    protected Privilege()
    {
    }

    public Privilege(Group group, String id, boolean active)
    {
        this.group = group;
        this.id = id;
        this.active = active;
        // Keeps the in-memory group side in step; Privilege has no equals or hashCode, so the set
        // holds each instance by identity.
        group.getPrivileges().add(this);
    }

    public String getId()
    {
        return id;
    }

    public boolean isActive()
    {
        return active;
    }
}
