/*
 * Checks the connector that answers from its own state of role replacements, one role granting
 * another, instead of a server: role checks, search roles and visibility after replacements are
 * added, the empty answer after reset, and per-thread state.
 */
package de.braretix.permission.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TestPermissionRequestConnectorTest
{
    private static final Role ADMIN= Role.create("admin");
    private static final Role EDIT= Role.create("edit");
    private static final Role VIEW= Role.create("view");
    private static final Role READ_ITEM= Role.itemRole("READ", "item1");

    @Test
    void createAnswersFromItsState()
    {
        final TestPermissionRequestConnector connector= TestPermissionRequestConnector.create();
        // ADMIN grants EDIT, and VIEW grants the item role READ on item1.
        connector.state().addReplacement(ADMIN, EDIT).addReplacement(VIEW, READ_ITEM);

        // For user role ADMIN, EDIT is OK through the replacement, ADMIN by being held, ALL and
        // LOGGED_IN are OK too, and VIEW is NOT_ALLOWED.
        assertEquals(ImmutableMap.of(EDIT, AuthorizationResult.OK, ADMIN, AuthorizationResult.OK,
                VIEW, AuthorizationResult.NOT_ALLOWED, Role.ALL, AuthorizationResult.OK,
                Role.LOGGED_IN, AuthorizationResult.OK),
                connector.hasRoles(ImmutableSet.of(EDIT, ADMIN, VIEW, Role.ALL, Role.LOGGED_IN),
                        ImmutableSet.of(ADMIN)));
        // A user holding only ALL is not logged in.
        assertEquals(ImmutableMap.of(Role.LOGGED_IN, AuthorizationResult.NOT_ALLOWED),
                connector.hasRoles(ImmutableSet.of(Role.LOGGED_IN), ImmutableSet.of(Role.ALL)));
        // The search roles for EDIT are the role that grants it, ADMIN, plus ALL, LOGGED_IN and
        // EDIT itself.
        assertEquals(ImmutableSet.of(ADMIN, Role.ALL, Role.LOGGED_IN, EDIT), connector.searchRoles(EDIT));
        // For the item role the expected set holds VIEW, ALL and LOGGED_IN, but not READ_ITEM
        // itself, unlike EDIT above.
        assertEquals(ImmutableSet.of(VIEW, Role.ALL, Role.LOGGED_IN), connector.searchRoles(ImmutableSet.of(READ_ITEM))
                .get(READ_ITEM));
        // Visibility of item1 gives only VIEW, the role granting READ on it.
        assertEquals(ImmutableSet.of(VIEW), connector.visibility("item1"));

        // After reset the replacement is gone, and item1 maps to an empty set.
        connector.state().reset();
        assertEquals(ImmutableSet.of(), connector.visibility(ImmutableSet.of("item1")).get("item1"));
    }

    @Test
    void withThreadLocalStateKeepsEachThreadApart()
            throws Exception
    {
        final TestPermissionRequestConnector connector= TestPermissionRequestConnector.withThreadLocalState();
        connector.state().addReplacement(VIEW, READ_ITEM);
        assertEquals(ImmutableSet.of(VIEW), connector.visibility("item1"));
        // The lambda runs on another thread, which sees its own empty state, not the replacement
        // added on this one.
        assertEquals(ImmutableSet.of(), CompletableFuture.supplyAsync(() -> connector.visibility("item1")).get());
    }
}
