// Stand-in for the MQTT client library's connect options: Eclipse Paho's MqttConnectOptions, with
// the broker (MQTT protocol) version set through setBrokerVersion.
package mqtt;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

public class ConnectOptions extends MqttConnectOptions {
    public void setBrokerVersion(int version) {
        setMqttVersion(version);
    }
}
