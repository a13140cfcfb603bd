/*
 * Immutable set of per-user upper limits, one int per service and colour mode, fixed in the
 * constructor. LoginAccountingModule reads these fields when it builds its upper-limit collection,
 * and passes each one on only when the matching permission allows that mode.
 */
package com.brarorex.embedded.fb.accounting;

/**
 * User limits.
 */
public class Limits {

    /**
     * Feeds both the full-colour and the limited-colour copy limit rows, because there is no
     * separate limited-colour copy count.
     */
    public final int colorCopies;
    public final int monoCopies;
    public final int colorScans;
    public final int monoScans;
    public final int faxes;
    public final int ifaxes;
    /**
     * Likewise feeds both the full-colour and the limited-colour print limit rows.
     */
    public final int colorMediaPrints;
    public final int monoMediaPrints;

    public Limits(int colorCopies, int monoCopies, int colorScans, int monoScans, int faxes, int ifaxes, int colorMediaPrints, int monoMediaPrints) {
        this.colorCopies = colorCopies;
        this.monoCopies = monoCopies;
        this.colorScans = colorScans;
        this.monoScans = monoScans;
        this.faxes = faxes;
        this.ifaxes = ifaxes;
        this.colorMediaPrints = colorMediaPrints;
        this.monoMediaPrints = monoMediaPrints;
    }

    @Override
    public String toString() {
        return "Limits{" +
                "colorCopies=" + colorCopies +
                ", monoCopies=" + monoCopies +
                ", colorScans=" + colorScans +
                ", monoScans=" + monoScans +
                ", faxes=" + faxes +
                ", ifaxes=" + ifaxes +
                ", colorMediaPrints=" + colorMediaPrints +
                ", monoMediaPrints=" + monoMediaPrints +
                '}';
    }
}
