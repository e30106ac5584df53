/*
 * Checks how ServiceNet turns each kind of failure into its own exception: a bad settings file
 * gives ConfigCheckException, a failed upload ServiceNetException, and a failed download
 * OssDownloadException.
 */
package com.zallabex.network;

import static com.zallabex.MainTest.config;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zallabex.exception.ConfigCheckException;
import com.zallabex.exception.OssDownloadException;
import com.zallabex.exception.ServiceNetException;
import com.zallabex.swputil.SWPCmdLineParser;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.ProtectionServiceStub;

class ServiceNetTest {
    /**
     * JUnit gives each test method a new directory here.
     */
    @TempDir
    Path tmp;

    @Test
    void missingSettingsOrAddressThrowsConfigCheckException() throws IOException {
        assertThrows(ConfigCheckException.class, () -> new ServiceNet(tmp.resolve("none.ini").toString()));
        // A [service] group without url leaves the address empty, which the constructor rejects.
        String noAddress = Files.writeString(tmp.resolve("config.ini"), "[service]\n").toString();
        assertThrows(ConfigCheckException.class, () -> new ServiceNet(noAddress));
    }

    @Test
    void unreachableOrFailingServiceThrowsServiceNetException() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on, so
        // the upload meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String zip = Files.writeString(tmp.resolve("up.zip"), "zip").toString();
        // upload reads its query options from this parser, so only -inputfile is needed.
        SWPCmdLineParser parser = new SWPCmdLineParser(new String[]{"-inputfile", zip});
        ServiceNet down = new ServiceNet(config(tmp, "http://localhost:" + closedPort));
        assertThrows(ServiceNetException.class, () -> down.upload(zip, parser));

        HttpServer service = ProtectionServiceStub.start(0);
        try {
            String url = "http://localhost:" + service.getAddress().getPort();
            // The upload goes to /nothing/upload, a path the local service has no handler for, so
            // the non-OK status must become ServiceNetException.
            ServiceNet wrongPath = new ServiceNet(config(tmp, url + "/nothing"));
            assertThrows(ServiceNetException.class, () -> wrongPath.upload(zip, parser));

            // Each config call rewrites the same config.ini, which is safe because ServiceNet
            // reads the address only in its constructor.
            ServiceNet net = new ServiceNet(config(tmp, url));
            assertThrows(OssDownloadException.class,
                    () -> net.download(url + "/download/none", tmp.resolve("down.zip").toString()));
            assertFalse(ServiceNet.isH5ReinforceReturnInfo());
        } finally {
            // The result flag is static and read by Main.run, so it is set back to true whatever
            // the assertions found.
            ServiceNet.setH5ReinforceReturnInfo(true);
            service.stop(0);
        }
    }
}
