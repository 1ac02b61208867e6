// Stand-in for the MQTT client library's blocking client: hands each call on to an Eclipse Paho
// MqttAsyncClient and waits for its token; sendKeepAlive sends a ping through checkPing.
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public class DefaultBrokerClient implements BrokerClient {
    private final MqttAsyncClient client;

    public DefaultBrokerClient(String serverURI, String clientId, MqttClientPersistence persistence) throws BrokerException {
        try {
            client = new MqttAsyncClient(serverURI, clientId, persistence != null ? persistence : new MemoryPersistence());
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void connect(ConnectOptions options) throws BrokerException {
        try {
            client.connect(options).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void disconnect(long quiesceTimeout) throws BrokerException {
        try {
            client.disconnect(quiesceTimeout).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void close() throws BrokerException {
        try {
            client.close();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public void subscribe(String topic, int qos) throws BrokerException {
        subscribe(new String[]{topic}, new int[]{qos});
    }

    @Override
    public void subscribe(String[] topics, int[] qos) throws BrokerException {
        try {
            client.subscribe(topics, qos).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void unsubscribe(String topic) throws BrokerException {
        try {
            client.unsubscribe(topic).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws BrokerException {
        try {
            // the payload rides along as user context: Paho clears the token's message once delivered
            client.publish(topic, payload, qos, retained, new BrokerMessage(payload), null).waitForCompletion();
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }

    @Override
    public void setCallback(final BrokerCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, new BrokerMessage(message.getPayload()));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                callback.deliveryComplete(new DeliveryToken(token));
            }
        });
    }

    @Override
    public void sendKeepAlive() throws BrokerException {
        try {
            if (!client.isConnected()) {
                throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
            }
            client.checkPing(null, null);
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }
}
