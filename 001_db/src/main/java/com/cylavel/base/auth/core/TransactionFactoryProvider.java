package com.cylavel.base.auth.core;

import com.cylavel.base.session.api.ITransactionFactory;

/**
 * Holds the transaction factory that the code starting the services sets once.
 */
public class TransactionFactoryProvider
{
    private static volatile ITransactionFactory transactionFactory;

    public static ITransactionFactory getTransactionFactory()
    {
        return transactionFactory;
    }

    public static void setTransactionFactory(ITransactionFactory factory)
    {
        transactionFactory = factory;
    }
}
