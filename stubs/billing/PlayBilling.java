// Stand-in for the app store's billing service, which is not rebuilt here: it always answers
// unpaid, and only a test's own call to answerPaidForTests may make it answer paid.
package billing;

import android.content.Context;

/** Answers purchase requests; unpaid unless a test has asked for paid. */
public class PlayBilling {

    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean answerPaid = false;

    private PlayBilling() {
    }

    /** Answers the listener at once: unpaid, unless a test has set paid. */
    public static void launchPurchase(Context context, PurchaseListener listener) {
        listener.onPurchaseResult(answerPaid);
    }

    /** For tests only: sets what later purchases answer. */
    public static void answerPaidForTests(boolean paid) {
        answerPaid = paid;
    }
}
