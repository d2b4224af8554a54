/*
 * Declares a source of JPA entity managers that can report whether it is ready.
 */
package com.cylavel.base.auth.service.db.datasource;

import javax.persistence.EntityManager;

public interface IEntityManagerFactory
{
    boolean isReady();
    
    EntityManager getEntityManager();
}
