/*
 * Builds the card terminals for one detected USB device once in the constructor, which also starts
 * the reader thread, and returns that same instance from every engineTerminals call; the Object
 * argument must be a USBDeviceInfo or the cast fails.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.fujifilm.fb.xcp.smartcardio.CardTerminals;
import com.fujifilm.fb.xcp.smartcardio.TerminalFactorySpi;

import java.util.logging.Logger;

public class UsbHidTerminalFactorySpi extends TerminalFactorySpi {
    private static final Logger logger = Logger.getLogger(UsbHidTerminalFactorySpi.class.getName());
    
	private final CardTerminals _cardTerminals;
	
	public UsbHidTerminalFactorySpi(Object usbDevice) {
        logger.info("XCP detected matching USB device on the bus, initialize terminals...");
        _cardTerminals = new UsbHidCardTerminals((USBDeviceInfo) usbDevice);
    }

	protected CardTerminals engineTerminals() {
        return _cardTerminals;
	}
}
