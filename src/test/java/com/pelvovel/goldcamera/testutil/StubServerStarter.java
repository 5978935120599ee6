package com.pelvovel.goldcamera.testutil;

import java.io.IOException;
import java.net.BindException;

import stubserver.StubServer;

/**
 * Starts the stub API server on the port the app's settings name, waiting up to a minute while
 * another test run on the same machine holds the port.
 */
public class StubServerStarter {
    public static StubServer start() throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                return StubServer.start(StubServer.DEFAULT_PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(200);
            }
        }
    }
}
