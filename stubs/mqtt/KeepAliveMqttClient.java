// Stand-in for what the MQTT client the SDK was built with does beyond Eclipse Paho's MqttClient:
// sendKeepAlive() pings the broker at once (through the async client's checkPing), and the token of
// a delivered message still gives the message, which Paho drops once the broker acknowledges it.
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttToken;

public class KeepAliveMqttClient extends MqttClient {
    public KeepAliveMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
        super(serverURI, clientId, persistence);
    }

    @Override
    public void publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);
        // the message rides along as user context, to be given back with the delivery token
        aClient.publish(topic, message, message, null).waitForCompletion(getTimeToWait());
    }

    @Override
    public void setCallback(final MqttCallback callback) {
        super.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // Only messages sent through the publish overload above get restored; other tokens
                // reach the callback as Paho leaves them.
                if (token.getUserContext() instanceof MqttMessage) {
                    ((MqttToken) token).internalTok.setMessage((MqttMessage) token.getUserContext());
                }
                callback.deliveryComplete(token);
            }
        });
    }

    public void sendKeepAlive() throws MqttException {
        if (!isConnected()) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED);
        }
        aClient.checkPing(null, null);
    }
}
