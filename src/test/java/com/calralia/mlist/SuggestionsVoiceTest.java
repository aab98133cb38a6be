/*
 * Exercises the item screen's name and category suggestions and voice input on both the item
 * screen and the list-name dialog. Tests seed rows straight into the database with SQL, then start
 * the main activity, open a new item and drive it through typed text and toolbar menu actions. The
 * listId field ties each test's seeded rows to the list that openItem works in. Voice tests
 * register a fake speech recognizer with the package manager and hand results back through
 * receiveResult.
 */
package com.calralia.mlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.calralia.mlist.adapter.DropdownAdapter;
import com.calralia.mlist.dialog.VoiceWordsDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SuggestionsVoiceTest extends AppTest {
    /**
     * Id of the list the current test works in; 0 means none yet, and openItem then adds one.
     */
    private int listId;

    /** The speech check runs once per process; each test starts from an unchecked device. */
    @Before
    public void forgetTheSpeechCheck() throws Exception {
        // The static flag is cleared through reflection with a null target; without this, a
        // recognizer installed or missing in an earlier test would decide the next one.
        Field checked = VoiceWordsDialog.class.getDeclaredField("voiceInitialized");
        checked.setAccessible(true);
        checked.setBoolean(null, false);
    }

    private static void installRecognizer() {
        // A ResolveInfo with an activity is enough for a query of ACTION_RECOGNIZE_SPEECH to find
        // a recognizer.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
    }

    private ItemActivity openItem() {
        // Keeps a list the test already added instead of adding a second one.
        listId = listId == 0 ? addList("Market", 0, 0) : listId;
        if (main == null) start();
        return openNewItem();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        idle();
    }

    private static String names(DropdownAdapter adapter) {
        StringBuilder names = new StringBuilder();
        // Joins the adapter's entry names in order, space-separated, e.g. "Bread Eggs"; trim drops
        // the trailing space, and an empty adapter gives "".
        for (int i = 0; i < adapter.getCount(); i++) names.append(adapter.getItem(i).name).append(' ');
        return names.toString().trim();
    }

    private static DropdownAdapter dropdown(ItemActivity item, int id) {
        AutoCompleteTextView field = item.findViewById(id);
        // The field may have no adapter right after the screen opens, so the test waits until one
        // is set.
        waitFor(() -> field.getAdapter() != null);
        return (DropdownAdapter) field.getAdapter();
    }

    private static Intent recognized(String... words) {
        // Builds the data a recognizer returns: candidate phrases in order under EXTRA_RESULTS as
        // a string ArrayList.
        return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(words)));
    }

    @Test
    public void savedNamesAndCategoriesDropDownInTheNextItem() {
        listId = addList("Market", 0, 0);
        int other = addList("Hardware", 0, 1);
        // Bread and Eggs belong to Market, while Jam and the category Metal belong to Hardware, so
        // neither Jam nor Metal may appear in Market's dropdowns.
        db().execSQL("INSERT INTO item_suggestions (list_id, name, frequency) VALUES (?, 'Bread', 3), (?, 'Eggs', 1), (?, 'Jam', 2)",
                new Object[]{listId, listId, other});
        db().execSQL("INSERT INTO category (list_id, name) VALUES (?, 'Metal')", new Object[]{other});
        start();
        pick(2);

        ItemActivity item = openItem();
        type(item, R.id.edit_text_name, "Eggs");
        type(item, R.id.edit_text_category, "Dairy");
        menu(item, R.id.action_save);
        finishInto(item);
        // Saving Eggs must raise its frequency from 1 to 2 and record Dairy as a category of this
        // list; both checks must hold together.
        waitFor(() -> count("item_suggestions", "name = 'Eggs' AND frequency = 2") == 1
                && count("category", "name = 'Dairy' AND list_id = " + listId) == 1);

        item = openItem();
        // Jam, seeded under Hardware, is absent from the name list.
        assertEquals("Bread Eggs", names(dropdown(item, R.id.edit_text_name)));
        assertEquals("Dairy", names(dropdown(item, R.id.edit_text_category)));
    }

    @Test
    public void onlyALongPressOnADropdownButtonDeletesTheSuggestion() {
        listId = addList("Market", 0, 0);
        db().execSQL("INSERT INTO item_suggestions (list_id, name) VALUES (?, 'Bread')", new Object[]{listId});
        ItemActivity item = openItem();
        DropdownAdapter names = dropdown(item, R.id.edit_text_name);
        // The row view is built straight from the adapter with a new FrameLayout as parent,
        // without opening the dropdown popup.
        ImageView button = names.getView(0, null, new FrameLayout(item)).findViewById(R.id.button);

        button.performClick();
        // A plain click only shows a hint toast and keeps the row.
        assertEquals("Long press to delete", ShadowToast.getTextOfLatestToast());
        assertEquals(1, names.getCount());

        button.performLongClick();
        assertEquals(0, names.getCount());
        // The adapter drops the row at once, while the database row is awaited.
        waitFor(() -> count("item_suggestions", null) == 0);
    }

    @Test
    public void theMenuSwitchesSuggestionsOffAndClearsTheHistory() {
        listId = addList("Market", 0, 0);
        db().execSQL("INSERT INTO item_suggestions (list_id, name) VALUES (?, 'Bread')", new Object[]{listId});
        ItemActivity item = openItem();
        DropdownAdapter names = dropdown(item, R.id.edit_text_name);

        menu(item, R.id.action_clear_items_history);
        // Clearing history empties both the table and the already attached dropdown with no wait.
        assertEquals(0, count("item_suggestions", null));
        assertEquals(0, names.getCount());

        menu(item, R.id.action_suggest_items);
        assertFalse(MedApplication.getSettingsStore().isSuggestItems());
        type(item, R.id.edit_text_name, "Salt");
        menu(item, R.id.action_save);
        finishInto(item);
        // With suggestions off, saving Salt adds no suggestion row.
        assertEquals(0, count("item_suggestions", null));

        // Off, the name field has no dropdown yet: on and off again before the names arrive.
        item = openItem();
        Menu menu = ((Toolbar) item.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_suggest_items, 0);
        menu.performIdentifierAction(R.id.action_suggest_items, 0);
        assertFalse(MedApplication.getSettingsStore().isSuggestItems());
    }

    @Test
    public void voiceFillsTheItemNameFromOneWordOrThePickedWord() {
        installRecognizer();
        ItemActivity item = openItem();
        item.findViewById(R.id.button_voice).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(item).getNextStartedActivityForResult();
        assertEquals(20, voice.requestCode);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());

        shadowOf(item).receiveResult(voice.intent, Activity.RESULT_OK, recognized("milk"));
        // A single result fills the name directly with its first letter upper-cased: milk becomes
        // Milk.
        assertEquals("Milk", text(item.findViewById(R.id.edit_text_name)));

        item.findViewById(R.id.button_voice).performClick();
        voice = shadowOf(item).getNextStartedActivityForResult();
        opened.pause();
        // The result arrives while the activity is paused; with two candidates, a dialog tagged
        // DWL lists them after it resumes.
        shadowOf(item).receiveResult(voice.intent, Activity.RESULT_OK, recognized("silk", "soy milk"));
        opened.resume();
        // Index 1 picks "soy milk", and only its first letter is upper-cased.
        shadowOf(dialog(item, "DWL")).clickOnItem(1);
        assertEquals("Soy milk", text(item.findViewById(R.id.edit_text_name)));
    }

    @Test
    public void voiceFillsTheListName() {
        installRecognizer();
        MainActivity activity = start();
        pick(0);
        // Spinner entry 0 is the create row, which opens the list-name dialog tagged DL; its voice
        // button starts recognition from the main activity.
        AlertDialog dialog = dialog("DL");
        dialog.findViewById(R.id.button_voice).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(20, voice.requestCode);

        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK, recognized("party"));
        assertEquals("Party", text(dialog.findViewById(R.id.edit_text_name)));
    }

    @Test
    public void withoutARecognizerTheVoiceIconIsInactiveAndATapTells() {
        ItemActivity item = openItem();
        ImageView button = item.findViewById(R.id.button_voice);
        // Without installRecognizer no activity answers the speech intent, so the button shows the
        // inactive icon.
        assertEquals(R.drawable.ic_action_voice_inactive, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        assertEquals("Voice input is not available on this device", ShadowToast.getTextOfLatestToast());
        // The tap only shows a toast and starts no recognizer activity.
        assertNull(shadowOf(item).getNextStartedActivityForResult());
    }
}
