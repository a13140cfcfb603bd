/*
 * Checks the USB HID card plug-in from three sides. Starting it against a temporary plug-in folder
 * must write a configuration file with a hold time of 3000 and a poll time of 300, and must open a
 * command port that reports that file's path. The provider must publish the terminal factory class
 * and indexed vendor, product and friendly-name properties. The reader table must give friendly
 * names and build terminal names from a device that is found through the jniusb.device system
 * property.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.brarorex.embedded.fb.remote.RemoteClient;
import com.fujifilm.fb.xcp.jniusb.USBCore;
import com.fujifilm.fb.xcp.plugin.repository.PluginDescriptor;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UsbHidCardPluginTest {

  @Rule
  public TemporaryFolder work = new TemporaryFolder();

  @Test
  public void startWritesHoldAndPollTimesAndAnswersRemoteCommands() throws Exception {
    // The descriptor roots the plug-in at the temporary folder, so the configuration file is
    // written under conf there and goes away with the folder after the test.
    UsbHidCardPlugin plugin = new UsbHidCardPlugin(new PluginDescriptor(work.getRoot()));
    plugin.onStart();
    try {
      File config = new File(work.getRoot(), "conf/papercut-card-reader.properties");
      // Port 59102 is where the started plug-in answers remote commands, and GetConfigFile must
      // return the absolute path of the file written under the plug-in root.
      assertEquals(config.getAbsolutePath(), new RemoteClient("localhost", 59102).sendCommand("GetConfigFile"));
      // The asserts read through the shared configuration instance after load, and pass 0 as the
      // default so that a missing key fails them.
      ConfigurationManager.getInstance().load();
      assertEquals(3000, ConfigurationManager.getInstance().getIntProperty(UsbHidCardPlugin.PLUGIN_CARD_HOLD_TIME_MILLIS, 0));
      assertEquals(300, ConfigurationManager.getInstance().getIntProperty(UsbHidCardPlugin.PLUGIN_CARD_POLL_TIME_MILLIS, 0));
    } finally {
      // Stopping in finally means a failed assert does not leave the plug-in and its port running
      // into later tests.
      plugin.onStop();
    }
  }

  @Test
  public void providerNamesTheTerminalFactoryAndTheSupportedReaders() {
    UsbHidProvider provider = new UsbHidProvider();
    assertEquals(UsbHidTerminalFactorySpi.class.getName(), provider.getProperty("TerminalFactory.HID"));
    // Index 0 of the vendor and product IDs is one reader's pair, and index 8 also carries a
    // friendly name.
    assertEquals("0x09d8", provider.getProperty("TerminalFactory.HID.VendorID.0"));
    assertEquals("0x0310", provider.getProperty("TerminalFactory.HID.ProductID.0"));
    assertEquals("OmniKey 5127", provider.getProperty("TerminalFactory.HID.FriendlyName.8"));
  }

  @Test
  public void friendlyAndTerminalNamesComeFromTheReaderTable() {
    assertEquals("Elatec TWN3", UsbHidProvider.getFriendlyName(0x9d8, 0x310));
    assertEquals("OmniKey 5127", UsbHidProvider.getFriendlyName(0x76b, 0x5128));
    // A matching vendor with a product that does not match gives null, so the lookup needs both
    // IDs to match.
    assertNull(UsbHidProvider.getFriendlyName(0x9d8, 0x311));
    // The device lookup reads jniusb.device. The expected terminal name is HID, then
    // vendor:product in four-digit lower-case hex, then the friendly name.
    System.setProperty("jniusb.device", "0c27:3bfa");
    assertEquals("HID_0c27:3bfa_RFIdeas_pcProx/AirID", UsbHidCardTerminals.makeTerminalName(USBCore.findDevice(0xc27, 0x3bfa)));
  }
}
