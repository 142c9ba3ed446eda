/*
 * Each test queues the HTTP exchanges it expects on a MockRestServiceServer bound to the
 * RestTemplate the connector uses, then calls the connector and checks its answers. The mock
 * matches path, method and exact body in queue order and answers with the queued reply, so the
 * tests pin both what the connector sends and how it reads the reply. The connector gets a clock
 * fixed at NOW, so a deadline turns into an exact timeout.
 */
package de.braretix.permission.client.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.content;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withServerError;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.util.Deadline;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

class JustPermissionRequestConnectorTest
{
    private static final String URL= "http://permission.test/api";
    private static final Instant NOW= Instant.parse("2026-01-01T00:00:00Z");
    private static final Role ADMIN= Role.create("admin");
    private static final Role EDIT= Role.create("edit");
    private static final Role VIEW= Role.create("view");

    private final RestTemplate _restTemplate= new RestTemplate();
    private final MockRestServiceServer _server= MockRestServiceServer.bindTo(_restTemplate).build();
    /**
     * The fixed clock makes the time left before a deadline exact, so the timeout in the request
     * body can be matched to the millisecond.
     */
    private final JustPermissionRequestConnector _connector=
            new JustPermissionRequestConnector(URL, _restTemplate, Clock.fixed(NOW, ZoneOffset.UTC));

    /**
     * Runs after every test and fails it if a queued request was never made, so a call that
     * skipped the server shows up here.
     */
    @AfterEach
    void verify()
    {
        _server.verify();
    }

    /**
     * The body must equal requestBody as text, so field order and spacing of the connector's JSON
     * are part of the expectation.
     */
    private void expectPost(final String path, final String requestBody, final String reply)
    {
        _server.expect(requestTo(URL + path))
                .andExpect(method(HttpMethod.POST))
                .andExpect(content().string(requestBody))
                .andRespond(withSuccess(reply, MediaType.APPLICATION_JSON));
    }

    @Test
    void hasRolesReadsEachRoleAndGivesNotFoundForMissingOnes()
    {
        // The reply names only edit; view was asked for but is absent, so it comes back as
        // NOT_FOUND.
        expectPost("/has", "{\"rolesToResolve\":[\"edit\",\"view\"],\"userRoles\":[\"admin\"]}",
                "{\"edit\":\"OK\"}");
        assertEquals(ImmutableMap.of(EDIT, AuthorizationResult.OK, VIEW, AuthorizationResult.NOT_FOUND),
                _connector.hasRoles(ImmutableSet.of(EDIT, VIEW), ImmutableSet.of(ADMIN)));
    }

    @Test
    void hasRolesGivesEmptyMapOnServerErrorAndAsksNothingForNoRoles()
    {
        // Only one request is queued: the server error must give an empty map instead of throwing,
        // and the call with no roles to resolve must send nothing, since a second request would
        // find no expectation.
        _server.expect(requestTo(URL + "/has")).andRespond(withServerError());
        assertEquals(ImmutableMap.of(), _connector.hasRoles(ImmutableSet.of(EDIT), ImmutableSet.of(ADMIN)));
        assertEquals(ImmutableMap.of(), _connector.hasRoles(ImmutableSet.of(), ImmutableSet.of(ADMIN)));
    }

    @Test
    void filterRolesAndAllHaveRoleKeepOnlyOk()
    {
        // Four requests are queued in the order of the four calls below; the first keeps edit, the
        // only OK answer, and drops view's NOT_ALLOWED.
        expectPost("/has", "{\"rolesToResolve\":[\"edit\",\"view\"],\"userRoles\":[\"admin\"]}",
                "{\"edit\":\"OK\",\"view\":\"NOT_ALLOWED\"}");
        // The multimap call sends ADMIN's two roles in one request; only view comes back OK, so
        // only the pair ADMIN, VIEW remains.
        expectPost("/has", "{\"rolesToResolve\":[\"edit\",\"view\"],\"userRoles\":[\"admin\"]}",
                "{\"view\":\"OK\"}");
        expectPost("/has", "{\"rolesToResolve\":[\"edit\"],\"userRoles\":[\"admin\"]}", "{\"edit\":\"OK\"}");
        // allHaveRole asks once per user role: admin gets edit OK, view gets an empty reply, so
        // not every user has it.
        expectPost("/has", "{\"rolesToResolve\":[\"edit\"],\"userRoles\":[\"view\"]}", "{}");

        assertEquals(ImmutableSet.of(EDIT),
                _connector.filterRoles(ImmutableSet.of(EDIT, VIEW), ImmutableSet.of(ADMIN)));
        assertEquals(ImmutableSetMultimap.of(ADMIN, VIEW),
                _connector.filterRoles(ImmutableSetMultimap.of(ADMIN, EDIT, ADMIN, VIEW)));
        assertFalse(_connector.allHaveRole(EDIT, ImmutableSet.of(ADMIN, VIEW)));
        // With no user roles no request is made and the answer is true.
        assertTrue(_connector.allHaveRole(EDIT, ImmutableSet.of()));
    }

