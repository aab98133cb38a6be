/*
 * Wires a voice button to the platform speech recognizer and lets the user pick one word from the
 * recognized results. setupVoiceButton checks once per process whether any activity handles speech
 * recognition, and a click starts recognition for a result in the hosting activity. That activity
 * reads the results with getResults and shows this dialog through showWords. A picked word is
 * capitalized and handed to the activity, which must implement WordPickListener, and the word list
 * survives recreation through the saved-instance bundle.
 */
package com.calralia.mlist.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageView;

import com.calralia.mlist.R;
import com.calralia.mlist.custom.MissingDialogFragment;
import com.calralia.mlist.custom.ToolbarActivity;
import com.calralia.mlist.support.ToastHelper;

import java.util.ArrayList;

/**
 * This dialog shows a list of words to be picked by the user.
 * The words are extracted from the results of voice recognition.
 */
public class VoiceWordsDialog extends MissingDialogFragment {

    /**
     * Static, so the check runs once for the whole process and every button set up afterwards
     * shares its result.
     */
    private static boolean voiceInitialized;
    /**
     * Holds the cached result; meaningful only once voiceInitialized is true.
     */
    protected static boolean voiceAvailable;

    protected ArrayList<String> words;
    protected WordPickListener listener;

    /**
     * Returns the recognizer's candidate phrases from the result intent; data must be non-null or
     * this call throws.
     */
    public static ArrayList<String> getResults(Intent data) {
        return data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    }

    public static void logRecognized(ToolbarActivity context, int qtd) {
        Bundle bundle = new Bundle(1);
        bundle.putInt("qtd_result", qtd);
        context.logEvent("voice_recognized", bundle);
    }

    public static void setupVoiceButton(final ToolbarActivity activity, ImageView voiceButton) {
        // Checks the availability of speech recognition only once
        if (!voiceInitialized) {
            // Available means at least one installed activity answers the speech-recognition
            // intent.
            voiceAvailable = !activity.getPackageManager().queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
            voiceInitialized = true;
        }
        if (!voiceAvailable) {
            // The button stays clickable when recognition is unavailable; its click then only
            // shows a toast.
            voiceButton.setImageResource(R.drawable.ic_action_voice_inactive);
        }
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceAvailable) {
                    activity.logEvent("voice_click", null);
                    startRecognition(activity);
                } else {
                    ToastHelper.showToast(R.string.msg_voice_inative, true);
                }
            }
        });
    }

    /**
     * Upper-cases only the first character, so "milk bread" becomes "Milk bread". An empty string
     * is returned unchanged, and a single character is upper-cased as a whole string.
     */
    public static String capitalize(String item) {
        switch (item.length()) {
            case 0:
                return item;
            case 1:
                return item.toUpperCase();
            default:
                return Character.toUpperCase(item.charAt(0)) + item.substring(1);
        }
    }

    protected static void startRecognition(Activity activity) {
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // The result returns to the activity's onActivityResult with request code 20.
        activity.startActivityForResult(voice, 20);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the activity reference when the fragment is destroyed; onCreateDialog sets it
        // again on recreation.
        listener = null;
    }

    public void showWords(androidx.fragment.app.FragmentManager fm, ArrayList<String> words) {
        // Words must be set before show, because onCreateDialog reads them to build the rows, and
        // a null list would fail there.
        this.words = words;
        show(fm, "DWL");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so a recreated dialog, which is not built through showWords, still has its rows.
        outState.putStringArrayList("word_list", words);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (!wasCreated()) {
                return createMissingDialog(getActivity());
            }
            words = savedInstanceState.getStringArrayList("word_list");
        }
        // Whatever getActivity() returns must implement WordPickListener, or this cast throws.
        listener = (WordPickListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.text_voice_word_pick);
        builder.setItems(words.toArray(new CharSequence[words.size()]),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row index maps directly into words because the rows were built from the same
                // list in the same order.
                listener.onWordPicked(capitalize(words.get(which)));
                dismiss();
            }
        });
        // Back presses do not close it, and with no buttons the rows are the only built-in way to
        // close it.
        setCancelable(false);
        return builder.create();
    }

    public static interface WordPickListener {
        void onWordPicked(CharSequence word);
    }
}
