/*
 * Talks to a permission REST service over HTTP. Each operation posts a body to a path under the
 * configured base URL and maps the JSON reply back onto the requested roles or item ids. Role
 * checks, search-role lookups and the heartbeat turn any runtime failure into an empty or false
 * result, and the role lookups also log it. Visibility lookups rethrow failures wrapped in
 * PermissionRequestFailedExeception. Offset waiting sends whatever time the given deadline has
 * left, measured against the injected clock, as the server-side timeout.
 */
package de.braretix.permission.client.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import de.braretix.permission.client.PermissionOffsetChecker;
import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

public class JustPermissionRequestConnector
        implements PermissionRequestConnector, PermissionOffsetChecker
{
    /**
     * The logger is keyed to the PermissionRequestConnector interface, so logging configured for
     * that name covers this class.
     */
    private static final Logger LOG=
            LoggerFactory.getLogger(PermissionRequestConnector.class);
    /**
     * Base URL to which each request appends its own path, such as "/has" or "/heartbeat".
     */
    private final String _permissionApiUrl;
    private final RestOperations _restTemplate;
    /**
     * Only used to work out how much of a deadline is left in waitForOffsets.
     */
    private final Clock _clock;

    public JustPermissionRequestConnector(final String permissionApiUrl,
            final RestTemplate restTemplate)
    {
        // The public constructor uses the system clock; the package-private one lets tests supply
        // any RestOperations and a fixed clock.
        this(permissionApiUrl, restTemplate, Clock.systemDefaultZone());
    }

    @VisibleForTesting
    JustPermissionRequestConnector(final String permissionApiUrl,
            final RestOperations restTemplate,
            final Clock clock)
    {
        _permissionApiUrl= permissionApiUrl;
        _restTemplate= restTemplate;
        _clock= clock;
    }

    @Override
    public ImmutableMap<Role, AuthorizationResult> hasRoles(
            final Iterable<Role> rolesToResolve,
            final Iterable<Role> userRoles)
    {
        // An empty request skips the HTTP call entirely.
        if (Iterables.isEmpty(rolesToResolve))
        {
            return ImmutableMap.of();
        }
        try
        {
            // Both role lists are sent as sets of their string forms, so duplicates are dropped
            // before sending.
            final ImmutableMap<String, ?> requestBody=
                    ImmutableMap.<String, Object> of(//
                            "rolesToResolve",
                            Streams.stream(rolesToResolve)//
                                    .map(Role::asString)//
                                    .collect(ImmutableSet.toImmutableSet()),
                            "userRoles",
                            Streams.stream(userRoles)//
                                    .map(Role::asString)//
                                    .collect(ImmutableSet.toImmutableSet()));

            final JsonNode body=
                    _restTemplate.postForObject(_permissionApiUrl + "/has",
                            requestBody, JsonNode.class);
            // A null body is thrown so the catch below reports it like any other failure.
            if (body == null)
            {
                throw new IllegalArgumentException("body can't be null");
            }
            // The reply is read as an object keyed by role string. Each distinct requested role
            // maps to its entry's parsed text, or to NOT_FOUND if the key is absent. For example,
            // roles [a, a, b] with a reply holding only key "a" give two entries, with b
            // NOT_FOUND. distinct() is needed because toImmutableMap rejects duplicate keys.
            return Streams.stream(rolesToResolve).distinct()
                    .collect(ImmutableMap.toImmutableMap(Function.identity(),
                            role -> Optional.ofNullable(body.get(role.asString()))//
                                    .map(JsonNode::asText)//
                                    .map(AuthorizationResult::parse)//
                                    .orElse(AuthorizationResult.NOT_FOUND)));
        }
        catch (final RuntimeException e)
        {
            // The empty map means callers such as filterRoles see no role as granted, and
            // allHaveRole returns false.
            LOG.error("Just-Permission REST request filterRoles could not be executed", e);
            return ImmutableMap.of();
        }
    }

    @Override
    public ImmutableSetMultimap<Role, Role> searchRoles(final Iterable<Role> roles)
    {
        if (Iterables.isEmpty(roles))
        {
            return ImmutableSetMultimap.of();
        }
        try
        {
            // The request body is a plain JSON array of distinct role strings.
            final String[] requestBody=
                    Streams.stream(roles).distinct().map(Role::asString).toArray(String[]::new);

            final JsonNode body=
                    _restTemplate.postForObject(_permissionApiUrl + "/searchRoles",
                            requestBody, JsonNode.class);
            // A missing or non-object reply means no search roles for any requested role.
            if ((body == null) || !body.isObject())
            {
                return ImmutableSetMultimap.of();
            }
            // Each distinct role collects the values under its key, whether a single value or an
            // array, as roles. A key that is absent or JSON null contributes nothing, so that role
            // has no entry in the multimap.
            return Streams.stream(roles).distinct()
                    .collect(ImmutableSetMultimap.flatteningToImmutableSetMultimap(Function.identity(),
                            r -> JsonUtil.stringArrayLikeAsStream(body.get(r.asString()))
                                    .map(Role::create)));
        }
        catch (final RuntimeException e)
        {
            LOG.error("Just-Permission REST request searchRoles could not be executed", e);
            return ImmutableSetMultimap.of();
        }
    }

    @Override
    public ImmutableSetMultimap<String, Role> visibility(final Iterable<String> itemIds)
            throws PermissionRequestFailedExeception
    {
        if (Iterables.isEmpty(itemIds))
        {
            return ImmutableSetMultimap.of();
        }
        try
        {
            // The distinct ids are kept in an array because they serve both as the request body
            // and as the keys for reading the reply.
            final String[] distinctItemIds=
                    Streams.stream(itemIds).distinct().toArray(String[]::new);
            final JsonNode body=
                    _restTemplate.postForObject(_permissionApiUrl + "/visibility",
                            distinctItemIds, JsonNode.class);
            if ((body == null) || !body.isObject())
            {
                return ImmutableSetMultimap.of();
            }
            // Same mapping as in searchRoles, keyed by item id; ids with no entry in the reply are
            // left out.
            return Stream.of(distinctItemIds).collect(
                    ImmutableSetMultimap.flatteningToImmutableSetMultimap(Function.identity(),
                            itemId -> JsonUtil.stringArrayLikeAsStream(body.get(itemId))
                                    .map(Role::create)));
        }
        catch (final RuntimeException e)
        {
            // Failures propagate here, so an error is not mistaken for an empty result meaning
            // that no role can see the items.
            throw new PermissionRequestFailedExeception(//
                    "Just-Permission REST request visibility could not be executed", e);
        }
    }

    @Override
    public boolean heartbeat()
    {
        try
        {
            // Only status 200 counts as alive; errors that surface as exceptions also give false.
            return HttpStatus.OK.equals(
                    _restTemplate.getForEntity(_permissionApiUrl + "/heartbeat", JsonNode.class)
                            .getStatusCode());
        }
        catch (final RuntimeException e)
        {
            return false;
        }
    }

    public boolean waitForOffsets(final Map<String, Long> offsets, final Deadline deadline)
    {
        // With no offsets there is nothing to wait for, so no request is sent.
        if (offsets.isEmpty())
        {
            return true;
        }
        try
        {
            // withTimeLeft gets the remaining milliseconds from the clock and hands them to the
            // request as the timeout, sent alongside the offsets map.
            final Optional<Boolean> successful =
                    deadline.withTimeLeft(//
                            _clock,
                            remainingMillis -> _restTemplate.postForObject(//
                                    _permissionApiUrl + "/consumerOffsets/waitFor",
                                    ImmutableMap.of(//
                                            "offsets", offsets, //
                                            "timeout", remainingMillis),
                                    Boolean.class));
            // Only an Optional holding TRUE counts as success; an empty Optional or FALSE gives
            // false.
            return Optional.of(Boolean.TRUE).equals(successful);
        }
        catch (final RuntimeException e)
        {
            // treat error as not done
            return false;
        }
    }
}
