/*
 * Downloads one update from the command line: it builds an UpdateRelease from args 2 to 8, opens
 * BASE_URL plus the release's apkPath and passes that stream to saveVerified, printing each
 * reported byte total.
 */
package org.daltano.display;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

// Args: BASE_URL DEST, then the seven constructor values in their order.
public class UpdateExample {
    public static void main(String[] args) throws Exception {
        UpdateRelease release = new UpdateRelease(
            Integer.parseInt(args[2]), args[3], args[4], args[5],
            Long.parseLong(args[6]), Integer.parseInt(args[7]), args[8]
        );
        File destination = new File(args[1]);
        try (InputStream input = new URL(args[0] + release.apkPath).openStream()) {
            // Nothing here ever sets the new flag, so it never asks the save to stop.
            release.saveVerified(input, destination, new AtomicBoolean(),
                total -> System.out.println("Received " + total + " bytes"));
        }
        System.out.println("Saved update to " + destination);
    }
}
