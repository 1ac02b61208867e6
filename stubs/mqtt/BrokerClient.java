// Stand-in for the MQTT client library the SDK was built with: the client calls it makes,
// handed on to Eclipse Paho (see DefaultBrokerClient).
package mqtt;

public interface BrokerClient {
    void connect(ConnectOptions options) throws BrokerException;

    void disconnect(long quiesceTimeout) throws BrokerException;

    void close() throws BrokerException;

    boolean isConnected();

    void subscribe(String topic, int qos) throws BrokerException;

    void subscribe(String[] topics, int[] qos) throws BrokerException;

    void unsubscribe(String topic) throws BrokerException;

    void publish(String topic, byte[] payload, int qos, boolean retained) throws BrokerException;

    void setCallback(BrokerCallback callback);

    void sendKeepAlive() throws BrokerException;
}
