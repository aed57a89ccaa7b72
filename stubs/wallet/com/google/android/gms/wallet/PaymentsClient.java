/*
 * Stand-in for com.google.android.gms.wallet.PaymentsClient of Google Pay (play-services-wallet, not served). Like a
 * device without Google Pay set up, it answers every readiness check with false, so the app never offers Google Pay and
 * no payment is ever made through it.
 */
package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private final int environment;

    PaymentsClient(int environment) {
        this.environment = environment;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(false);
    }
}
