/*
 * Answers login questions on the user table through JPQL on the EntityManager it is given. It
 * tells whether any active user or active superadmin exists, and finds the active user matching a
 * code, or a name where the code is empty. Lookups return null when nothing matches.
 */
package com.cylavel.base.auth.core.repository;

import com.cylavel.base.auth.db.User;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

/**
 * Read-only queries on the user table.
 */
public class UserRepository
{
    /**
     * Owned by the caller, such as the transaction that created this repository; it is never
     * closed here.
     */
    private final EntityManager entityManager;

    public UserRepository(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public boolean hasActiveUsers()
    {
        return entityManager.createQuery("SELECT COUNT(u) FROM User u WHERE u.active = :active", Long.class)
                .setParameter("active", true).getSingleResult() > 0;
    }

    public boolean hasActiveSuperadmin()
    {
        return entityManager.createQuery(
                "SELECT COUNT(u) FROM User u WHERE u.active = :active AND u.superAdmin = :superAdmin", Long.class)
                .setParameter("active", true).setParameter("superAdmin", true).getSingleResult() > 0;
    }

    public User findReadOnlyActiveUserByCode(String code)
    {
        return first(entityManager.createQuery("SELECT u FROM User u WHERE u.active = :active AND u.code = :code", User.class)
                .setParameter("active", true).setParameter("code", code));
    }

    /**
     * An active user stored without a code, found by its name.
     */
    public User findReadOnlyActiveUserWithEmptyCode(String name)
    {
        // A NULL code and an empty string code both count as empty.
        return first(entityManager.createQuery("SELECT u FROM User u WHERE u.active = :active"
                + " AND (u.code IS NULL OR u.code = :emptyCode) AND u.name = :name", User.class)
                .setParameter("active", true).setParameter("emptyCode", "").setParameter("name", name));
    }

    private static User first(TypedQuery<User> query)
    {
        // EclipseLink's read-only hint returns shared cached objects that must not be modified;
        // with no ORDER BY, which row is kept out of several is not fixed.
        List<User> users = query.setHint("eclipselink.read-only", "true").setMaxResults(1).getResultList();
        return users.isEmpty() ? null : users.get(0);
    }
}
