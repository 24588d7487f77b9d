/*
 * Lets the user choose one of three audio codecs with a radio group and applies the choice at
 * once. On creation the stored codec string is mapped to a radio-button id and checked. After
 * that, each change maps the id back to a string, stores it in user data, persists it and passes
 * it to getPjsuaApplication(), but only once the application reports init completed. The menu back
 * button and the system back, through OnBackPressedListener, both return to settings via
 * RootWorkFragment found by tag.
 */
package com.veldatro.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.veldatro.android.MyApplication;
import com.veldatro.android.R;
import com.veldatro.android.listeners.OnBackPressedListener;

public class SelectCodecFragment extends Fragment implements OnBackPressedListener {

    public static final String TAG = "SelectCodecFragment";

    private MyApplication application = MyApplication.getInstance();
    private RootWorkFragment rootWorkFragment;
    private RadioGroup radioGroup;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_select_codec, container, false);
        super.onCreate(savedInstanceState);

        rootWorkFragment = (RootWorkFragment) getActivity().getSupportFragmentManager().findFragmentByTag(RootWorkFragment.TAG);

        view.findViewById(R.id.menu_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootWorkFragment.showSettingsFragment();
            }
        });

        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
        // The stored selection is checked before the listener is attached, so showing it does not
        // trigger a save.
        radioGroup.check(resolveCodecId(MyApplication.getInstance().getUserData().getCodec()));
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Changes made before init completes are not stored, although the radio group
                // still shows the new selection.
                if (application.isInitCompleted()) {
                    String codec = resolveCodecName(radioGroup.getCheckedRadioButtonId());
                    application.getUserData().setCodec(codec);
                    application.saveCodecToStorage(codec);
                    application.getPjsuaApplication().setCodec(codec);
                }
            }
        });

        return view;
    }

    /**
     * Maps a radio id to a codec string in name/clock-rate/channels form, such as "opus/48000/2".
     * Any id other than the three buttons throws IllegalArgumentException.
     */
    public String  resolveCodecName(int id){
        switch (id){
            case R.id.opus:
                return "opus/48000/2";
            case R.id.pcmu:
                return "PCMU/8000/1";
            case R.id.pcma:
                return "PCMA/8000/1";
            default:
                throw new IllegalArgumentException("");
        }
    }

    /**
     * Before init completes this returns the opus button without reading name. After that, name
     * must match one of the three strings exactly, including case, or IllegalArgumentException is
     * thrown.
     */
    public int resolveCodecId(String name){
        if (MyApplication.getInstance().isInitCompleted()) {
            if (name.equals("opus/48000/2")) {
                return R.id.opus;
            }else if (name.equals("PCMU/8000/1")){
                return R.id.pcmu;
            }else if (name.equals("PCMA/8000/1")){
                return R.id.pcma;
            }
            else {
                throw new IllegalArgumentException("");
            }
        } else {
            return R.id.opus;
        }
    }

    @Override
    public void onBackPressed() {
        rootWorkFragment.showSettingsFragment();
    }
}
