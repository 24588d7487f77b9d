/*
 * Callback for CardDataView. Both methods take the same card data, amount, currency and
 * description, one for an authorization and one for a charge.
 */
package com.veldatro.android.custom;

public interface CardDataViewListener {

    void makeAuth(String cardNumber, String expiry, String cvv, String holderName, double amount,
                  String currency, String description);

    void makeCharge(String cardNumber, String expiry, String cvv, String holderName, double amount,
                    String currency, String description);
}
