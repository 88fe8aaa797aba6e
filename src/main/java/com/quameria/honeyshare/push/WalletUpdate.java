/*
 * Applies a wallet push: when all four values from the Bundle are present, they replace those in
 * the stored Wallet, which is saved. Then data_changed is broadcast and a Wallet notification is
 * posted, replacing any earlier one.
 */
package com.quameria.honeyshare.push;

import android.content.Intent;
import android.os.Bundle;

import com.quameria.honeyshare.DashboardActivity;
import com.quameria.honeyshare.HoneyShareApplication;
import com.quameria.honeyshare.data.types.Wallet;

public class WalletUpdate extends PushUpdate {

    private String cashWallet;
    private String currency;
    private String pointWallet;
    private String taskWallet;

    private String notificationText = "Your wallet has been update";

    public WalletUpdate(Bundle in) {
        this.cashWallet = in.getString("cashWallet");
        this.currency = in.getString("currency");
        this.pointWallet = in.getString("pointWallet");
        this.taskWallet = in.getString("taskWallet");
    }

    @Override
    public void update() {
        // A push missing any value is ignored entirely.
        if(cashWallet != null && currency != null && pointWallet != null && taskWallet != null) {
            final Wallet wallet = Wallet.load(HoneyShareApplication.getContext());
            wallet.cashWallet = cashWallet;
            wallet.currency = currency;
            wallet.pointWallet = pointWallet;
            wallet.taskWallet = taskWallet;
            // Saved before the broadcast, so receivers that reload the wallet see the new values.
            wallet.save(HoneyShareApplication.getContext());

            HoneyShareApplication.getContext().sendBroadcast(new Intent("com.quameria.honeyshare.data_changed"));
            PushUpdate.createNotification(HoneyShareApplication.getContext(), DashboardActivity.class,
                    notificationText, PushUpdate.NotificationType.Wallet);
        }
    }

}
