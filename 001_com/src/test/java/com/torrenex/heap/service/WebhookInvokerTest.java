package com.torrenex.heap.service;

import com.sun.net.httpserver.HttpServer;
import com.torrenex.data.config.triggers.actions.BodyContentType;
import com.torrenex.data.config.triggers.actions.HttpRequestMethod;
import com.torrenex.data.config.triggers.actions.WebhookAction;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WebhookInvokerTest {

    @Test
    void sendsTriggerMessageInHeadersBodyAndForm() throws Exception {
        List<String> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hook", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Alert") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            WebhookAction action = new WebhookAction();
            action.setUrl("http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/hook");
            action.setHeaders("X-Alert = @TRIGGER@");
            action.setHttpRequestMethod(HttpRequestMethod.POST);
            action.setBodyContentType(BodyContentType.JSON);
            action.setJson("{\"text\":\"@TRIGGER@\"}");
            action.setTimeout(5);
            WebhookInvoker.createTask(action, "cpu high").run();

            action.setHttpRequestMethod(HttpRequestMethod.GET);
            action.setFormData("msg=@TRIGGER@");
            WebhookInvoker.createTask(action, "heap").run();
        } finally {
            server.stop(0);
        }
        assertEquals(List.of("POST null cpu high {\"text\":\"cpu high\"}", "GET msg=heap heap "), received);
    }
}
