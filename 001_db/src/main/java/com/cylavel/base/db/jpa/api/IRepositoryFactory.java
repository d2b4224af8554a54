package com.cylavel.base.db.jpa.api;

public interface IRepositoryFactory
{
    /**
     * A repository of the given class, or null where there is none.
     */
    Object getRepository(Class<?> repositoryClass);
}
