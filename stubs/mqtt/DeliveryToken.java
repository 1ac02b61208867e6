// Stand-in for the MQTT client library's delivery token: wraps Eclipse Paho's IMqttDeliveryToken.
package mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DeliveryToken {
    private final IMqttDeliveryToken token;

    public DeliveryToken(IMqttDeliveryToken token) {
        this.token = token;
    }

    public String[] getTopics() {
        return token.getTopics();
    }

    public int getMessageId() {
        return token.getMessageId();
    }

    public BrokerMessage getMessage() throws BrokerException {
        try {
            MqttMessage message = token.getMessage();
            if (message != null) {
                return new BrokerMessage(message.getPayload());
            }
            // delivered: Paho has dropped the message, DefaultBrokerClient.publish kept its payload
            return token.getUserContext() instanceof BrokerMessage ? (BrokerMessage) token.getUserContext() : null;
        } catch (MqttException e) {
            throw new BrokerException(e);
        }
    }
}
