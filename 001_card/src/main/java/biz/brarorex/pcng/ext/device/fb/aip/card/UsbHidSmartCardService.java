/*
 * Turns the card number read by the terminal's reader thread into authentication data. The number
 * is copied once at construction, so later reads by the reader thread do not change what an
 * existing service returns. getAuthInfos offers one user id entry of type "HID" holding the first
 * 32 characters, while getUniqueId gives "X" followed by whatever lies beyond those 32 characters.
 * The name and attributes come from the wrapped card.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.smartcardservice.AuthCardService;
import com.fujifilm.fb.xcp.smartcardservice.AuthInfo;
import com.fujifilm.fb.xcp.smartcardservice.CardServiceAttributes;
import com.fujifilm.fb.xcp.smartcardservice.SmartCardException;
import com.fujifilm.fb.xcp.smartcardservice.UserIdAuthInfo;
import com.brarorex.embedded.fb.util.StringUtils;

import java.util.logging.Logger;

public class UsbHidSmartCardService implements AuthCardService {
    private static final Logger logger = Logger.getLogger(UsbHidSmartCardService.class.getName());
    static final int CARD_ID_MAX_LENGTH = 32;
    static final String DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID = "X";

    final UsbHidCard card;
    final String readCardNum;


    public UsbHidSmartCardService(UsbHidCard card) {
        this.card = card;
        // Snapshot of the reader's number at the moment this service is created.
        readCardNum = card.getCardTerminal().getCardReader().getCardNo();
        logger.info("Create card service: " + this);
    }

    public AuthInfo[] getAuthInfos() throws SmartCardException {
        UserIdAuthInfo userIdAuthInfo = new UserIdAuthInfo() {
            public String getName() {
                // Computed on every call from the stored snapshot, not from the reader.
                final String cardId = getCardId(true);
                logger.info("getName: " + cardId);
                return cardId;
            }
            public String getType() {
                return UsbHidProvider.TYPE;
            }
        };
        return new AuthInfo[] {userIdAuthInfo};
    }

    public String getName() throws SmartCardException {
        return "Service for card: " + card;
    }

    public String getUniqueId() throws SmartCardException {
        final String uniqueID = getCardId(false);
        logger.info("getUniqueID: " + uniqueID);
        return uniqueID;
    }

    // The first CARD_ID_MAX_LENGTH characters form the user id; the unique id is
    // the dummy character followed by any remaining characters.
    String getCardId(boolean requiredValue) {
        // A missing or empty number is treated as "", giving an empty user id and a unique id of
        // just "X".
        final String maybeCardId = StringUtils.defaultIfEmpty(readCardNum, "");
        if (requiredValue) {
            // Example: a 40-character number gives characters 0 to 31 as the user id and "X" plus
            // characters 32 to 39 as the unique id; a number of exactly 32 characters gives the
            // whole number and "X".
            if (maybeCardId.length() > CARD_ID_MAX_LENGTH)
                return maybeCardId.substring(0, CARD_ID_MAX_LENGTH);
            return maybeCardId;
        }
        else {
            if (maybeCardId.length() > CARD_ID_MAX_LENGTH)
                return DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID + maybeCardId.substring(CARD_ID_MAX_LENGTH);
            return DUMMY_CHAR_FOR_EMPTY_UNIQUE_ID;
        }
    }

    public CardServiceAttributes getAttributes() throws SmartCardException {
        return card.getAttributes();
    }

    @Override
    public String toString() {
        return "UsbSmartCardService{" +
                "card=" + card +
                ", readCardNum='" + readCardNum + '\'' +
                '}';
    }
}
