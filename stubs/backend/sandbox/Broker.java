// Stand-in for the push service's backend, used by the tests and the example: its MQTT broker (Moquette)
// over TLS, which routes app/{appId}/publish/{recipient}/{channel} to app/{appId}/user/{recipient}/{channel}
// and records what is published on the track and event topics.
package sandbox;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

final class Broker extends AbstractInterceptHandler {

    private final Server server = new Server();

    void start(String keyStore, String password) throws IOException {
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", "4443");
        props.setProperty("jks_path", keyStore);
        props.setProperty("key_store_type", "pkcs12");
        props.setProperty("key_store_password", password);
        props.setProperty("key_manager_password", password);
        props.setProperty("allow_anonymous", "true");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("data_path", "target/moquette");
        props.setProperty("telemetry_enabled", "false");
        server.startServer(new MemoryConfig(props), Collections.singletonList(this));
    }

    @Override
    public String getID() {
        return "backend";
    }

    @Override
    public void onPublish(InterceptPublishMessage message) {
        ByteBuf payload = message.getPayload();
        byte[] bytes = new byte[payload.readableBytes()];
        payload.getBytes(payload.readerIndex(), bytes);
        String topic = message.getTopicName();
        String text = new String(bytes, StandardCharsets.UTF_8);
        System.out.println("[backend] MQTT " + message.getClientID() + " published on " + topic + ": " + text);

        String[] parts = topic.split("/", 5);
        if (parts.length < 5 || !parts[0].equals("app")) {
            return;
        }
        if (parts[2].equals("publish")) {
            String to = "app/" + parts[1] + "/user/" + parts[3] + "/" + parts[4];
            server.internalPublish(MqttMessageBuilders.publish().topicName(to).retained(false)
                    .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(bytes)).build(), "backend");
            System.out.println("[backend] MQTT routed " + topic + " to " + to);
        } else if (parts[2].equals("track") || parts[2].equals("event")) {
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("via", "mqtt");
            event.put("kind", parts[2]);
            event.put("appId", parts[1]);
            event.put("eventName", parts[3]);
            event.put("subject", parts[4]);
            try {
                event.put("data", new ObjectMapper().readValue(bytes, Object.class));
            } catch (IOException e) {
                event.put("data", text);
            }
            Backend.record(event);
            System.out.println("[backend] MQTT recorded " + parts[2] + " " + parts[3] + " of " + parts[4]);
        }
    }

    @Override
    public void onSessionLoopError(Throwable error) {
        System.out.println("[backend] MQTT session loop error: " + error);
    }
}
