/*
 * Stand-in for the SMS-billing SDK com.xywl.main.XunYang, which is not to be had. It holds only the
 * members the game calls and answers with one plain offer: price tier 2, no extra registration
 * message, a test service number. It sends nothing and knows nothing of payments: whether the game
 * is paid is decided by the pay screen alone, from the SMS it manages to send.
 */
package com.xywl.main;

import javax.microedition.midlet.MIDlet;

public class XunYang {
    public XunYang(MIDlet midlet) {
    }

    /** Whether the offer ends with a free registration SMS. */
    public boolean getJq() {
        return false;
    }

    /** Price tier, 1 to 3. */
    public int getCost() {
        return 2;
    }

    /** Text of the registration SMS (only used when getJq is true). */
    public String getP() {
        return "REG";
    }

    /** Number the paying SMS goes to. */
    public String getSmsdest() {
        return "10660000";
    }

    /** Text of the paying SMS. */
    public String getSmscode() {
        return "PAY";
    }
}
