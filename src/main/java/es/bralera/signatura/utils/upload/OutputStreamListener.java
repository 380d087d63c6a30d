/*
 * Declares callbacks for a stream's start, bytes read, errors and completion.
 */
package es.bralera.signatura.utils.upload;

public interface OutputStreamListener {
  void start();

  void bytesRead(int byteCount);

  void error(String message);

  void done();
}
