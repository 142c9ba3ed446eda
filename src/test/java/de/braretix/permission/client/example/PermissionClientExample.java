/*
 * Builds a connector for the base URL in args[0], makes four roles from fixed texts and prints the
 * connector's answer to each of its calls in turn: heartbeat, two role checks, a check that every
 * user role holds a role, search roles, the visibility of two items and a wait for one consumer
 * offset.
 */
package de.braretix.permission.client.example;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.JustPermissionRequestConnector;
import de.braretix.permission.client.util.Deadline;

import java.time.Instant;

import org.springframework.web.client.RestTemplate;

/**
 * Example of the library's use: asks the permission service at the base URL given as the argument about
 * the roles and items of stubs/permission-service.json, and prints each answer.
 */
public final class PermissionClientExample
{
    private PermissionClientExample()
    {
    }

    /**
     * Runs the example.
     *
     * @param args
     *            the permission service's base URL
     */
    public static void main(final String[] args)
    {
        // args[0] must be present; with no argument the array access throws before any request is
        // sent.
        final JustPermissionRequestConnector connector=
                new JustPermissionRequestConnector(args[0], new RestTemplate());
        final Role admin= Role.create("admin");
        final Role editor= Role.create("editor");
        final Role edit= Role.create("edit");
        final Role view= Role.create("view");

        System.out.println("heartbeat: " + connector.heartbeat());
        System.out.println("hasRoles(edit, view; editor): "
                + connector.hasRoles(ImmutableSet.of(edit, view), ImmutableSet.of(editor)));
        System.out.println("filterRoles(edit, view; admin): "
                + connector.filterRoles(ImmutableSet.of(edit, view), ImmutableSet.of(admin)));
        System.out.println("allHaveRole(edit; admin, editor): "
                + connector.allHaveRole(edit, ImmutableSet.of(admin, editor)));
        System.out.println("searchRoles(view): " + connector.searchRoles(view));
        System.out.println("visibility(doc-1, doc-2): "
                + connector.visibility(ImmutableSet.of("doc-1", "doc-2")));
        // The deadline lies five seconds after now, and the connector is given that point in time
        // rather than a duration.
        System.out.println("waitForOffsets(permission-events 42): " + connector.waitForOffsets(
                ImmutableMap.of("permission-events", 42L), Deadline.at(Instant.now().plusSeconds(5))));
    }
}
