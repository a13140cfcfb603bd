/*
 * Registers a terminal provider whose "TerminalFactory.HID" entry names UsbHidTerminalFactorySpi,
 * and copies the supported reader table into the provider's own entries. The static table
 * describes each reader by an index i and six keys: FriendlyName, Type, VendorID, ProductID,
 * InterfaceClass and InterfaceSubClass, all under "TerminalFactory.HID.". getFriendlyName matches
 * a device's numeric ids against this table, and UsbHidCardTerminals uses the result to name
 * terminals. listUsbDevices only logs what is on each bus and changes no state.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.jniusb.USBBusInfo;
import com.fujifilm.fb.xcp.jniusb.USBCore;
import com.fujifilm.fb.xcp.jniusb.USBDeviceDescriptor;
import com.fujifilm.fb.xcp.jniusb.USBDeviceInfo;
import com.brarorex.embedded.fb.plugin.XCPProvider;
import com.brarorex.embedded.fb.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class UsbHidProvider extends XCPProvider {
    private static final Logger logger = Logger.getLogger(UsbHidProvider.class.getName());
	private static final long serialVersionUID = -1;
	
	static final String TYPE = "HID";
    static final String KEY = "TerminalFactory." + TYPE;
    static final String NAME = UsbHidProvider.class.getSimpleName();
    static final String INFO = "PaperCut HID Card Reader Terminal Provider";
    /**
     * The version comes from the plugin's properties for this class, with 1.0 passed as the
     * fallback.
     */
    static final double VERSION = getPluginVersion(getPluginProperties(UsbHidProvider.class), 1.0);
    /**
     * Static fields and the static block run before any constructor, so the table is complete by
     * the time putAll copies it.
     */
    static final Map<String, String> CARD_READERS = new HashMap<String, String>();

    /**
     * A list of supported card readers. To support an additional card reader, add the
     * VendorID and ProductId to the CARD_READERS map.
     */

    static {
        // Elatec TWN3
        CARD_READERS.put(KEY + ".FriendlyName.0", "Elatec TWN3");
        // Type is either "Contactless" or "Contact" in this table; VendorID and ProductID are "0x"
        // plus four hex digits, the form getFriendlyName builds for comparison.
        CARD_READERS.put(KEY + ".Type.0", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.0", "0x09d8");
        CARD_READERS.put(KEY + ".ProductID.0", "0x0310");
        CARD_READERS.put(KEY + ".InterfaceClass.0", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.0", "0x01");
        // Elatec TWN4
        CARD_READERS.put(KEY + ".FriendlyName.1", "Elatec TWN4");
        CARD_READERS.put(KEY + ".Type.1", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.1", "0x09d8");
        CARD_READERS.put(KEY + ".ProductID.1", "0x0410");
        CARD_READERS.put(KEY + ".InterfaceClass.1", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.1", "0x01");
        // RFIdeas pcProx/AirID
        CARD_READERS.put(KEY + ".FriendlyName.2", "RFIdeas pcProx/AirID");
        CARD_READERS.put(KEY + ".Type.2", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.2", "0x0c27");
        CARD_READERS.put(KEY + ".ProductID.2", "0x3bfa");
        CARD_READERS.put(KEY + ".InterfaceClass.2", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.2", "0x01");
        // RFIdeas Playback
        CARD_READERS.put(KEY + ".FriendlyName.3", "RFIdeas Playback");
        CARD_READERS.put(KEY + ".Type.3", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.3", "0x0c27");
        CARD_READERS.put(KEY + ".ProductID.3", "0x3cfa");
        CARD_READERS.put(KEY + ".InterfaceClass.3", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.3", "0x01");
        // RFIdeas pcSwipe
        CARD_READERS.put(KEY + ".FriendlyName.4", "RFIdeas pcSwipe");
        CARD_READERS.put(KEY + ".Type.4", "Contact");
        CARD_READERS.put(KEY + ".VendorID.4", "0x0c27");
        CARD_READERS.put(KEY + ".ProductID.4", "0x1000");
        CARD_READERS.put(KEY + ".InterfaceClass.4", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.4", "0x01");
        // MagTek Mini
        CARD_READERS.put(KEY + ".FriendlyName.5", "MagTek Mini");
        CARD_READERS.put(KEY + ".Type.5", "Contact");
        CARD_READERS.put(KEY + ".VendorID.5", "0x0801");
        CARD_READERS.put(KEY + ".ProductID.5", "0x0001");
        CARD_READERS.put(KEY + ".InterfaceClass.5", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.5", "0x01");
        // OmniKey 5427
        CARD_READERS.put(KEY + ".FriendlyName.6", "OmniKey 5427");
        CARD_READERS.put(KEY + ".Type.6", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.6", "0x076b");
        CARD_READERS.put(KEY + ".ProductID.6", "0x5428");
        CARD_READERS.put(KEY + ".InterfaceClass.6", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.6", "0x00");
        // Honeywell Orbit
        CARD_READERS.put(KEY + ".FriendlyName.7", "Honeywell Orbit");
        CARD_READERS.put(KEY + ".Type.7", "Contact");
        CARD_READERS.put(KEY + ".VendorID.7", "0x0c2e");
        CARD_READERS.put(KEY + ".ProductID.7", "0x0204");
        CARD_READERS.put(KEY + ".InterfaceClass.7", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.7", "0x01");
        // OmniKey 5127
        CARD_READERS.put(KEY + ".FriendlyName.8", "OmniKey 5127");
        CARD_READERS.put(KEY + ".Type.8", "Contactless");
        CARD_READERS.put(KEY + ".VendorID.8", "0x076b");
        CARD_READERS.put(KEY + ".ProductID.8", "0x5128");
        CARD_READERS.put(KEY + ".InterfaceClass.8", "0x03");
        CARD_READERS.put(KEY + ".InterfaceSubClass.8", "0x00");
    }

    /**
     * Rebuilds each id in the table's text form so a plain string comparison can be used instead
     * of parsing every table entry.
     */
    static String getFriendlyName(int vid, int pid) {
        // For example vid 0x76b becomes "0x076b"; Integer.toHexString writes lowercase, and the
        // comparison below ignores case, so "0x076B" in the table would also match.
        final String vendorId = "0x" + StringUtils.leftPad(Integer.toHexString(vid), 4, '0');
        final String productId = "0x" + StringUtils.leftPad(Integer.toHexString(pid), 4, '0');

        // The bound is the number of map entries, not readers: nine readers with six keys each
        // give 54, so indices 0 to 53 are probed; for indices past 8 the lookups return null and
        // equalsIgnoreCase(null) is false, so they never match.
        for (int i = 0; i < CARD_READERS.size(); i++) {
            String matchVendorId = CARD_READERS.get(KEY + ".VendorID." + i);
            String matchProductId = CARD_READERS.get(KEY + ".ProductID." + i);
            // The first index whose vendor and product ids both match wins; a later entry with the
            // same ids is never reached.
            if (vendorId.equalsIgnoreCase(matchVendorId) && productId.equalsIgnoreCase(matchProductId))
                return CARD_READERS.get(KEY + ".FriendlyName." + i);
        }

        // Unknown devices get null, which callers receive as the friendly name.
        return null;
    }

    public UsbHidProvider() {
        super(NAME, VERSION, INFO);
        // Maps the service key to the factory class name as text; the class itself is not loaded
        // here.
        put(KEY, UsbHidTerminalFactorySpi.class.getName());
        // Adds every reader key, so the table is also readable through the provider's entries.
        putAll(CARD_READERS);
        logger.info("Initialized provider: " + getInfo());
    }

    static void listUsbDevices() {
        logger.info("*** BEGIN USB BUS SCAN ***");
        List busList = USBCore.getBusses();
        // Bus and device numbers are 1-based counters in iteration order, not addresses read from
        // the hardware.
        int busNo = 0;
        for (Object aBusList : busList) {
            USBBusInfo usbBusInfo = (USBBusInfo) aBusList;
            Iterator devices = usbBusInfo.getDevices().iterator();
            busNo++;
            // Restarted for each bus, so device numbers begin again at 1 on every bus.
            int deviceNo = 0;
            while (devices.hasNext()) {
                USBDeviceInfo usbDeviceInfo = (USBDeviceInfo) devices.next();
                USBDeviceDescriptor usbDeviceDescriptor = usbDeviceInfo.getDescriptor();
                // Ids are logged as bare hex without padding, so 0x9d8 shows as "9d8", unlike the
                // four-digit form in getUsbIdentifier.
                logger.info("Bus " + busNo + ", Device " + (++deviceNo) + ": " + Integer.toHexString(usbDeviceDescriptor.getIdVendor()) + ':' + Integer.toHexString(usbDeviceDescriptor.getIdProduct()));
            }
        }
        logger.info("*** END USB BUS SCAN ***");
    }
}
