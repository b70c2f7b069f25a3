/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection. The host has
 * no SMS network, so no class implements it and Connector.open("sms://...") fails there.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
