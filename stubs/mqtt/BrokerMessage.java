// Stand-in for the MQTT client library's message: the payload of an Eclipse Paho MqttMessage.
package mqtt;

public class BrokerMessage {
    private final byte[] payload;

    public BrokerMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
