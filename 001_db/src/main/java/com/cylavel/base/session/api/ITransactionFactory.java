/*
 * A single-method interface, so a lambda can serve as one.
 */
package com.cylavel.base.session.api;

public interface ITransactionFactory
{
    ITransaction createTransaction();
}
