/*
 * Registers a smart-card service factory for USB HID cards. The constructor maps the key
 * SmartCardServiceFactory.HID to the UsbHidCardFactorySpi class name, and getService hands out a
 * factory service only for cards that are UsbHidCard instances.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardServiceProvider;

import java.util.logging.Logger;

public class UsbHidCardServiceProvider extends SmartCardServiceProvider {

    private static final Logger logger = Logger.getLogger(UsbHidCardServiceProvider.class.getName());

    private static final long serialVersionUID = 1L;

    static final String NAME = "UsbHidCardServiceProvider";
    /**
     * Taken from UsbHidProvider, so both report the same version.
     */
    static final double VERSION = UsbHidProvider.VERSION;
    static final String TYPE = "";
    static final String INFO = "PaperCut HID Card Service Provider";
    static final String KEY = "SmartCardServiceFactory.HID";

    public UsbHidCardServiceProvider() {
        super(NAME, VERSION, INFO);
        put(KEY, UsbHidCardFactorySpi.class.getName());
    }

    @Override
    public boolean isAccept(final Card card) {
        // instanceof also rejects a null card.
        return card instanceof UsbHidCard;
    }

    @Override
    public com.fujifilm.fb.xcp.java.security.Provider.Service getService(final Card card) {
        // Rejected cards are logged and get null, so callers must check for it.
        if (isAccept(card)) {
            logger.info("Card accepted: " + card);
            return com.fujifilm.fb.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory",
                    TYPE);
        }
        logger.warning("Card not accepted: " + card);
        return null;
    }

}
