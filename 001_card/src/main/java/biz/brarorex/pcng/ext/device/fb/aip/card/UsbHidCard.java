/*
 * Represents a card on a UsbHidCardTerminal for the smart-card framework. It holds the terminal,
 * an optional ATR, a protocol string and two channels created in the constructor: slot 0 is handed
 * out as the basic channel and slot 1 as the logical channel. After disconnect(true) both channel
 * getters return null.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.smartcardio.ATR;
import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardio.CardChannel;
import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardservice.CardServiceAttributes;

import java.util.logging.Logger;

public class UsbHidCard extends Card {

    private static final Logger logger = Logger.getLogger(UsbHidCard.class.getName());

    private final UsbHidCardTerminal _cardTerminal;
    private final ATR _atr; /* ATR is optional and may be null */
    private final String _protocol;

    /**
     * Non-final because disconnect(true) sets both channels to null.
     */
    private CardChannel _basicChannel;
    private CardChannel _logicalChannel;

    public UsbHidCard(final UsbHidCardTerminal cardTerminal) {
        // Delegates with no ATR and the terminal's wildcard protocol.
        this(cardTerminal, null, UsbHidCardTerminal.PROTOCOL_WILDCARD); // ATR is optional
    }

    public UsbHidCard(final UsbHidCardTerminal cardTerminal, final ATR atr, final String protocol) {
        logger.info("Card on terminal: " + cardTerminal + ", protocol:" + protocol);

        _cardTerminal = cardTerminal;
        _atr = atr;
        _protocol = protocol;
        _basicChannel = new UsbHidCardChannel(this, 0);
        _logicalChannel = new UsbHidCardChannel(this, 1);
    }

    @Override
    public ATR getATR() {
        return _atr;
    }

    @Override
    public String getProtocol() {
        return _protocol;
    }

    @Override
    public CardChannel getBasicChannel() {
        return _basicChannel;
    }

    /**
     * Returns the same slot-1 channel on every call, so all callers share one instance; it is null
     * after disconnect(true).
     */
    @Override
    public CardChannel openLogicalChannel() throws CardException {
        return _logicalChannel;
    }

    @Override
    public void beginExclusive() throws CardException {
    }

    @Override
    public void endExclusive() throws CardException {
    }

    @Override
    public byte[] transmitControlCommand(final int command, final byte[] bytes) throws CardException {
        return new byte[0];
    }

    @Override
    public void disconnect(final boolean state) throws CardException {
        // Only true releases the channels; false leaves both set. A second disconnect(true) finds
        // nulls, which close skips, so it completes without error.
        if (state) {
            close(_basicChannel);
            close(_logicalChannel);
            _basicChannel = null;
            _logicalChannel = null;
        }
    }

    private static void close(final CardChannel channel) throws CardException {
        if (channel != null) {
            channel.close();
        }
    }

    UsbHidCardTerminal getCardTerminal() {
        return _cardTerminal;
    }

    /**
     * A new default attributes object is built on each call; nothing is kept between calls.
     */
    public CardServiceAttributes getAttributes() {
        return new CardServiceAttributes();
    }

    @Override
    public String toString() {
        return "UsbHidCard{"
                + "_cardTerminal=" + _cardTerminal.getName() + '}';
    }

}
