package com.cylavel.base.session.api;

public interface ITransaction
{
    /**
     * This transaction seen as the given type, or null where it offers no such view.
     */
    Object unwrap(Class<?> type);

    /**
     * Releases what the transaction holds; its repositories are not used afterwards.
     */
    void close();
}
