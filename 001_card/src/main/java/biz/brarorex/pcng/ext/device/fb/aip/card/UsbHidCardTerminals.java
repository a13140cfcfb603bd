/*
 * Wraps one USB device as a card terminal collection that always holds exactly one
 * UsbHidCardTerminal, built in the constructor, which also starts that terminal's reader thread.
 * The terminal name and the logged device id both come from the descriptor's vendor and product
 * ids plus the friendly name looked up in UsbHidProvider's reader table. The list is fixed after
 * construction, so list only answers for State.ALL and waitForChange never reports a change.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardio.CardTerminal;
import com.fujifilm.fb.xcp.smartcardio.CardTerminals;
import com.brarorex.embedded.fb.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * The {@code CardTerminals} implementation for accessing card terminals
 * over USB via the HID protocol.
 */
public class UsbHidCardTerminals extends CardTerminals {
    private static final Logger logger = Logger.getLogger(UsbHidCardTerminals.class.getName());

    /**
     * Filled once in the constructor and never changed afterwards; list hands out this same list
     * object.
     */
    private final List<CardTerminal> _terminals = new ArrayList<>();

    public UsbHidCardTerminals(USBDeviceInfo usbDeviceInfo) {
        final String usbDeviceId = getUsbDeviceId(usbDeviceInfo);
        logger.info("Connect to USB Device: " + usbDeviceInfo);
        logger.info("USB/HID reader connected: " + usbDeviceId);
        _terminals.add(new UsbHidCardTerminal(usbDeviceInfo, makeTerminalName(usbDeviceInfo)));
        logger.info("Created card terminals: " + this);
    }

    static String makeTerminalName(USBDeviceInfo usbDeviceInfo) {
        // The vendor and product ids become four lowercase hex digits each, so vendor 0x9d8 and
        // product 0x410 give "HID_09d8:0410_" followed by the friendly name with spaces turned
        // into underscores, e.g. "Foo Bar" becomes "Foo_Bar".
        return "HID_" + getUsbIdentifier(usbDeviceInfo) + '_' + getFriendlyName(usbDeviceInfo).replace(' ', '_');
    }


    static String getUsbDeviceId(USBDeviceInfo usbDeviceInfo) {
        return getUsbIdentifier(usbDeviceInfo) + " - " + getFriendlyName(usbDeviceInfo);
    }

    static String getUsbIdentifier(USBDeviceInfo usbDeviceInfo) {
        return StringUtils.leftPad(Integer.toHexString(usbDeviceInfo.getDescriptor().getIdVendor()), 4, '0') + ':' + StringUtils.leftPad(Integer.toHexString(usbDeviceInfo.getDescriptor().getIdProduct()), 4, '0');
    }

    static String getFriendlyName(USBDeviceInfo usbDeviceInfo) {
        // Returns null for a device whose ids are not in the provider's table.
        return UsbHidProvider.getFriendlyName(usbDeviceInfo.getDescriptor().getIdVendor(), usbDeviceInfo.getDescriptor().getIdProduct());
    }

    @Override
    public List list(State state) throws CardException {
        // Any state other than ALL, including a request for terminals with a card present, gets
        // null rather than an empty list.
        if (State.ALL.equals(state))
            return _terminals;
        return null;
    }

    @Override
    public boolean waitForChange(long timeout) throws CardException {
        logger.info("waitForChange: " + timeout);
        try {
            // Terminals are added only in the constructor, so this just sleeps for the given
            // milliseconds, or until interrupted, and always reports no change.
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            logger.warning("Interrupted in waitForChange: " + e);
            // Restores the interrupt status cleared by sleep, so the caller can still see the
            // interrupt after the false result.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    @Override
    public String toString() {
        return "UsbCardTerminals{" +
                "_terminals=" + _terminals +
                '}';
    }
}
