/*
 * A card-entry form that inflates its own layout: three validated text fields, month and year
 * spinners, a total label and a charge button. After inflation, setupView binds the children. A
 * button press validates the fields. If all pass and a listener is set, it passes the normalized
 * card data, the amount from setAmount and the currency to makeCharge.
 */
package com.veldatro.android.custom;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.veldatro.android.R;

public class CardDataView extends LinearLayout {

    private CardDataViewListener cardDataViewListener;
    private FormEditText edtCardNumber;
    private FormEditText edtCardCvv;
    private FormEditText edtCardHolderName;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private double amount;
    private String currency = "USD";

    public CardDataView(Context context) {
        super(context);
    }

    public CardDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext())
                .getLayoutInflater()
                .inflate(R.layout.card_data_view, this);
        setupView();
    }

    private boolean validate() {

        boolean ok = true;
        for (FormEditText field : new FormEditText[]{edtCardNumber, edtCardCvv, edtCardHolderName}) {
            // testValidity is called first so that every field is checked and shows its own error
            // even after an earlier one fails. With ok first, && would skip the remaining fields.
            ok = field.testValidity() && ok;
        }

        return ok;
    }

    private void setupView() {
        edtCardNumber = (FormEditText) findViewById(R.id.edtCardNumber);
        edtCardCvv = (FormEditText) findViewById(R.id.edtCardCvv);
        edtCardHolderName = (FormEditText) findViewById(R.id.edtCardHolderName);
        monthSpinner = (Spinner) findViewById(R.id.month_spinner);
        yearSpinner = (Spinner) findViewById(R.id.year_spinner);
        findViewById(R.id.btnCharge).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validate() && cardDataViewListener != null) {
                    // Spaces are stripped from the card number. The expiry is the month item
                    // followed by the year item without its first two characters. The holder name
                    // is uppercased and the description is empty.
                    cardDataViewListener.makeCharge(
                            edtCardNumber.getText().toString().replaceAll(" ", ""),
                            monthSpinner.getSelectedItem().toString() + yearSpinner.getSelectedItem().toString().substring(2),
                            edtCardCvv.getText().toString(),
                            edtCardHolderName.getText().toString().toUpperCase(),
                            amount,
                            currency,
                            "");
                }

            }
        });
    }

    public void setCardDataViewListener(CardDataViewListener cardDataViewListener) {
        this.cardDataViewListener = cardDataViewListener;
    }

    public void setAmount(double amount) {
        this.amount = amount;
        // The total label exists only after onFinishInflate has added the layout, so this must be
        // called after inflation.
        TextView tv = (TextView) findViewById(R.id.total);
        tv.setText("Order total: $" + amount);
    }
}
