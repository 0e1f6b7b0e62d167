/*
 * Holds a response body and a mode that is 2 on success, 1 otherwise.
 */
package braranex.instasaver.network;

public class Payload {


  public String body;
  public int mode = 1;

  public void setBody(String message) {
    this.body = message;
  }

  public void setMode(boolean success) {
    this.mode = success ? 2 : 1;
  }
}
