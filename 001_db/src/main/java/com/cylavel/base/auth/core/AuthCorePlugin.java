package com.cylavel.base.auth.core;

import com.cylavel.base.auth.api.PrivilegeDescriptor;
import com.cylavel.base.auth.api.PrivilegeDescriptorList;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the privilege descriptors that the program's plug-ins register.
 */
public class AuthCorePlugin
{
    private static final PrivilegeDescriptorList descriptors = new PrivilegeDescriptorList();

    /**
     * Registers a descriptor together with all of its sub-descriptors, parents before children.
     */
    public static synchronized void registerPrivilegeDescriptor(PrivilegeDescriptor descriptor)
    {
        descriptors.add(descriptor);
        for (PrivilegeDescriptor subDescriptor : descriptor.getSubPrivilegeDescriptors())
            registerPrivilegeDescriptor(subDescriptor);
    }

    /**
     * Every registered descriptor, sub-descriptors included.
     */
    public static synchronized PrivilegeDescriptorList getAllPrivilegeDescriptors()
    {
        PrivilegeDescriptorList list = new PrivilegeDescriptorList();
        list.addAll(descriptors);
        return list;
    }

    /**
     * Id to name of every registered privilege.
     */
    public static synchronized Map<String, String> fetchAllRegisteredPrivileges()
    {
        Map<String, String> privileges = new HashMap<String, String>();
        for (PrivilegeDescriptor descriptor : descriptors)
            privileges.put(descriptor.getId(), descriptor.getName());
        return privileges;
    }
}
