/*
 * Stand-in for JSR-120's TextMessage (javax.wireless.messaging), which no package registry serves:
 * a message whose payload is text. Only the member the game calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String data);
}
