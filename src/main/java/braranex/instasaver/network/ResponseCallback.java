/*
 * Receives a Payload that describes a handled server response.
 */
package braranex.instasaver.network;

public interface ResponseCallback {
  void onResponse(Payload response);

}
