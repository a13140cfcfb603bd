/*
 * Checks the card service layer on top of a reader terminal. presentCard types a card number of a
 * chosen length through UsbHidCardReaderTest.terminal, waits for the card, connects to it and
 * wraps it in a card factory. The tests then read the auth info and unique id from the first
 * service, and check how disconnect with and without reset affects the basic channel. They also
 * check how a card id longer than 32 characters is split, and that the provider refuses a card of
 * another class.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import static biz.brarorex.pcng.ext.device.fb.aip.card.UsbHidCardReaderTest.ENTER;
import static biz.brarorex.pcng.ext.device.fb.aip.card.UsbHidCardReaderTest.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fujifilm.fb.xcp.smartcardio.ATR;
import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardio.CardChannel;
import com.fujifilm.fb.xcp.smartcardservice.AuthCardService;
import com.fujifilm.fb.xcp.smartcardservice.AuthInfo;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardService;
import com.fujifilm.fb.xcp.smartcardservice.UserIdAuthInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class UsbHidCardServiceTest {

  /**
   * One provider serves both the helper and the tests, so isAccept and getService are checked on
   * the same instance.
   */
  private final UsbHidCardServiceProvider provider = new UsbHidCardServiceProvider();
  private UsbHidCardTerminal terminal;

  @After
  public void tearDown() {
    // Every test calls presentCard, which assigns terminal, so tearDown closes the terminal that
    // each test opened.
    terminal.close();
  }

  /** The card service of a card whose number has the given count of digits. */
  private UsbHidCardFactorySpi presentCard(int digits) throws Exception {
    List<String> reports = new ArrayList<String>();
    // The digits cycle through usages 0x1e to 0x27 by i % 10, so 8 digits give 12345678 and 40
    // digits give 1234567890 four times.
    for (int i = 0; i < digits; i++) {
      reports.add(key(0, 0x1e + i % 10));
    }
    reports.add(ENTER);
    // A hold time of 3000 ms keeps the card present long enough for connect and the service calls
    // that follow it.
    terminal = UsbHidCardReaderTest.terminal(3000, reports.toArray(new String[0]));
    assertTrue(terminal.waitForCardPresent(2000));
    Card card = terminal.connect("*");
    assertTrue(provider.isAccept(card));
    assertEquals(UsbHidCardFactorySpi.class.getName(), provider.getProperty("SmartCardServiceFactory.HID"));
    // The factory is built straight from the connected card. It is not looked up through the
    // provider property asserted above.
    return new UsbHidCardFactorySpi(card);
  }

  @Test
  public void theCardServiceNamesTheCardNumberAndDisconnectsTheCard() throws Exception {
    UsbHidCardFactorySpi factory = presentCard(8);
    SmartCardService[] services = factory.getSmartCardServices();
    // Only the first service and its first auth info are checked. An 8-digit card gives type HID,
    // the whole number as the name and X as the unique id.
    AuthInfo[] authInfos = ((AuthCardService) services[0]).getAuthInfos();
    assertEquals("HID", authInfos[0].getType());
    assertEquals("12345678", ((UserIdAuthInfo) authInfos[0]).getName());
    assertEquals("X", services[0].getUniqueId());

    // The service's card field is read directly so that the channel can still be checked after the
    // factory disconnects.
    UsbHidCard card = ((UsbHidSmartCardService) services[0]).card;
    // disconnect(false) leaves the basic channel in place, still tied to the same card.
    // disconnect(true) afterwards leaves it null.
    factory.disconnect(false);
    assertEquals(card, card.getBasicChannel().getCard());
    factory.disconnect(true);
    assertNull(card.getBasicChannel());
  }

  @Test
  public void aCardIdLongerThan32CharactersIsSplitIntoNameAndUniqueId() throws Exception {
    SmartCardService service = presentCard(40).getSmartCardServices()[0];
    // Of the 40 digits, the first 32 become the name and the remaining 8, 34567890, follow the X
    // prefix in the unique id.
    assertEquals("12345678901234567890123456789012", ((UserIdAuthInfo) ((AuthCardService) service).getAuthInfos()[0]).getName());
    assertEquals("X34567890", service.getUniqueId());
  }

  @Test
  public void aCardOfAnotherClassIsRefused() throws Exception {
    // A card is presented only so that tearDown has a terminal to close. The refused card below
    // has nothing to do with it.
    presentCard(1);
    // This anonymous Card has empty methods and a class other than the reader's card, so isAccept
    // refuses it and getService answers null.
    Card other = new Card() {
      public ATR getATR() {
        return null;
      }

      public String getProtocol() {
        return null;
      }

      public CardChannel getBasicChannel() {
        return null;
      }

      public CardChannel openLogicalChannel() {
        return null;
      }

      public void beginExclusive() {
      }

      public void endExclusive() {
      }

      public byte[] transmitControlCommand(int command, byte[] bytes) {
        return null;
      }

      public void disconnect(boolean reset) {
      }
    };
    assertFalse(provider.isAccept(other));
    assertNull(provider.getService(other));
  }
}
