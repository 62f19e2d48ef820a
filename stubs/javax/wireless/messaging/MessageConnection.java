/*
 * Stand-in for JSR-120's MessageConnection (javax.wireless.messaging), which no package registry
 * serves. Only the members the game calls. MicroEmulator has no SMS transport, so
 * Connector.open("sms://...") never hands out one of these here: every SMS purchase fails and
 * ends unpaid. This is the billing stand-in.
 */
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
