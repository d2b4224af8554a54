package com.cylavel.base.auth.api;

/**
 * Checks a user's password. authenticate returns 0 on success and a negative code otherwise.
 */
public interface IAuthenticationService
{
    enum PasswordFormat
    {
        HASH
    }

    boolean isAuthenticationReady();

    int authenticate(String userName, String password) throws AuthenticationErrorException;

    PasswordFormat getPasswordFormat();
}
