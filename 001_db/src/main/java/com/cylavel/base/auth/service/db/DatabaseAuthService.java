package com.cylavel.base.auth.service.db;

import com.cylavel.base.auth.api.AuthenticationErrorException;
import com.cylavel.base.auth.api.IAuthenticationService;
import com.cylavel.base.auth.api.IAuthorizationService;
import com.cylavel.base.auth.api.PrivilegeDescriptor;
import com.cylavel.base.auth.api.PrivilegeDescriptorList;
import com.cylavel.base.auth.core.AuthCorePlugin;
import com.cylavel.base.auth.core.TransactionFactoryProvider;
import com.cylavel.base.auth.core.manager.Users;
import com.cylavel.base.auth.core.repository.UserRepository;
import com.cylavel.base.auth.db.Group;
import com.cylavel.base.auth.db.Privilege;
import com.cylavel.base.auth.db.User;
import com.cylavel.base.db.jpa.api.IRepositoryFactory;
import com.cylavel.base.session.api.ITransaction;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves both password checks and privilege lookups from the user table. Every public entry point
 * works through a repository taken from a fresh transaction.
 */
public class DatabaseAuthService implements IAuthenticationService, IAuthorizationService
{
    
    public static final String PRIVILEGE_TENANT_PREFIX = "tenant_";
    
    private UserRepository userRepository = null;
    
    /**
     * Static, so it is shared by all instances. Each constructor adds the registered privilege ids
     * to it, and ids added by earlier instances stay.
     */
    private static final Set<String> allRights = new HashSet<String>();
    

    //! @TODO Still needed?
    private Map<String, String> privilegeList = new HashMap<String, String>();
    
    private ITransaction transaction = null;
    
    public DatabaseAuthService()
    {
        privilegeList = AuthCorePlugin.fetchAllRegisteredPrivileges();
        
        // Fills the superadmin privilege set returned by getAllPrivileges.
        for (String privilegeId : privilegeList.keySet())
            allRights.add(privilegeId);
    }
    
    private boolean hasActiveUsers()
    {
        boolean result = false;
        
        if (userRepository != null)
        {
            result = userRepository.hasActiveUsers();
        }
        
        return result;
    }
    
    private User findUserByCode(String code)
    {
        if (code == null || code.isEmpty())
            return null;
        
        User user = null;
        
        if (!code.isEmpty() && userRepository != null)
        {
            user = userRepository.findReadOnlyActiveUserByCode(code);
        }
        
        return user;
    }
    
    @Override
    public boolean isAuthenticationReady()
    {
        ensureTransaction();
        
        if (transaction != null)
            return true;
        
        return false;
    }
    
    @Override
    public boolean isAuthorizationReady()
    {
        return isAuthenticationReady();
    }
   
    @Override
    public int authenticate(String userName, String password) throws AuthenticationErrorException
    {
        // System and master admin names get -2 before any database access.
        if (Users.isSystemOrMasterAdmin(userName))
            return -2;
        
        System.out.println("DB Auth Service user auth: " + userName);
        
        // Closes and replaces the transaction and repository on every call, so repeated calls
        // never reuse a previous transaction.
        ensureTransaction();
        if (userRepository == null)
            return -4;

        if (!hasActiveUsers())
        {
            // No active users in the database
            return -5;
        }

        // Null or empty names give no match here and fall through to the empty-code lookup.
        User user = findUserByCode(userName);

        // Second try: userName was not found.
        // Try to find a user with an empty code.
        if (user == null)
        {
            // Second lookup, for users stored with an empty code, keyed by the given name.
            user = userRepository.findReadOnlyActiveUserWithEmptyCode(userName);
            
            // Still no user found: userName doesn't exist in the database at all.
            if (user == null)
                return -2;
        }
        

        // Done. User was retrieved either by code or user name.
        ///////////////////////////////////////////////////////////////////////////////////////

        // For external authenticated users user object is used 
        // just to extract privileges data.
        if (user.isExternalAuthenticated())
        {
            // External users get the same -2 as unknown users, so they never reach the password
            // comparison.
            return -2;
        }

        String storedHash = user.getPasswordHash();

        //! @TODO Is it really necessary to check for NULL for all these password checks?

        storedHash = storedHash != null ? storedHash : "";
        // Null is compared as an empty byte array. A null or empty stored hash matches no
        // password.
        password = password != null ? password : "";
        
        // getPasswordFormat reports HASH, so the caller passes a hash, not plain text.
        // MessageDigest.isEqual takes the same time wherever the first differing byte is.
        if (!storedHash.isEmpty() && MessageDigest.isEqual(storedHash.getBytes(StandardCharsets.UTF_8),
                                  password.getBytes(StandardCharsets.UTF_8)))
            return 0;
        
        return -1;
    }
    
