// Stand-in for the MQTT client library's exception: wraps Eclipse Paho's MqttException, keeping its
// text (reason and cause) in the message.
package mqtt;

import org.eclipse.paho.client.mqttv3.MqttException;

public class BrokerException extends Exception {
    public BrokerException(MqttException cause) {
        super(cause.toString(), cause);
    }
}
