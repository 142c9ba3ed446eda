package de.braretix.permission.client.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Streams;

import de.braretix.permission.client.model.AuthorizationResult;
import de.braretix.permission.client.model.Role;

import java.util.function.Function;

/**
 * This interface can be leveraged for testing. Methods in this interface can be
 * stubbed. For convenience, default implementations using the state given by the
 * abstract {@link #state()} method are given for all required interface
 * methods.
 *
 * Configuration is done on the state object, e.g. via
 * {@link TestPermissionRequestConnectorState#reset()} and
 * {@link TestPermissionRequestConnectorState#addReplacement(Role, Role)}.
 *
 * @see #create()
 * @see #withThreadLocalState()
 */
@FunctionalInterface
public interface TestPermissionRequestConnector
        extends PermissionRequestConnector
{
    /**
     * Called on every use, so a thread-local supplier yields per-thread state.
     */
    TestPermissionRequestConnectorState state();

    @Override
    default ImmutableMap<Role, AuthorizationResult> hasRoles(
            final Iterable<Role> apiRoles,
            final Iterable<Role> userRoles)
    {
        // Unlike the REST connector, duplicate roles make toImmutableMap throw, and results are
        // only OK or NOT_ALLOWED.
        return Streams.stream(apiRoles).collect(ImmutableMap.toImmutableMap(Function.identity(),
                role -> state().hasRole(role, userRoles) ? AuthorizationResult.OK
                        : AuthorizationResult.NOT_ALLOWED));
    }

    @Override
    default ImmutableSetMultimap<Role, Role> searchRoles(final Iterable<Role> roles)
    {
        // Duplicates are not removed here; the set multimap merges their values.
        return Streams.stream(roles).collect(ImmutableSetMultimap
                .flatteningToImmutableSetMultimap(Function.identity(), state()::searchRoles));
    }

    @Override
    default ImmutableSet<Role> searchRoles(final Role role)
    {
        return state().searchRoles(role).collect(ImmutableSet.toImmutableSet());
    }

    @Override
    default ImmutableSetMultimap<String, Role> visibility(final Iterable<String> itemIds)
    {
        return Streams.stream(itemIds).distinct()
                .collect(ImmutableSetMultimap.flatteningToImmutableSetMultimap(Function.identity(),
                        state()::visibility));
    }

    @Override
    default ImmutableSet<Role> visibility(final String itemId)
    {
        return state().visibility(itemId).collect(ImmutableSet.toImmutableSet());
    }

    @Override
    default boolean heartbeat()
    {
        // The test connector always reports healthy.
        return true;
    }

    /**
     * This is a factory method for creating a simple stateful
     * {@link TestPermissionRequestConnector}. The connector has its own state
     * and is not stubbed.
     *
     * @return a new connector
     */
    static TestPermissionRequestConnector create()
    {
        final TestPermissionRequestConnectorState state= new TestPermissionRequestConnectorState();
        // Every call on this connector shares the single state created here.
        return () -> state;
    }

    /**
     * This is a factory method for creating a simple stateful
     * {@link TestPermissionRequestConnector}. The connector accesses thread-local state
     * and is not stubbed.
     *
     * @return a new connector
     */
    static TestPermissionRequestConnector withThreadLocalState()
    {
        final ThreadLocal<TestPermissionRequestConnectorState> stateHolder=
                ThreadLocal.withInitial(TestPermissionRequestConnectorState::new);
        // Each thread gets its own state, created lazily on first access.
        return stateHolder::get;
    }
}
