package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.Set;

/**
 * Remote permission queries; default methods are built on hasRoles, searchRoles and visibility.
 */
public interface PermissionRequestConnector
{
    /**
     * Filters roles by authorization
     *
     * @param apiRoles
     *            The roles to filter
     * @param userRoles
     *            The user roles to check for the APIs
     * @return the API Roles that passed corresponding to the user roles
     */
    default ImmutableSet<Role> filterRoles(final Iterable<Role> apiRoles,
            final Iterable<Role> userRoles)
    {
        // Only OK results pass; NOT_FOUND and NOT_ALLOWED are dropped, as are all roles when
        // hasRoles returns an empty map.
        return ImmutableSet.copyOf(Maps.filterValues(hasRoles(apiRoles, userRoles),
                AuthorizationResult.OK::equals).keySet());
    }

    /**
     * Filters roles of a set by authorization.
     *
     * @param apiRolesPerPerson
     *            Map of required roles per person.
     * @return Map of all API roles per person allowed
     */
    default ImmutableSetMultimap<Role, Role> filterRoles(
            final SetMultimap<Role, Role> apiRolesPerPerson)
    {
        final ImmutableSetMultimap.Builder<Role, Role> results=
                ImmutableSetMultimap.<Role, Role> builder();
        // Each person is checked with only itself as user role, costing one hasRoles call per
        // person.
        apiRolesPerPerson.asMap()
                .forEach((person, actions) -> results.putAll(person,
                        filterRoles(actions, ImmutableSet.of(person))));
        return results.build();
    }

    /**
     * Checks whether all user roles have a specific role.
     *
     * <code>true</code> is returned if no user roles are given.
     *
     * @param permissionRole
     *            The API role to test
     * @param userRoles
     *            The user roles to check for the APIs
     * @return Whether all the given user roles have the API role
     */
    default boolean allHaveRole(final Role permissionRole, final Set<Role> userRoles)
    {
        // One call per user role; an empty set gives true.
        for (final Role userRole : userRoles)
        {
            final AuthorizationResult result=
                    hasRoles(ImmutableSet.of(permissionRole), ImmutableSet.of(userRole))
                            .get(permissionRole);
            // A missing entry gives null, which is not OK, so absent roles fail the check.
            if (result != AuthorizationResult.OK)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the permission of a list of roles
     *
     * @param rolesToResolve
     *            The roles to filter
     * @param userRoles
     *            The user roles to check for the APIs
     *
     * @return Map of each API role with the result of the authentication
     */
    ImmutableMap<Role, AuthorizationResult> hasRoles(Iterable<Role> rolesToResolve,
            Iterable<Role> userRoles);

    /**
     * Find all roles which can be used in search grants.
     *
     * @param role the role to search for search roles.
     * @return the search roles found for {@code role}
     */
    default ImmutableSet<Role> searchRoles(final Role role)
    {
        // An unknown role yields an empty set, never null.
        return searchRoles(ImmutableSet.of(role)).get(role);
    }

    /**
     * Find all roles which can be used in search grants for a list of roles.
     *
     * @param roles
     *            The roles to search for
     * @return Multimap with the given roles as keys and the associated search roles as values
     */
    ImmutableSetMultimap<Role, Role> searchRoles(Iterable<Role> roles);

    /**
     * Find the roles that can see the given items.
     *
     * @param itemIds
     *            The ids to find
     * @return the map of itemIds mapping to all their roles
     */
    ImmutableSetMultimap<String, Role> visibility(Iterable<String> itemIds);

    /**
     * Single-item convenience; an item with no visible roles gives an empty set.
     */
    default ImmutableSet<Role> visibility(final String itemId)
    {
        return visibility(ImmutableSet.of(itemId)).get(itemId);
    }

    boolean heartbeat();
}