    @Override
    public Map<String, Boolean> getAllFlags(String userName)
    {
        User user = findUserByCode(userName);
    
        // An unknown user gets an empty map, not an isSuperAdmin entry set to false.
        Map<String, Boolean> flags = new HashMap<String, Boolean>();
        
        if (user != null)
        {
            flags.put("isSuperAdmin", user.isSuperAdmin());
        }
        
        return flags;
    }
    
    /**
     * Both sets grow across groups, so a later group sees what earlier groups granted and denied.
     * An id that is active in one group and inactive in another ends up in both sets and stays
     * granted.
     */
    public Set<String> getAllPrivileges(User user)
    {
        Set<String> deniedPrivileges = new HashSet<String>(allRights.size());
        Set<String> result = new HashSet<String>(allRights.size());

        if (user != null)
        {
            // Returns the shared static set itself, not a copy.
            if (user.isActive() && user.isSuperAdmin())
                return allRights;

            List<Group> groups = user.getGroups();
            for (Group group : groups)
            {
                if (group.isActive())
                {
                    Set<Privilege> privileges = group.getPrivileges();
                    for (Privilege privilege : privileges)
                    {
                        if (privilege.isActive())
                            result.add(privilege.getId());
                        else
                            deniedPrivileges.add(privilege.getId());
                    }

                    
                    //*****************************************************************************

                    //! @TODO Refactor for increased performance!

                    PrivilegeDescriptorList privilegeDescriptorList = AuthCorePlugin.getAllPrivilegeDescriptors();
                    // This pass runs once per active group, after that group's own privileges are
                    // added. Each check only sees what has been granted so far.
                    for (PrivilegeDescriptor privilegeDescriptor : privilegeDescriptorList)
                    {
                        boolean isRootPrivilegeImminentlyAllowed = getIsRootPrivilegeImminentlyAllowed(privilegeDescriptor, deniedPrivileges, result);

                        if (isRootPrivilegeImminentlyAllowed)
                        {
                            result.add(privilegeDescriptor.getId());
                            // The root supervisor is non-null here, because the check above
                            // returns true only when one exists.
                            result.add(privilegeDescriptor.getRootPrivilegeSupervisor().getId());
                        }

                        // A tenant-specific id is granted when the all-tenants privilege is
                        // already held and the id is not denied.
                        if (privilegeDescriptor.getId().contains(PRIVILEGE_TENANT_PREFIX))
                        {
                            //! @TODO Replace with reference to corresponding properties!

                            final String privilegeAllTenants = "com.cylavel.optitax.auth.core.privilege.allTenants";

                            if (     !deniedPrivileges.contains(privilegeDescriptor.getId())
                                  && result.contains(privilegeAllTenants))
                            {
                                 result.add(privilegeDescriptor.getId());
                            }
                        }

                        // Now, get all hierarchically subordinated privileges which can be imminently allowed.
                        // "Imminently" implies that the privilegeDescriptor itself is allowed iether by means of,
                        // it has no supervising privilege or the present supervising privileges are allowed themselves.

                        // There is no need to check those privileges which are not allowed in any case, including
                        // explicit denial.

                        if (result.contains(privilegeDescriptor.getId()))
                        {
                            // Only descriptors already granted expand their subtrees.
                            result.addAll(getImminentlyAllowedSubPrivileges
                                (privilegeDescriptor, deniedPrivileges, result));
                        }
                    }
                    //*****************************************************************************
                }
            }
        }
        
        return result;
    }

    public Set<String> getAllPrivileges(String userName)
    {
        User user = findUserByCode(userName);

        return getAllPrivileges(user);
    }

    /**
     * True only if the descriptor has a root supervisor, that supervisor is already granted, and
     * the descriptor itself is not denied.
     */
    private boolean getIsRootPrivilegeImminentlyAllowed
        (PrivilegeDescriptor givenPrivilegeDescriptor, Set<String> explicitlyDeniedPrivileges,
         Set<String> alreadyGivenPrivileges)
    {
        // This function determines whether some non-supervising privilege is allowed
        // quasi "already beforehand". That might be the case if a supervising privilege was already
        // given but no had not been skimmed through yet.


        //Does it have a root privilege supervisor?

        if (!givenPrivilegeDescriptor.hasRootPrivilegeSupervisor())
            return false;


        //*****************************************************************************

        // Now, the actual calculation.

        if (givenPrivilegeDescriptor.hasRootPrivilegeSupervisor())
        {
            String rootSupervisingPrivilege =
                    givenPrivilegeDescriptor.getRootPrivilegeSupervisor().getId();

            if (alreadyGivenPrivileges.contains(rootSupervisingPrivilege))
            {
                if (!explicitlyDeniedPrivileges.contains(givenPrivilegeDescriptor.getId()))
                    return true;
                
                else return false;
            }

            else return false;
        }

        else return false;
    }

