/*
 * Tells the user that caller ID cannot be activated yet and puts the "remainingCredits" argument
 * into the layout's text. The earn-credits button closes the screen with RESULT_OK.
 */
package com.veldatro.android.fragments.callerid;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldatro.android.R;

public class NotAllowedCallerIdFragment extends Fragment {
    public static final String TAG = "NotAllowedCallerIdFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_not_allowed_caller_id, container, false);

        TextView tv = (TextView) view.findViewById(R.id.activate_caller_id);
        Bundle bundle = getArguments();
        // Replaces the literal "%s" in the layout text. For example, "need %s credits" with "5"
        // becomes "need 5 credits". The argument must be present, because String.replace does not
        // accept a null replacement.
        tv.setText(tv.getText().toString().replace("%s", bundle.getString("remainingCredits")));


        view.findViewById(R.id.earnCredits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the activity is embedded in a parent, the parent receives RESULT_OK and
                // this activity finishes. Otherwise the activity sets the result on itself and
                // closes through back-press handling.
                if( getActivity().getParent() != null) {
                    getActivity().getParent().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().onBackPressed();
                }

            }
        });

        return view;
    }
}
