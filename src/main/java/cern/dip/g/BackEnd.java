package cern.dip.g;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Starts the back end: opens its Spring context, whose monitoring timers keep it running until the
 * process is stopped. Contract paths without a prefix are files, relative to the working directory.
 */
public class BackEnd {
	public static void main(String[] args) {
		new FileSystemXmlApplicationContext("classpath:backend.xml");
	}
}
