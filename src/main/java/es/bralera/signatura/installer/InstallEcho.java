/*
 * Copies an input stream to an output stream one byte at a time until end of stream. The whole
 * copy runs inside the constructor, so creating an instance blocks the caller. A read or write
 * error prints its stack trace and ends the copy.
 */
package es.bralera.signatura.installer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallEcho{
      InputStream in = null;

      OutputStream out = null;
      String name = null;

      /** Crea l'eco i copia l'entrada a la sortida fins al final */
      public InstallEcho(String name, InputStream in, OutputStream out){
          this.in = in;
          this.out = out;
          this.name = name;
          run();
      }

      public void run(){
          int in_char = -1;
          do{
              try{
                  in_char = in.read();
              }
              catch(IOException e){
                  e.printStackTrace();
                  return;
              }
              try{
                 if (in_char != -1){
                  out.write((char)in_char);
                  // Flushing after each byte passes it on at once rather than when a buffer fills.
                  out.flush();
                 }
              }
              catch(IOException e){
                  e.printStackTrace();
                  return;
              }
          } while (in_char != -1);
      }
}