    /**
     * Walks sub-descriptors depth first. A denied sub-descriptor cuts off its entire subtree.
     * Grants are collected in a new set and never added to alreadyGivenPrivileges during the walk.
     */
    private Set<String> getImminentlyAllowedSubPrivileges(
            PrivilegeDescriptor givenPrivilegeDescriptor, Set<String> explicitlyDeniedPrivileges,
            Set<String> alreadyGivenPrivileges)
    {
        //Might be we don't have sub-privileges.

        if (!givenPrivilegeDescriptor.hasSubPrivilegeDescriptors())
        {
            return Collections.emptySet();
        }

        //Otherwise, does it have a supervising privilege as well?

        if (givenPrivilegeDescriptor.hasSupervisingPrivilegeDescriptor())
        {
            // The current privilege descriptor has a supervisor.
            // If the supervisor privilege is already "given", the current privilege can easily be derived.

            final PrivilegeDescriptor superPrivDesc =
                    givenPrivilegeDescriptor.getSupervisingPrivilegeDescriptor();

            final String supervisingPrivilege = superPrivDesc.getId();

            // Allowed only if the supervisor is granted or, through isAllowed, some granted
            // ancestor is reachable.
            if (!alreadyGivenPrivileges.contains(supervisingPrivilege))
            {
                if (!isAllowed(superPrivDesc, explicitlyDeniedPrivileges, alreadyGivenPrivileges))
                {
                    return Collections.emptySet();
                }
            }
        }


        //*****************************************************************************

        // Now, the actual calculation.

        Set<String> result = new HashSet<String>();

        for (PrivilegeDescriptor subPrivilegeDescriptor :
                givenPrivilegeDescriptor.getSubPrivilegeDescriptors() )
        {
            if (!explicitlyDeniedPrivileges.contains(subPrivilegeDescriptor.getId()))
            {
                result.add(subPrivilegeDescriptor.getId());

                if (subPrivilegeDescriptor.hasSubPrivilegeDescriptors())
                {
                    result.addAll(getImminentlyAllowedSubPrivileges(
                            subPrivilegeDescriptor, explicitlyDeniedPrivileges, alreadyGivenPrivileges));
                }
            }
        }

        return result;
    }

    private boolean isAllowed(PrivilegeDescriptor privilegeDescriptor, Set<String> explicitlyDeniedPrivileges,
            Set<String> alreadyGivenPrivileges)
    {
        // Return true, if the associated privilege is contained in the alreadyGivenPrivileges collection.
        // Otherwise, check whether this is the case on recursive calculation. Return false if not.

        if (alreadyGivenPrivileges.contains(privilegeDescriptor.getId()))
            return true;

        // Climbs the supervisor chain until it reaches an id that is already granted. It stops
        // with false at any id that is denied or has no supervisor.
        if (     privilegeDescriptor.hasSupervisingPrivilegeDescriptor()
              && !explicitlyDeniedPrivileges.contains(privilegeDescriptor.getId()) )
        {
            if (privilegeDescriptor.hasSupervisingPrivilegeDescriptor())
            {
                return isAllowed(
                        privilegeDescriptor.getSupervisingPrivilegeDescriptor(),
                        explicitlyDeniedPrivileges, alreadyGivenPrivileges);
            }

            else return true;
        }

        else return false;
    }
 
    @Override
    public boolean userHasPrivilege(String userName, String right)
    {
        Set<String> rights = new HashSet<String>();
        User user = findUserByCode(userName);
        
        // Inactive or unknown users get an empty set, so the result is false.
        if (user != null && user.isActive())
        {
            // An active superadmin passes every check without computing privileges.
            if (user.isSuperAdmin())
                return true;
            
            rights = getAllPrivileges(user);
        }
        
        return rights.contains(right);
    }
    
    private void ensureTransaction()
    {
        if (transaction != null)
            transaction.close();
        
        transaction = TransactionFactoryProvider.getTransactionFactory().createTransaction();
        
        IRepositoryFactory repoFactory = (IRepositoryFactory)transaction.unwrap(IRepositoryFactory.class);
        
        userRepository = (UserRepository)repoFactory.getRepository(UserRepository.class);
    }
    
    @Override
    public IAuthenticationService.PasswordFormat getPasswordFormat()
    {
        return IAuthenticationService.PasswordFormat.HASH;
    }
    
    @Override
    public boolean hasAuthorizationInformation()
    {
        ensureTransaction();
        if (userRepository == null)
            return false;
        
        // True only when a repository is available and at least one active superadmin exists.
        return userRepository.hasActiveSuperadmin();
    }
}
