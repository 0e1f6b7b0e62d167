/*
 * Turns an HTTP status code and response text into a Payload.
 */
package braranex.instasaver.network;

public interface ResponseParser {

  Payload parse(int code, String response);
}
