/*
 * Holds the in-memory role mapping behind the test connector. Role expansion, search roles, role
 * checks and item visibility all read one mutable multimap, which reset clears and addReplacement
 * fills.
 */
package de.braretix.permission.client.rest;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Streams;

import de.braretix.permission.client.model.Role;

import java.util.stream.Stream;

public class TestPermissionRequestConnectorState
{
    private final LinkedHashMultimap<Role, Role> _mapping= LinkedHashMultimap.create();

    public TestPermissionRequestConnectorState reset()
    {
        _mapping.clear();
        return this;
    }

    public TestPermissionRequestConnectorState addReplacement(final Role role,
            final Role replacement)
    {
        // The pair is stored under replacement. After addReplacement(a, b), hasRole(b, [a]) is
        // true.
        _mapping.put(replacement, role);
        return this;
    }

    /**
     * @return stream of all roles, hierarchically expanded
     */
    Stream<Role> roles(final Role role)
    {
        if (role.isAll())
        {
            return Stream.of(Role.ALL);
        }
        else if (role.isLoggedIn())
        {
            return Stream.of(Role.ALL, Role.LOGGED_IN);
        }
        else
        {
            final Stream<Role> storedRoles= _mapping.get(role).stream();
            // Mapped roles come first, followed by ALL, LOGGED_IN and the role itself.
            return Streams.concat(storedRoles, Stream.of(Role.ALL, Role.LOGGED_IN, role));
        }
    }

    Stream<Role> searchRoles(final Role role)
    {
        return roles(role).filter(Role::isSearchRole);
    }

    boolean hasRole(final Role role, final Iterable<Role> userRoles)
    {
        if (role.isAll())
        {
            return true;
        }

        if (role.isLoggedIn())
        {
            // LOGGED_IN is granted when any user role other than ALL is present.
            return Streams.stream(userRoles).anyMatch(userRole -> !userRole.isAll());
        }

        if (Streams.stream(userRoles).anyMatch(role::equals))
        {
            return true;
        }

        return Streams.stream(userRoles).anyMatch(_mapping.get(role)::contains);
    }

    Stream<Role> visibility(final String itemId)
    {
        // Reads the roles stored under the item's READ role, so addReplacement(r, itemRole("READ",
        // id)) makes r visible for id.
        return _mapping.get(Role.itemRole("READ", itemId)).stream();
    }
}
