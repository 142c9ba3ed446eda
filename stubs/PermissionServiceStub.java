/*
 * Stand-in for the permission service, not the real service: it lets JustPermissionRequestConnector be run
 * here. It listens on 127.0.0.1 at the port given as the first argument and serves the calls that class
 * makes, answering the role calls from TestPermissionRequestConnector.create(), whose state it fills from
 * the data file (second argument, default stubs/permission-service.json), and the offset call from the
 * consumer offsets that file says it has reached.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Streams;
import com.sun.net.httpserver.HttpServer;

import de.braretix.permission.client.model.Role;
import de.braretix.permission.client.rest.JsonUtil;
import de.braretix.permission.client.rest.TestPermissionRequestConnector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.Function;

/**
 * Stand-in for the permission service.
 */
public final class PermissionServiceStub
{
    /**
     * Writes roles as their text, also as map keys.
     */
    private static final ObjectMapper MAPPER= new ObjectMapper()
            .registerModule(new SimpleModule().addSerializer(Role.class, ToStringSerializer.instance));

    private PermissionServiceStub()
    {
    }

    /**
     * Starts the stand-in.
     *
     * @param args
     *            the port, then optionally the data file
     * @throws IOException
     *             if the data file can't be read or the port can't be bound
     */
    public static void main(final String[] args)
            throws IOException
    {
        final JsonNode data=
                MAPPER.readTree(new File(args.length > 1 ? args[1] : "stubs/permission-service.json"));
        final TestPermissionRequestConnector connector= TestPermissionRequestConnector.create();
        // A user holding the role gets each role it grants, and each item it reads.
        data.get("grants").fields().forEachRemaining(grant -> roles(grant.getValue()).forEach(
                granted -> connector.state().addReplacement(Role.create(grant.getKey()), granted)));
        data.get("readers").fields().forEachRemaining(item -> roles(item.getValue()).forEach(
                reader -> connector.state().addReplacement(reader, Role.itemRole("READ", item.getKey()))));
        final JsonNode reachedOffsets= data.get("offsets");

        final HttpServer server= HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        serve(server, "/has", request -> connector.hasRoles(roles(request.get("rolesToResolve")),
                roles(request.get("userRoles"))));
        serve(server, "/searchRoles", request -> connector.searchRoles(roles(request)).asMap());
        serve(server, "/visibility", request -> connector.visibility(
                JsonUtil.stringArrayLikeAsStream(request).collect(ImmutableList.toImmutableList())).asMap());
        serve(server, "/heartbeat", request -> connector.heartbeat());
        // The reached offsets never move, so the answer is known at once and the timeout is not waited.
        serve(server, "/consumerOffsets/waitFor", request -> Streams.stream(request.get("offsets").fields())
                .allMatch(offset -> reachedOffsets.path(offset.getKey()).asLong(-1)
                        >= offset.getValue().asLong()));
        server.start();
        System.out.println("Permission service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static ImmutableList<Role> roles(final JsonNode texts)
    {
        return JsonUtil.stringArrayLikeAsStream(texts).map(Role::create)
                .collect(ImmutableList.toImmutableList());
    }

    private static void serve(final HttpServer server, final String path,
            final Function<JsonNode, Object> answer)
    {
        server.createContext(path, exchange ->
        {
            try (exchange)
            {
                final byte[] reply=
                        MAPPER.writeValueAsBytes(answer.apply(MAPPER.readTree(exchange.getRequestBody())));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream body= exchange.getResponseBody())
                {
                    body.write(reply);
                }
            }
        });
    }
}
