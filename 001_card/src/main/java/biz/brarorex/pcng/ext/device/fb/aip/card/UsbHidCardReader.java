/*
 * Watches one USB HID card reader on its own thread and turns its keyboard-style reports into card
 * numbers that other threads poll for. run opens the device matching the vendor and product ID,
 * claims the first HID-class interface, takes its first interrupt IN endpoint, then loops on
 * interrupt reads. Each report's usage ID is mapped through the plain or shifted key table and
 * appended to a buffer until a new-line report, or the interrupt limit, ends the number. setCardNo
 * stores it for hasCardNo and getCardNo, and the hold time decides whether the value is cleared on
 * read or by a timer. requestShutdown ends the loop; the interface is then released and the device
 * closed.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.jniusb.JNIUSBException;
import com.fujifilm.fb.xcp.jniusb.USBConfigDescriptor;
import com.fujifilm.fb.xcp.jniusb.USBCore;
import com.fujifilm.fb.xcp.jniusb.USBDevice;
import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.fujifilm.fb.xcp.jniusb.USBDeviceRequest;
import com.fujifilm.fb.xcp.jniusb.USBEndpoint;
import com.fujifilm.fb.xcp.jniusb.USBEndpointDescriptor;
import com.fujifilm.fb.xcp.jniusb.USBInterface;
import com.fujifilm.fb.xcp.jniusb.USBInterfaceDescriptor;
import com.fujifilm.fb.xcp.jniusb.USBInterfaceInfo;
import com.brarorex.embedded.fb.util.StringUtils;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UsbHidCardReader extends Thread {

    private static final Logger logger = Logger.getLogger(UsbHidCardReader.class.getName());

    static final int HID_INTERFACE_CLASS = 0x03; // USB interface class for Human Interface Devices (HID)
    static final int HID_IN_ENDPOINT = 0x81;

    static final int HID_OUT_ENDPOINT = 0x01;
    /**
     * setCardNo keeps only the first 92 characters of a longer number.
     */
    static final int TOTAL_CARD_MAX_LENGTH = 92;

    static final int MAX_INTERRUPT_LIMIT = 1000; // Forces a card read after this many interrupts.

    private final USBDeviceInfo _deviceInfo;
    private final String _name;
    private final int _cardHoldTime;
    private final int _cardPollTime;
    /**
     * Null means no card is waiting. setCardNo, the hold timer and getCardNo (when hold time is 0)
     * write it under this object's monitor.
     */
    private volatile String _cardNo;
    /**
     * Counts completed numbers; it appears only in log lines.
     */
    private volatile int swipeCount = 0;
    /**
     * Volatile so the reader thread sees a flag set from another thread. It is checked once per
     * loop pass, so shutdown waits for the current interruptRead to return, which may take as long
     * as the poll time or, once the poll time is 0, as long as that read lasts.
     */
    private volatile boolean shutdownRequested;
    /**
     * Timer of the most recent card; it is replaced, and the old one cancelled, on each new card.
     */
    private Timer _holdTimer;

    /*
     * ======================================================================== Constructors
     * ========================================================================
     */
    public UsbHidCardReader(final USBDeviceInfo deviceInfo, final String name, final int cardHoldTime,
            final int cardPollTime) {
        super("USBDevice_" + UsbHidCardTerminals.getUsbDeviceId(deviceInfo));
        _deviceInfo = deviceInfo;
        _name = name;
        _cardHoldTime = cardHoldTime;
        _cardPollTime = cardPollTime;
    }

    /*
     * ======================================================================== Public methods
     * ========================================================================
     */
    public synchronized boolean hasCardNo() {
        return _cardNo != null;
    }

    /**
     * With a hold time above 0, repeated calls return the same number until the timer clears it,
     * e.g. for 3000 ms after the swipe; with 0 the first call clears it, so a second call returns
     * null.
     */
    public synchronized String getCardNo() {
        final String cardNo = _cardNo;
        if (cardNo != null) {
            logger.info("Consume card #" + swipeCount + ":" + cardNo);
            if (_cardHoldTime == 0) {
                autoClearCardNo();
            }
        }
        return cardNo;
    }

    /**
     * Called only from getCardNo and setCardNo, so the monitor is already held. Cancelling the
     * previous timer means each card's hold time counts from its own swipe, not from an earlier
     * card's.
     */
    private void autoClearCardNo() {
        if (_cardHoldTime == 0) {
            _cardNo = null;
        } else {
            // after _cardHoldTime milliseconds we clear so that the card can be presented to the reader again;
            // a newer card cancels the timer of the one before it
            if (_holdTimer != null) {
                _holdTimer.cancel();
            }
            final Timer t = new Timer();
            _holdTimer = t;
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (UsbHidCardReader.this) {
                        _cardNo = null;
                    }
                    // Cancelling its own timer after the single task lets that timer's background
                    // thread end.
                    t.cancel();
                }
            }, _cardHoldTime);
        }
    }

    /**
     * Only sets the flag; the thread is neither interrupted nor joined.
     */
    public void requestShutdown() {
        shutdownRequested = true;
    }

    /**
     * Also called from run while run holds this monitor; the lock is reentrant. Example: a
     * 100-character input is logged, then cut to its first 92 characters. With hold time 0 the
     * value stays until getCardNo takes it.
     */
    synchronized void setCardNo(String cardNo) {
        _cardNo = StringUtils.trimNonAscii(cardNo);
        if (_cardNo.length() > TOTAL_CARD_MAX_LENGTH) {
            logger.info("Card length exceeds maximum limit of " + TOTAL_CARD_MAX_LENGTH
                    + " characters and will be truncated. Original card number: " + _cardNo);
        }
        _cardNo = _cardNo.substring(0, Math.min(TOTAL_CARD_MAX_LENGTH, _cardNo.length()));
        if (_cardHoldTime > 0) {
            autoClearCardNo();
        }
    }

    /*
     * ========================================================================
     * @see java.lang.Runnable#run()
     * ========================================================================
     */
    @Override
    public void run() {

        logger.info(this + ": Start monitoring reader: " + _name);
        // Runs at maximum priority so reports are read promptly.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Called outside the try, so a missing device throws IllegalArgumentException straight out
        // of run; nothing has been opened yet, so no cleanup is needed.
        final USBDevice device = findDevice(
                _deviceInfo.getDescriptor().getIdVendor(),
                _deviceInfo.getDescriptor().getIdProduct());

        try {
            final USBInterface deviceInterface = configureDevice(device);
            if (deviceInterface == null) {
                throw new IllegalStateException("No suitable interface located on USB device: " + _name);
            }

            // The inner try makes sure a claimed interface is released whatever fails after the
            // claim.
            try {
                final USBEndpoint endpoint = findEndpoint(deviceInterface);
                if (endpoint == null) {
                    throw new IllegalStateException("No suitable endpoint located on USB device" + _name);
                }

                // One 8-byte buffer, reused for every read, so each report overwrites the last.
                final byte[] report = new byte[HID_SIZE_BLOCK];
                String cardNo = "";

                // Set after each completed number; the next appended character first resets the
                // buffer, and meanwhile the log shows empty brackets.
                boolean isNewCard = false;
                int interruptPoll = _cardPollTime;
                // Counts reports since the last completed number, leaving out skipped leading
                // blanks; both the interrupt limit and the switch to blocking read depend on it.
                int interruptNo = 0;

                logger.info("Begin waiting for swipes, poll time: " + interruptPoll);

                for (int iteration = 0; !shutdownRequested; iteration++) {
                    // Iterations include timed-out reads, because continue still runs iteration++;
                    // an idle reader at a 300 ms poll time logs about every 1000 × 300 ms = 300 s.
                    if (iteration % 1000 == 0) {
                        logger.info("Monitoring card reader: " + _name + " iteration: " + iteration);
                    }

                    final long startTime = System.currentTimeMillis();
                    long elapsedTime;
                    try {
                        endpoint.interruptRead(report, interruptPoll);
                        final long endTime = System.currentTimeMillis();
                        // The first counted report of a number gets 0 because only gaps between
                        // characters matter; the value is used only for logging.
                        elapsedTime = interruptNo == 0 ? 0 : endTime - startTime;
                    } catch (final JNIUSBException ex) {
                        // Read timed-out
                        if (ex.getErrNo() == -110) {
                            // ignore
                            continue;
                        }
                        // interruptNo returns to 0 after each completed number, so this switch can
                        // also happen between cards, not only at start-up.
                        if (ex.getErrNo() == -1 && interruptNo == 0) {
                            // A read error before any data has been read: switch to blocking read
                            logger.info("Switching to blocking read after first read error: " + ex);
                            interruptPoll = 0;
                            continue;
                        }
                        logger.info("USB error: " + ex);
                        // Any other error leaves the loop; the outer catch logs it, the interface
                        // is released, the device is closed and the thread ends.
                        throw ex;
                    }

                    // Leading blank reports also do not count toward interruptNo or the interrupt
                    // limit.
                    if (cardNo.length() == 0 && (report[HID_POS_USAGE_ID] == 0 || report[HID_POS_USAGE_ID] == HID_VAL_NEW_LINE)) {
                        // skip empty reports and new lines before any card data
                        continue;
                    }

                    ++interruptNo;
                    // useful for debugging:
                    logger.info("Read #" + StringUtils.padInt(interruptNo, 3) + " "
                            + StringUtils.padLong(elapsedTime, 3) +
                            StringUtils.bytesToHex(report, '-') +
                            " [" + (isNewCard ? "" : cardNo) + "]");

                    synchronized (this) {
                        // Usage ID 0 after data has started is counted but adds no character.
                        if (report[HID_POS_USAGE_ID] != 0) {

                            // Example: on the 1001st counted report a non-zero usage ID ends the
                            // number instead of being appended, and that report's character is
                            // dropped.
                            final boolean exceededMaxInterrupts = interruptNo > MAX_INTERRUPT_LIMIT;

                            if (report[HID_POS_USAGE_ID] != HID_VAL_NEW_LINE && !exceededMaxInterrupts) {

                                if (isNewCard) {
                                    cardNo = "";
                                    isNewCard = false;
                                }

                                // Only a modifier byte exactly equal to HID_VAL_SHIFT picks the
                                // shifted table; any other modifier value maps through the plain
                                // table.
                                if (report[HID_POS_SHIFT] == HID_VAL_SHIFT) {
                                    cardNo += hidShiftKeys[report[HID_POS_USAGE_ID]];
                                } else {
                                    cardNo += hidKeys[report[HID_POS_USAGE_ID]];
                                }

                            } else {
                                if (cardNo.length() == 0) {
                                    // Leaving the synchronized block through continue releases the
                                    // monitor as usual.
                                    continue;
                                }

                                ++swipeCount;
                                logger.info(this + ": Obtained card number #" + swipeCount + " : " + cardNo + " after "
                                        + interruptNo + " interrupts"
                                        + (exceededMaxInterrupts ? " (exceeded interrupt limit)" : ""));

                                setCardNo(cardNo);
                                cardNo = ""; // next char will be the start of a new card number
                                isNewCard = true;

                                // Resetting lets the next card's interrupt limit and blocking-read
                                // switch count from zero.
                                interruptNo = 0; // reset

                            }
                        }
                    }
                }

            } finally {
                logger.info("Release USB interface: " + toString(deviceInterface.getDescriptor()));
                deviceInterface.releaseInterface();
            }
        } catch (final Throwable e) {
            // Every failure, including the IllegalStateException for a missing interface or
            // endpoint, ends up here and stops monitoring after it is logged.
            logger.log(Level.SEVERE, "Failed while monitoring: " + e, e);
        } finally {
            logger.info("Close USB device: " + device);
            closeDevice(device);
        }

        logger.info(this + ": Stop monitoring reader: " + _name);
    }

    /**
     * Throws IllegalArgumentException when USBCore returns no device info for the IDs.
     */
    static USBDevice findDevice(final int vendorId, final int productId) {
        logger.info("findDevice: vendorId=" + vendorId + ", producitId=" + productId);
        final USBDeviceInfo deviceInfo = USBCore.findDevice(vendorId, productId);
        if (deviceInfo == null) {
            throw new IllegalArgumentException("USB device not found - VID: " + vendorId + ", PID: " + productId);
        }

        return new USBDevice(deviceInfo);
    }

    /**
     * Closes only an open device and swallows JNIUSBException, so cleanup in a finally block never
     * throws from here.
     */
    static void closeDevice(final USBDevice device) {
        try {
            if (device.IsOpenDevice()) {
                logger.info("Close USB device: " + device.getName());
                device.close();
            }
        } catch (final JNIUSBException e) {
            // NOP
        }
    }

    /**
     * The device is opened and reset before the interface search. If none is found, null is
     * returned with the device still open; run then throws, and its finally closes the device.
     */
    USBInterface configureDevice(final USBDevice device) throws JNIUSBException {
        logger.info("Open device: " + device.getName());
        device.open();
        device.reset();

        final USBInterface deviceInterface = findInterface(device);
        if (deviceInterface != null) {
            logger.info("Claim interface: " + toString(deviceInterface.getDescriptor()));
            deviceInterface.claimInterface();
        }

        return deviceInterface;
    }

    static String toString(final USBInterfaceDescriptor descriptor) {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("bIntefaceNumber: ").append(descriptor.getBInterfaceNumber()).append(", ");
        sb.append("bInterfaceClass: ").append(descriptor.getBInterfaceClass()).append(", ");
        sb.append("bInterfaceSubClass: ").append(descriptor.getBInterfaceSubClass()).append(", ");
        sb.append("bInterfaceProtocol: ").append(descriptor.getBInterfaceProtocol()).append(", ");
        sb.append("bNumEndpoints: ").append(descriptor.getBNumEndpoints());
        return sb.toString();
    }

    /**
     * Walks configurations, then interfaces, then alternate settings, and the first HID-class
     * descriptor wins. Each configuration is set before it is scanned, so the device is left on
     * the configuration that holds the result, or on the last one if none matched.
     */
    static USBInterface findInterface(final USBDevice device) throws JNIUSBException {
        for (final Iterator configIterator = device.getConfigurations().iterator(); configIterator.hasNext();) {
            final USBConfigDescriptor config = (USBConfigDescriptor) configIterator.next();
            device.setConfiguration(config);
            for (final Iterator interfaceIterator = config.getInterfaces().iterator(); interfaceIterator.hasNext();) {
                final USBInterfaceInfo interfaceInfo = (USBInterfaceInfo) interfaceIterator.next();
                for (final Iterator descriptorIterator = interfaceInfo.getAltsettings().iterator(); descriptorIterator
                        .hasNext();) {
                    final USBInterfaceDescriptor interfaceDescriptor =
                            (USBInterfaceDescriptor) descriptorIterator.next();
                    logger.info("Checking interface: " + toString(interfaceDescriptor));
                    if (interfaceDescriptor.getBInterfaceClass() == HID_INTERFACE_CLASS) {
                        logger.info("Found HID interface descriptor on device: " + device.getName());
                        return device.getInterface(interfaceDescriptor);
                    }
                }
            }
        }
        logger.warning("Unable to find HID interface on device: " + device.getName());
        return null;
    }

    static String toString(final USBEndpointDescriptor descriptor) {
        final StringBuilder sb = new StringBuilder(100);
        sb.append("bDescriptorType: ").append(descriptor.getBDescriptorType()).append(", ");
        sb.append("bEndpointAddress: ").append(descriptor.getBEndpointAddress()).append(", ");
        sb.append("bmAttributes: ").append(descriptor.getBmAttributes()).append(", ");
        sb.append("bInterval: ").append(descriptor.getBInterval()).append(", ");
        sb.append("wMaxPacketSize: ").append(descriptor.getWMaxPacketSize());
        return sb.toString();
    }

    /**
     * Returns the first endpoint that passes isInputEndpoint, or null when none does.
     */
    static USBEndpoint findEndpoint(final USBInterface deviceInterface) {
        for (int i = 0; i < deviceInterface.getEndpoints().size(); i++) {
            final USBEndpoint endpoint = deviceInterface.getEndpoint(i);
            final USBEndpointDescriptor endpointDescriptor = endpoint.getDescriptor();
            logger.info("Checking endpoint is input capable: " + toString(endpointDescriptor));
            if (isInputEndpoint(endpointDescriptor)) {
                logger.info("Endpoint #" + i + " is input capable");
                return endpoint;
            }
        }
        logger.warning("None of the " + deviceInterface.getEndpoints().size() + " are input capable on interface: "
                + deviceInterface.getDescriptor().getBInterfaceNumber());
        return null;
    }

    /**
     * Example: bmAttributes 0x03 with address 0x81 gives true; the same attributes with address
     * 0x01 give false.
     */
    static boolean isInputEndpoint(final USBEndpointDescriptor endpointDescriptor) {
        /*
         * Check for an INTERRUPT IN endpoint: - Bit #0-1 of Bmm Attributes specify the transfer type - Bit #7 of B
         * EndpointAddress indicates direction where "1" means "IN"
         */
        return ((endpointDescriptor.getBmAttributes() & 0x03) == 0x03) && ((endpointDescriptor.getBEndpointAddress() & 0x80) == 0x80);
    }

    private void initDevice(final USBDevice device) {
        logger.info("initDevice");
        try {
            USBDeviceRequest request = new USBDeviceRequest(0x21, HID_REQ_SET_PROTOCOL, 0x01, 0x00, 0);
            device.controlMessage(request);
            request = new USBDeviceRequest(0x21, HID_REQ_SET_IDLE, 0x00, 0x00, 0);
            device.controlMessage(request);
        } catch (final JNIUSBException ex) {
            logger.log(Level.ALL, _name + ": Failed to initialise USB device: " + ex);
        }
    }

    /*
     * HID usage ID to character mappings, without and with the shift modifier.
     */
    private static final char[] hidKeys = {
            0, 0, 0, 0, 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l',
            'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '1', '2',
            '3', '4', '5', '6', '7', '8', '9', '0', '\n', 0x1b, '\b', '\t', ' ', '-', '=', '[',
            ']', '\\', '#', ';', '\'', '`', ',', '.', '/'
    };

    private static final char[] hidShiftKeys = {
            0, 0, 0, 0, 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L',
            'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '!', '@',
            '#', '$', '%', '^', '&', '*', '(', ')', '\n', 0x1b, '\b', '\t', ' ', '_', '+', '{',
            '}', '|', '~', ':', '"', '~', '<', '>', '?'
    };

    /**
     * Report layout read by run: an 8-byte buffer with the modifier byte at index 0 and the usage
     * ID at index 2; usage ID HID_VAL_NEW_LINE ends a card number.
     */
    static final char HID_SIZE_BLOCK = 0x08;
    static final char HID_POS_SHIFT = 0x00;
    static final char HID_POS_USAGE_ID = 0x02;
    static final char HID_VAL_NEW_LINE = 0x28;
    static final char HID_VAL_SHIFT = 0x02;

    static final byte HID_DESCRIPTOR = (byte) 0x21;
    static final byte HID_REQ_GET_REPORT = 0x01;
    static final byte HID_REQ_GET_IDLE = 0x02;
    static final byte HID_REQ_GET_PROTOCOL = 0x03;
    static final byte HID_REQ_SET_REPORT = 0x09;
    static final byte HID_REQ_SET_IDLE = 0x0a;
    static final byte HID_REQ_SET_PROTOCOL = 0x0b;

}
