/*
 * Builds the smart-card services for one UsbHidCard and passes disconnect requests through to it.
 * The card arrives as a plain Object, and getSmartCardServices wraps it in a new
 * UsbHidSmartCardService on every call.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardException;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardService;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardServiceFactorySpi;

import java.util.logging.Logger;

public class UsbHidCardFactorySpi extends SmartCardServiceFactorySpi {

    private static final Logger logger = Logger.getLogger(UsbHidCardFactorySpi.class.getName());

    private final UsbHidCard card;

    public UsbHidCardFactorySpi(final Object object) {
        // The argument must be a UsbHidCard; anything else fails here with ClassCastException.
        card = (UsbHidCard) object;
    }

    @Override
    public SmartCardService[] getSmartCardServices() throws SmartCardException {
        return new SmartCardService[]{
            new UsbHidSmartCardService(card)
        };
    }

    @Override
    public void disconnect(final boolean state) throws SmartCardException {
        // Only true disconnects the card; a CardException is logged and rethrown as
        // SmartCardException with the original as its cause.
        if (state) {
            try {
                card.disconnect(true);
            } catch (final CardException e) {
                logger.severe("Card disconnection failed: " + e);
                throw new SmartCardException("Card disconnection failed", e);
            }
        }
    }

}
