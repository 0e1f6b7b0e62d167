/*
 * Callback interface reporting whether an operation succeeded, plus a message.
 */
package braranex.instasaver.callback;

public interface ResultCallback {

  void onResult(boolean success, String message);
}
