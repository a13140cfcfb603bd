package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardio.CardTerminal;
import com.fujifilm.fb.xcp.smartcardio.ClosableCardTerminal;
import com.brarorex.embedded.fb.config.ConfigurationManager;

import java.util.logging.Logger;

/**
 * The CardTerminal implementation used by {@link UsbHidCardTerminals}
 */
public class UsbHidCardTerminal extends CardTerminal implements ClosableCardTerminal {
    /**
     * Fallbacks of 3000 ms hold time and 300 ms poll time apply when the properties are not set;
     * both values go unchanged to the reader thread.
     */
    private static final Logger logger = Logger.getLogger(UsbHidCardTerminal.class.getName());

    public static final String PROTOCOL_WILDCARD = "*";
    public static final String PROTOCOL_T0 = "T=0";
    public static final String PROTOCOL_T1 = "T=1";
    public static final String PROTOCOL_TCL = "T=CL";

    private final String name;
    private final UsbHidCardReader cardReader;

    private Card card;

    UsbHidCardTerminal(USBDeviceInfo usbDeviceInfo, String terminalName) {
        name = terminalName;
        ConfigurationManager configurationManager = ConfigurationManager.getInstance();
        int holdTimeMillis = configurationManager.getIntProperty(UsbHidCardPlugin.PLUGIN_CARD_HOLD_TIME_MILLIS, UsbHidCardPlugin.DEFAULT_HOLD_TIME_MILLIS);
        int pausePollingTimeMillis = configurationManager.getIntProperty(UsbHidCardPlugin.PLUGIN_CARD_POLL_TIME_MILLIS, UsbHidCardPlugin.DEFAULT_POLL_TIME_MILLIS);
        logger.info("Prepare card reader thread to monitor: " + terminalName + ", hold time=" + holdTimeMillis + "ms, poll time=" + pausePollingTimeMillis + "ms");
        cardReader = new UsbHidCardReader(usbDeviceInfo, terminalName, holdTimeMillis, pausePollingTimeMillis);
        // A daemon thread does not keep the JVM running if close() is never called.
        cardReader.setDaemon(true);
        // Monitoring starts here, so each terminal owns exactly one reader thread from
        // construction until close().
        cardReader.start();
    }

    /**
     * Returns the name of this terminal.
     *
     * @return  the name of this terminal
     */
    public String getName() {
        return name;
    }

    /**
     * Establish a connection with the card currently presented to the terminal.
     * The requested protocol is only logged; every call returns a new
     * {@code Card} object.
     *
     * @param  protocol  the desired protocol, {@code "T=0"},
     *  {@code "T=1"}, {@code "T=CL"}, or {@code "*"}
     * @return  a new {@code Card} object
     * @throws  CardException if no card is present
     */
    public Card connect(String protocol) throws CardException {
        if (!isCardActive())
            throw new CardException("No card inserted");

        logger.info(this + ": Connect to card via protocol: " + protocol);
        // Each call replaces the stored card; toString reports whether connect ever succeeded, not
        // whether a card is present now.
        card = new UsbHidCard(this);
        return card;
    }

    /**
     * Tests whether a card is present in the terminal.
     * Note that this is only a snapshot hint. To detect the presence
     * of a card, you need to use {@code waitForCardPresent()} and
     * {@code waitForCardAbsent()}.
     *
     * @return  {@code true} if a card input is present
     *          at the time of request
     * @throws  CardException if the card reader is no longer monitored
     */
    public boolean isCardPresent() throws CardException {
        boolean ret = isCardActive();
        if (ret) {
            logger.info(name + ": isCardPresent()=" + true);
        }
        else if (!cardReader.isAlive()) {
            logger.severe(name + ": isCardPresent() - Reader is not monitored - " + cardReader);
            throw new CardException("Card Reader: " + name + " is not currently monitored");
        }

        return ret;
    }

    boolean isCardActive() {
        // A card number left behind by a stopped reader is not reported as an active card.
        return cardReader.isAlive() && cardReader.hasCardNo();
    }

    /**
     * Wait for a card to be present in the terminal.
     *
     * @param timeout  the maximum time to wait in milliseconds
     * @return {@code true} if a card is present, {@code false}
     *   if the method has returned because of the timeout
     * @throws CardException if the card reader is no longer monitored
     */
    public boolean waitForCardPresent(long timeout) throws CardException {
        return cardPresent(timeout, true);
    }

    /**
     * Wait for a card in the terminal to be absent.
     *
     * @param timeout  the maximum time to wait in milliseconds
     * @return {@code true} if the card is absent, {@code false}
     *   if the method has returned because of the timeout
     * @throws CardException if the card reader is no longer monitored
     */
    public boolean waitForCardAbsent(long timeout) throws CardException {
        return cardPresent(timeout, false);
    }

    private boolean cardPresent(long timeout, boolean present) throws CardException {
        logger.info("cardPresent: timeout=" + timeout + ", present=" + present);

        long startTime = System.currentTimeMillis();
        // Polls every 100 ms, sleeping before each check: a timeout of 1000 gives about ten
        // checks, and a timeout of 0 returns false without checking. A CardException from
        // isCardPresent ends the wait early, and an interrupt ends it as a timeout with the
        // thread's interrupt status kept.
        while (startTime + timeout > System.currentTimeMillis()) {
            try {
                Thread.sleep(100);
                if (isCardPresent() == present)
                    return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    /**
     * Stop monitoring the card reader and wait briefly for its
     * thread to finish.
     */
    public void close() {
        logger.info("Close terminal: " + this);

        cardReader.requestShutdown();
        try {
            // Waits at most one second; the thread may still be alive afterwards, which the next
            // log line records.
            cardReader.join(1000);
        } catch (InterruptedException ignore) {
            logger.info("Interrupted while waiting for card reader close...");
        }
        logger.info("Card reader thread: " + cardReader.getName() + " alive: " + cardReader.isAlive());
    }

    UsbHidCardReader getCardReader() {
        return cardReader;
    }

    @Override
    public String toString() {
        return "UsbCardTerminal{" +
                "name=" + name +
                ", cardPresent=" + (card != null) +
                '}';
    }
}
