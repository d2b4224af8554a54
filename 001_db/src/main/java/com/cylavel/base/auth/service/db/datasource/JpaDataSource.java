/*
 * Opens one EntityManagerFactory for the persistence unit, points it at the given JDBC URL, and
 * serves both as a source of raw EntityManagers and as the transaction factory. Each transaction
 * wraps a fresh manager. close shuts the factory down, after which isReady is false.
 */
package com.cylavel.base.auth.service.db.datasource;

import com.cylavel.base.session.api.ITransaction;
import com.cylavel.base.session.api.ITransactionFactory;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * The persistence unit "auth" on the database at a JDBC URL; its transactions each get an
 * EntityManager of their own.
 */
public class JpaDataSource implements IEntityManagerFactory, ITransactionFactory
{
    public static final String PERSISTENCE_UNIT = "auth";

    private final EntityManagerFactory entityManagerFactory;

    public JpaDataSource(String jdbcUrl)
    {
        Map<String, String> properties = new HashMap<String, String>();
        // This property overrides the URL configured for the unit, so one unit can serve many
        // databases.
        properties.put("javax.persistence.jdbc.url", jdbcUrl);
        entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
    }

    @Override
    public boolean isReady()
    {
        return entityManagerFactory.isOpen();
    }

    @Override
    public EntityManager getEntityManager()
    {
        // Makes a new manager on each call, and whoever receives it must close it.
        return entityManagerFactory.createEntityManager();
    }

    @Override
    public ITransaction createTransaction()
    {
        return new JpaTransaction(getEntityManager());
    }

    public void close()
    {
        entityManagerFactory.close();
    }
}
