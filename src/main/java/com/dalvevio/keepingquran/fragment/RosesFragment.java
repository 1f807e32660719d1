/*
 * Shows the daily roses settings: a radio choice between starting at page 1 and starting from a
 * typed page, plus a button that opens NoficationActivity with the Roses action. Both the choice
 * and the start page are kept in the "KeepinQuranShared" preferences under "radioGroup" and
 * "fromPage". onResume restores them and attaches listeners that check the typed page against
 * 1..604 when focus leaves the field and that save on a radio change. onPause saves a typed page
 * while radio_ninjas is checked.
 */
package com.dalvevio.keepingquran.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.activity.NoficationActivity;

public class RosesFragment extends Fragment {
    private EditText pageInput;
    private RadioGroup lactateRadioGroup;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fr_roses_daily, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These fields are set here and read in onResume and onPause, which run after this method.
        preferences = getActivity().getSharedPreferences("KeepinQuranShared", Context.MODE_PRIVATE);
        pageInput = (EditText) getActivity().findViewById(R.id.fromPage);
        lactateRadioGroup = (RadioGroup) getActivity().findViewById(R.id.lactate_radio);
        ((Button)getActivity().findViewById(R.id.startRoses)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NoficationActivity.class);
                // The action string is the only data the intent carries.
                intent.setAction("com.dalvevio.keepingquran.Roses");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        try {
            // The page is saved on pause only under radio_ninjas. Parsing turns text like "007"
            // into "7". Text that is not a number, or a page outside 1..604, throws
            // NumberFormatException, which is a RuntimeException, so the valueEror toast shows and
            // nothing is saved.
            if (lactateRadioGroup.getCheckedRadioButtonId() == R.id.radio_ninjas) {
                int page = Integer.parseInt(pageInput.getText().toString());
                if (page > 604 || page < 1)
                    throw new NumberFormatException();
                preferences.edit().putString("fromPage", "" + page).apply();
            }
        } catch (RuntimeException e) {
            Toast.makeText(getView().getContext(), getString(R.string.valueEror), Toast.LENGTH_LONG).show();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // If no page has been saved, the field falls back to "1".
        pageInput.setText(preferences.getString("fromPage", "1"));
        pageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                try {
                    // The page is checked only when focus leaves the field. The text is parsed
                    // once for each bound, and any text that is not a number lands in the catch
                    // below.
                    if (!hasFocus && (Integer.parseInt(pageInput.getText().toString()) > 604 || Integer.parseInt(pageInput.getText().toString()) < 1)) {
                        // Out-of-range text is replaced by the last saved page; typing 700, for
                        // example, restores whatever "fromPage" held, or "1".
                        pageInput.setText(preferences.getString("fromPage", "1"));
                        Toast.makeText(getView().getContext(), getString(R.string.frompagetext) + "604", Toast.LENGTH_LONG).show();
                    }
                } catch (NumberFormatException e) {
                    pageInput.setText(preferences.getString("fromPage", "1"));
                    Toast.makeText(getView().getContext(), getString(R.string.frompagetext) + "604", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The checked radio id itself is stored as an int, and radio_pirates is the default when
        // nothing is saved.
        lactateRadioGroup.check(preferences.getInt("radioGroup", R.id.radio_pirates));
        if (lactateRadioGroup.getCheckedRadioButtonId() == R.id.radio_pirates) {
            // Under radio_pirates the page field cannot take focus by touch, so the fixed start
            // page is not edited.
            pageInput.setFocusableInTouchMode(false);
        }
        lactateRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every change saves the new choice first, then the case below adjusts the page
                // field.
                preferences.edit().putInt("radioGroup", checkedId).apply();
                switch (checkedId) {
                    case R.id.radio_pirates:
                        // Choosing radio_pirates resets the saved start page to 1.
                        preferences.edit().putString("fromPage", "1").apply();
                        pageInput.setFocusable(false);
                        pageInput.setFocusableInTouchMode(false);
                        break;
                    case R.id.radio_ninjas:
                        pageInput.setFocusableInTouchMode(true);
                        pageInput.setFocusable(true);
                        // Choosing radio_ninjas saves the field's current text as is, without the
                        // range check that onPause applies.
                        preferences.edit().putString("fromPage", pageInput.getText().toString()).apply();
                        break;
                }
            }
        });
        super.onResume();
    }
}
