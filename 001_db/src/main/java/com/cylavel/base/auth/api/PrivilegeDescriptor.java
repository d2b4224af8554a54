/*
 * Builds a tree of privileges in which each node keeps its supervisor and each supervisor keeps a
 * list of its children. The link is made in the constructor, so a child is in its parent's list as
 * soon as it is constructed. Walking the supervisors upward gives the root of any node.
 */
package com.cylavel.base.auth.api;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a privilege tree. A descriptor made with a supervisor becomes one of its
 * sub-descriptors.
 */
public class PrivilegeDescriptor
{
    private final String id;
    private final String name;
    private final PrivilegeDescriptor supervisor;
    /**
     * Filled only by the constructors of children and returned live by the getter, so callers see
     * later additions.
     */
    private final List<PrivilegeDescriptor> subPrivilegeDescriptors = new ArrayList<PrivilegeDescriptor>();

    public PrivilegeDescriptor(String id, String name, PrivilegeDescriptor supervisor)
    {
        this.id = id;
        this.name = name;
        this.supervisor = supervisor;
        if (supervisor != null)
            supervisor.subPrivilegeDescriptors.add(this);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public boolean hasSupervisingPrivilegeDescriptor()
    {
        return supervisor != null;
    }

    public PrivilegeDescriptor getSupervisingPrivilegeDescriptor()
    {
        return supervisor;
    }

    public boolean hasSubPrivilegeDescriptors()
    {
        return !subPrivilegeDescriptors.isEmpty();
    }

    public List<PrivilegeDescriptor> getSubPrivilegeDescriptors()
    {
        return subPrivilegeDescriptors;
    }

    public boolean hasRootPrivilegeSupervisor()
    {
        return supervisor != null;
    }

    /**
     * The top of the supervisor chain, or null for a top-level descriptor.
     */
    public PrivilegeDescriptor getRootPrivilegeSupervisor()
    {
        PrivilegeDescriptor root = supervisor;
        // For d under c under b under a, root starts at c, climbs to b and then a, and stops
        // because a has no supervisor.
        while (root != null && root.supervisor != null)
            root = root.supervisor;
        return root;
    }
}