    @Test
    void searchRolesMapsEachRoleAndSkipsMissingOnes()
    {
        // ImmutableSet.of drops the repeated ADMIN, so admin and view are each sent once; view is
        // missing from the reply and gets no entry.
        expectPost("/searchRoles", "[\"admin\",\"view\"]", "{\"admin\":[\"edit\",\"view\"]}");
        // The single-role call sends a one-element array; a reply that is an array instead of an
        // object gives an empty set.
        expectPost("/searchRoles", "[\"admin\"]", "[\"edit\"]");

        assertEquals(ImmutableSetMultimap.of(ADMIN, EDIT, ADMIN, VIEW),
                _connector.searchRoles(ImmutableSet.of(ADMIN, VIEW, ADMIN)));
        assertEquals(ImmutableSet.of(), _connector.searchRoles(ADMIN));
    }

    @Test
    void visibilityMapsItemsAndThrowsOnFailure()
    {
        // item2 is missing from the reply and gets no entry in the multimap.
        expectPost("/visibility", "[\"item1\",\"item2\"]", "{\"item1\":[\"view\",\"edit\"]}");
        // A single text in place of an array is read as a one-element list, giving the set of
        // VIEW.
        expectPost("/visibility", "[\"item1\"]", "{\"item1\":\"view\"}");
        // Unlike hasRoles, visibility throws on a server error instead of giving an empty answer.
        _server.expect(requestTo(URL + "/visibility")).andRespond(withServerError());

        assertEquals(ImmutableSetMultimap.of("item1", VIEW, "item1", EDIT),
                _connector.visibility(ImmutableSet.of("item1", "item2")));
        assertEquals(ImmutableSet.of(VIEW), _connector.visibility("item1"));
        assertThrows(PermissionRequestFailedExeception.class, () -> _connector.visibility("item1"));
    }

    @Test
    void heartbeatIsTrueOnlyFor200()
    {
        // The first call expects a GET and a plain 200, giving true; the second gets a 500 and
        // gives false instead of throwing.
        _server.expect(requestTo(URL + "/heartbeat")).andExpect(method(HttpMethod.GET))
                .andRespond(withSuccess());
        _server.expect(requestTo(URL + "/heartbeat")).andRespond(withServerError());
        assertTrue(_connector.heartbeat());
        assertFalse(_connector.heartbeat());
    }

    @Test
    void waitForOffsetsSendsOffsetsAndTimeLeftAndCountsOnlyTrue()
    {
        // 5000 ms after the fixed NOW, so the timeout sent is exactly 5000.
        final Deadline deadline= Deadline.at(NOW.plusMillis(5000));
        // The reply body true or false becomes the result of the call.
        expectPost("/consumerOffsets/waitFor", "{\"offsets\":{\"roles\":7},\"timeout\":5000}", "true");
        expectPost("/consumerOffsets/waitFor", "{\"offsets\":{\"roles\":7},\"timeout\":5000}", "false");
        assertTrue(_connector.waitForOffsets(ImmutableMap.of("roles", 7L), deadline));
        assertFalse(_connector.waitForOffsets(ImmutableMap.of("roles", 7L), deadline));

        // Only two requests are queued: a deadline already reached sends nothing and gives false,
        // while an empty offset map gives true without a request even then.
        assertFalse(_connector.waitForOffsets(ImmutableMap.of("roles", 7L), Deadline.at(NOW)));
        assertTrue(_connector.waitForOffsets(ImmutableMap.of(), Deadline.at(NOW)));
    }
}
