package com.cylavel.base.auth.api;

import java.util.Map;

/**
 * Answers which privileges and flags a user holds.
 */
public interface IAuthorizationService
{
    boolean isAuthorizationReady();

    boolean userHasPrivilege(String userName, String right);

    Map<String, Boolean> getAllFlags(String userName);

    boolean hasAuthorizationInformation();
}
