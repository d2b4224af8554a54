package com.cylavel.base.auth.api;

/**
 * Raised when an authentication attempt cannot be carried out at all.
 */
public class AuthenticationErrorException extends Exception
{
    private static final long serialVersionUID = 1L;

    public AuthenticationErrorException(String message)
    {
        super(message);
    }
}
