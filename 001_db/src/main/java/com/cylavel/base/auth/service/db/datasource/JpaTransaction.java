/*
 * Wraps an EntityManager and hands out repositories bound to it; closing the transaction closes
 * the manager, after which those repositories cannot run queries.
 */
package com.cylavel.base.auth.service.db.datasource;

import com.cylavel.base.auth.core.repository.UserRepository;
import com.cylavel.base.db.jpa.api.IRepositoryFactory;
import com.cylavel.base.session.api.ITransaction;

import javax.persistence.EntityManager;

/**
 * A transaction over one EntityManager, which it also hands out repositories for.
 */
public class JpaTransaction implements ITransaction, IRepositoryFactory
{
    private final EntityManager entityManager;

    public JpaTransaction(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    @Override
    public Object unwrap(Class<?> type)
    {
        // True for JpaTransaction, for its two interfaces and for Object; any other type gives
        // null.
        if (type.isInstance(this))
            return this;
        return null;
    }

    @Override
    public void close()
    {
        entityManager.close();
    }

    @Override
    public Object getRepository(Class<?> repositoryClass)
    {
        // UserRepository is the only class known; each call makes a new one on the shared manager.
        if (repositoryClass == UserRepository.class)
            return new UserRepository(entityManager);
        return null;
    }
}
