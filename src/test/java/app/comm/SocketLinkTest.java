package app.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.SocketComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.vci.VciStandIn;

/** The engine's socket link (comm 4: SocketComm over TcpChannel) to the loopback VCI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocketLinkTest {

    @Test
    public void aConnectAfterAFailedOneKeepsItsLink() throws Exception {
        int closedPort;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = free.getLocalPort();
        }
        VciStandIn vci = new VciStandIn().start();
        try {
            assertFalse(MyExport.initConnect(4, "127.0.0.1:" + closedPort));   // nothing listens there
            assertTrue(MyExport.initConnect(4, vci.address()));
            // TcpChannel reports the connect as state 0: the link stays open for the engine
            assertTrue(SocketComm.isConnected());
            vci.voltage = 1234;
            assertEquals(Short.valueOf((short) 1234), MyExport.readVehicleVoltage().second);
        } finally {
            MyExport.closeComm(4);
            vci.stop();
        }
    }
}
