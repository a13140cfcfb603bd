package biz.brarorex.pcng.ext.device.fb.aip.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarorex.embedded.fb.config.ConfigurationManager;
import com.fujifilm.fb.xcp.jniusb.USBCore;
import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardio.CardTerminals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Reads cards from the stand-in's simulated reader through the terminal that the factory gives.
 */
public class UsbHidCardReaderTest {

  static final String RELEASE = "00 00 00 00 00 00 00 00";
  static final String ENTER = "00 00 28 00 00 00 00 00";

  private UsbHidCardTerminal terminal;

  /** The report of one key: the modifier byte (0x02 is shift) and the usage id. */
  static String key(int modifier, int usage) {
    return String.format("%02x 00 %02x 00 00 00 00 00", modifier, usage);
  }

  /** The terminal of a simulated reader that sends the given reports, one per line. */
  static UsbHidCardTerminal terminal(int holdTimeMillis, String... reports) throws IOException, CardException {
    File file = File.createTempFile("reports", ".txt");
    file.deleteOnExit();
    FileWriter writer = new FileWriter(file);
    try {
      for (String report : reports) {
        writer.write(report + "\n");
      }
    } finally {
      writer.close();
    }
    System.setProperty("jniusb.device", "09d8:0310");
    System.setProperty("jniusb.reports", file.getPath());
    ConfigurationManager configuration = ConfigurationManager.newInstance(new File("target", "card-test.properties"));
    configuration.getProperties().setProperty(UsbHidCardPlugin.PLUGIN_CARD_HOLD_TIME_MILLIS, Integer.toString(holdTimeMillis));
    configuration.getProperties().setProperty(UsbHidCardPlugin.PLUGIN_CARD_POLL_TIME_MILLIS, "20");
    UsbHidTerminalFactorySpi factory = new UsbHidTerminalFactorySpi(USBCore.findDevice(0x9d8, 0x310));
    return (UsbHidCardTerminal) factory.engineTerminals().list(CardTerminals.State.ALL).get(0);
  }

  @After
  public void tearDown() {
    terminal.close();
  }

  @Test
  public void aCardIsReadHeldForTheHoldTimeAndTheReaderStopsAtClose() throws Exception {
    terminal = terminal(1000, key(0, 0x1e), RELEASE, key(0, 0x1f), RELEASE, key(0, 0x27), ENTER);
    assertEquals("HID_09d8:0310_Elatec_TWN3", terminal.getName());
    assertTrue(terminal.waitForCardPresent(2000));
    UsbHidCard card = (UsbHidCard) terminal.connect("*");
    assertEquals("120", card.getCardTerminal().getCardReader().getCardNo());
    // The wait for removal times out while the card is held, and ends once the hold time is over.
    assertFalse(terminal.waitForCardAbsent(200));
    assertTrue(terminal.waitForCardAbsent(2000));
    assertFalse(terminal.isCardPresent());

    terminal.close();
    assertFalse(terminal.getCardReader().isAlive());
    try {
      terminal.isCardPresent();
      fail("card presence reported by a stopped reader");
    } catch (CardException expected) {
    }
    try {
      terminal.connect("*");
      fail("connected without a card");
    } catch (CardException expected) {
    }
  }

  @Test
  public void shiftEnterAndEmptyReportsShapeEachCard() throws Exception {
    List<String> reports = new ArrayList<String>(Arrays.asList(
        RELEASE, ENTER, RELEASE, key(2, 0x04), RELEASE, key(0, 0x05), key(2, 0x1e), key(0, 0x2d), ENTER));
    // Blank lines are reads that time out, so the second card comes about a second later.
    reports.addAll(Collections.nCopies(50, ""));
    reports.addAll(Arrays.asList(key(0, 0x06), ENTER));
    terminal = terminal(0, reports.toArray(new String[0]));
    assertTrue(terminal.waitForCardPresent(2000));
    // With a hold time of 0 the number clears once it is read.
    assertEquals("Ab!-", terminal.getCardReader().getCardNo());
    assertFalse(terminal.getCardReader().hasCardNo());
    assertTrue(terminal.waitForCardPresent(2000));
    assertEquals("c", terminal.getCardReader().getCardNo());
  }

  @Test
  public void aCardIsCutAt92Characters() throws Exception {
    String[] reports = new String[101];
    for (int i = 0; i < 100; i++) {
      reports[i] = key(0, 0x1e + i % 10);
    }
    reports[100] = ENTER;
    terminal = terminal(1000, reports);
    assertTrue(terminal.waitForCardPresent(2000));
    String cardNo = terminal.getCardReader().getCardNo();
    assertEquals(92, cardNo.length());
    assertTrue(cardNo.startsWith("1234567890"));
  }
}
