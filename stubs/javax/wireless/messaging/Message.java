/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, which MicroEmulator
 * does not ship. Only the part the pay screen uses.
 */
package javax.wireless.messaging;

public interface Message {
    String getAddress();

    void setAddress(String address);
}
