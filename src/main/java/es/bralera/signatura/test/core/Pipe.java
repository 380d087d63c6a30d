/*
 * Copies text line by line from an input stream to an output stream, flushing after each line. The
 * copy ends at end of stream, on an I/O error, or after unpipe once no input is ready.
 */
package es.bralera.signatura.test.core;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class Pipe {

	/**
	 * Used as the wait monitor; its plain get and set are only called inside synchronized(lock).
	 */
	private class SynchronizableBoolean {
		boolean bool = true;

		SynchronizableBoolean(boolean value) {
			this.bool = value;
		}

		public boolean get() {
			return bool;
		}

		public void set(boolean value) {
			bool = value;
		}
	}

	InputStream in = null;

	OutputStream out = null;

	String name = null;

	SynchronizableBoolean lock = new SynchronizableBoolean(true);

	public Pipe(String p_name, InputStream inputStream, OutputStream outputStream) {
		this.in = inputStream;
		this.out = outputStream;
		this.name = p_name;		
	}

	public void run() {
		int in_char = -1;
		BufferedReader r = new BufferedReader(new InputStreamReader(in));
		BufferedWriter p = new BufferedWriter(new OutputStreamWriter(out));
		while (true) {			
			String s = null;
			try {
				// With nothing ready it checks the flag and waits up to 500 ms, less if unpipe
				// notifies, then polls again.
				if (!r.ready()) {
					synchronized (lock) {
						try {
							if (!lock.get())
								return;
							lock.wait(500);
						} catch (InterruptedException e) {
						}
					}
					continue;
				}
				// readLine returns null at end of stream, which ends the copy.
				s = r.readLine();
				if (s == null) {
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			try {
				if (s != null) {
					// readLine strips the line separator, so it is written back after each line.
					p.write(s);				
					p.newLine();
					p.flush();
				}
			} catch (IOException e) {
				return;
			}
		}
	}

	/**
	 * Clears the flag and wakes a waiting run so it returns on its next idle check.
	 */
	public void unpipe() {
		synchronized (lock) {
			lock.set(false);
			lock.notifyAll();
		}
	}

}
