// Stand-in for the MQTT client library's callback interface (fed from Eclipse Paho's MqttCallback).
package mqtt;

public interface BrokerCallback {
    void connectionLost(Throwable cause);

    void messageArrived(String topic, BrokerMessage message) throws Exception;

    void deliveryComplete(DeliveryToken token);
}
