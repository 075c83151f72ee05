/*
 * Callback that receives one String message.
 */
package client;

public interface StringCallback {
    void accept(String message);
}
