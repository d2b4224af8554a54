/*
 * An ArrayList type for privilege descriptors that adds no behaviour.
 */
package com.cylavel.base.auth.api;

import java.util.ArrayList;

public class PrivilegeDescriptorList extends ArrayList<PrivilegeDescriptor>
{
    private static final long serialVersionUID = 1L;
}
