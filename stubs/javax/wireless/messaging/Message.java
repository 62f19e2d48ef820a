/*
 * Stand-in for JSR-120's Message (javax.wireless.messaging), which no package registry serves:
 * the common type of the messages a MessageConnection makes and sends.
 */
package javax.wireless.messaging;

public interface Message {
}
