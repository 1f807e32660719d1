/*
 * Lets the user pick a word loaded from the Parse class "translate", choose a language and type a
 * translation, then submits it as a "translation" object with saveEventually. onCreate replaces
 * BaseActivity's content_frame with the translation layout, starts loadWords and wires the
 * spinners and the submit button. loadWords shows a blocking dialog until its background query
 * returns, then installs WordsAdapter on the words spinner. A submission is checked in order: a
 * word is selected, a language other than the prompt is chosen, the input is longer than three
 * characters and the network is connected. The first failed check shows its toast.
 */
package com.dalvevio.keepingquran.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevio.keepingquran.BaseActivity;
import com.dalvevio.keepingquran.R;
import com.dalvevio.keepingquran.util.ConnectionChecker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranslationSugestion extends BaseActivity {
    private Spinner wordsSpinner;
    private TextView translationText;
    private EditText translationInput;
    private Spinner languageSpinner;
    private ProgressDialog loadingDialog;
    /**
     * Stays null until a word query succeeds; the submit handler reads words through it.
     */
    private WordsAdapter wordsAdapter;
    private Button retryButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onTitleSet("TranslationSugestion");

        super.onCreate(savedInstanceState);


        // Clearing content_frame first leaves the translation layout as its only child.
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.content_frame);
        linearLayout.removeAllViews();
        getLayoutInflater().inflate(R.layout.activity_translation, linearLayout);
        getSupportActionBar().setTitle(getResources().getStringArray(R.array.navegationDrawer)[5]);
        wordsSpinner = (Spinner) findViewById(R.id.words);
        loadWords();
        translationText = (TextView) findViewById(R.id.textTrans);

        // The row view comes from WordsAdapter.getView, whose label is text1, so the chosen word
        // is copied into translationText.
        wordsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
                TextView tv = (TextView) view.findViewById(android.R.id.text1 );
                if(tv!=null)
                    translationText.setText(tv.getText().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        languageSpinner = (Spinner) findViewById(R.id.langtranslate);
        translationInput = (EditText)findViewById(R.id.editTexttranslate);

        // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
        // prompt is inserted at position 0. Real languages then sit at positions 1 and up.
        List<String> lang = Arrays.asList(getResources().getStringArray(R.array.languages));
        final ArrayList<String> list = new ArrayList<String>(lang);
        list.add(0,getString(R.string.choseLang));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, list);
        languageSpinner.setAdapter(dataAdapter);

        Button buttonTranslate = (Button)findViewById(R.id.buttontranslate);


        buttonTranslate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSelectedItemPosition is -1 when nothing is selected, for example before the
                // words have loaded.
                if(wordsSpinner.getSelectedItemPosition()>=0){
                    if(languageSpinner.getSelectedItemPosition()>0){
                        // At least four characters are required; "abc" shows the write_words
                        // message.
                        if(translationInput.getText().toString().length()>3){
                            if(ConnectionChecker.isConnected(getApplicationContext(), true)){

                                ParseObject translate = new ParseObject("translation");
                                // Stores a pointer to the selected word object. "lang" is the
                                // spinner position, so the first entry of the languages array is
                                // saved as 1.
                                translate.put("word_id",wordsAdapter.getWord(wordsSpinner.getSelectedItemPosition()));
                                translate.put("lang",languageSpinner.getSelectedItemPosition());
                                translate.put("translation",translationInput.getText().toString());
                                // saveEventually queues the save and sends it when it can; the
                                // input is cleared and thanks shown at once, without waiting for
                                // the result.
                                translate.saveEventually();
                                translationInput.setText("");
                                Toast.makeText(getApplicationContext(),R.string.thanks_translate,Toast.LENGTH_SHORT ).show();
                            }else
                                showMessage(R.string.net_is_not_availble);

                        }else
                            showMessage(R.string.write_words);

                    }else
                        showMessage(R.string.choseLang);


                }else
                    showMessage(R.string.choise_words);
            }
        });

    }


    private void showMessage(int msgId) {

        Toast.makeText(getApplicationContext(),msgId,Toast.LENGTH_SHORT ).show();
    }


    /**
     * Caches the row's label so recycled views skip findViewById.
     */
    public static class ViewHolder {
        TextView label;

    }


    /**
     * Backs the words spinner with the query results; item ids are list positions.
     */
    public class WordsAdapter extends BaseAdapter {

        private final List<ParseObject> words;
        private final LayoutInflater inflater;

        public WordsAdapter(Context context, List<ParseObject> words) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.words = words;
        }

        @Override
        public int getCount() {
            return words.size();
        }

        @Override
        public Object getItem(int position) {
            return getWord(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public ParseObject getWord(int position){
            return words.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // BaseAdapter's default dropdown view also comes from here. Text size 20 is set only
            // when a view is inflated, and recycled views keep it; both branches set the label
            // from the word's "wordes" field.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
                holder.label = (TextView) convertView.findViewById(android.R.id.text1);
                holder.label.setText(words.get(position).getString("wordes"));
                holder.label.setTextSize(20);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.label.setText(words.get(position).getString("wordes"));
            }

            return convertView;
        }
    }

    /**
     * Shows a blocking dialog and fetches at most 1000 active words, oldest first. Retry is
     * enabled only after a failure, and it closes the dialog and reruns this method with a new one.
     */
    private void loadWords() {

        // Cleared so no adapter from an earlier load is used for submissions while a new query
        // runs.
        wordsAdapter = null;


        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.pleas_waite));
        // Back cannot close the dialog, so it leaves only through Cancel, which finishes the
        // activity, a successful load or a retry.
        loadingDialog.setCancelable(false);
        loadingDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                TranslationSugestion.this.finish();
            }
        });
        // An empty listener makes the dialog create the positive button; its real handler is set
        // on the button view after show, since getButton returns null before then.
        loadingDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.try_anthore), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        loadingDialog.show();
        retryButton = loadingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        retryButton.setEnabled(false);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                loadWords();
                retryButton.setEnabled(false);
            }
        });

        // Fetches up to 1000 "translate" rows whose "active" is true, oldest first.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("translate");
        query.whereEqualTo("active",true);
        query.orderByAscending("createdAt");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> words, ParseException e) {

                // Results are applied only while the current loading dialog is showing. After
                // onDestroy sets the field to null, a late response is dropped.
                if (e == null) {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        wordsAdapter = new WordsAdapter(getBaseContext(),words );
                        wordsSpinner.setAdapter(wordsAdapter);
                    }

                } else if (loadingDialog != null && loadingDialog.isShowing())
                    retryButton.setEnabled(true);


            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here avoids leaking the dialog's window. Setting the field to null makes the
        // pending query callback skip its updates.
        if(loadingDialog!=null&&loadingDialog.isShowing()){
            loadingDialog.dismiss();
            loadingDialog=null;
        }
    }


}
