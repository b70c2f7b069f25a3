/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.TextMessage. Only the part the
 * pay screen uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();

    void setPayloadText(String text);
}
