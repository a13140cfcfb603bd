/*
 * Stands for one numbered channel of a card: it keeps the card it belongs to and the slot that
 * getChannelNumber reports, which UsbHidCard sets to 0 for its basic channel and 1 for its logical
 * channel.
 */
package biz.brarorex.pcng.ext.device.fb.aip.card;

import com.fujifilm.fb.xcp.smartcardio.Card;
import com.fujifilm.fb.xcp.smartcardio.CardChannel;
import com.fujifilm.fb.xcp.smartcardio.CardException;
import com.fujifilm.fb.xcp.smartcardio.CommandAPDU;
import com.fujifilm.fb.xcp.smartcardio.ResponseAPDU;

import java.nio.ByteBuffer;

public class UsbHidCardChannel extends CardChannel {

    private final Card _card;
    private final int _slot;

    /**
     * Card and slot are stored as given, with no check on either.
     */
    public UsbHidCardChannel(final Card card, final int slot) {
        _card = card;
        _slot = slot;
    }

    @Override
    public Card getCard() {
        return _card;
    }

    @Override
    public int getChannelNumber() {
        return _slot;
    }

    @Override
    public ResponseAPDU transmit(final CommandAPDU commandAPDU) throws CardException {
        return null;
    }

    @Override
    public int transmit(final ByteBuffer command, final ByteBuffer response) throws CardException {
        return 0;
    }

    @Override
    public void close() throws CardException {
    }

}
