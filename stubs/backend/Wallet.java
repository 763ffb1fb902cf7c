// Stand-in for the app's backend server: the masters' wallets, here just each master's cash balance
// (cents) and the debit that the shop's balance channel makes.
package backend;

import java.util.HashMap;
import java.util.Map;

public class Wallet {

    private static Store owner;
    private static final Map<String, Integer> cash = new HashMap<String, Integer>();

    private static void sync() {
        if (owner == Backend.store()) return;
        owner = Backend.store();
        cash.clear();
    }

    public static int cash(String mstid) {
        synchronized (Backend.LOCK) {
            sync();
            return cash.containsKey(mstid) ? cash.get(mstid) : 0;
        }
    }

    /** Back office: sets the master's cash (cents). */
    public static void setCash(String mstid, int cents) {
        synchronized (Backend.LOCK) {
            sync();
            cash.put(mstid, cents);
        }
    }

    /** Takes cents from the master's cash; false (nothing taken) if the cash does not cover it. */
    public static boolean debit(String mstid, int cents) {
        synchronized (Backend.LOCK) {
            int have = cash(mstid);
            if (cents > have) return false;
            cash.put(mstid, have - cents);
            return true;
        }
    }
}
