package game;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing service the game sells its items through
 * (item codes 100 to 116). It prices every item but sends nothing: every
 * message answers unpaid.
 */
public class PriceTable {
    public PriceTable(MIDlet midlet, String icon) {
    }

    /** Price of the item in yuan. */
    public int getPrice(int code) {
        return getSmsCount(code) * getSmsPrice(code, 0);
    }

    /** Messages needed to buy the item: two for the full game, one otherwise. */
    public int getSmsCount(int code) {
        return code == 100 ? 2 : 1;
    }

    /** Price in yuan of message smsIndex of the item. */
    public int getSmsPrice(int code, int smsIndex) {
        return 2;
    }

    /** Sends message smsNo of the item; answers whether it was paid: never. */
    public boolean tryBuy(int code, int smsNo, boolean confirm) {
        return false;
    }
}
