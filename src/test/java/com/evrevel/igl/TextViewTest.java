/*
 * Drives the on-screen text field that native code opens with ShowTextView on the game thread, and
 * checks what reaches the engine log from Game.engine(). setUp starts the activity and takes the
 * field from the static s_textView. calls() cuts the log down to text and keyboard entries, so the
 * tests compare counts taken before and after an action. The tests cover the regex filter and the
 * enter key, how the numeric codes become an input type and IME action, and hiding followed by the
 * back key.
 */
package com.evrevel.igl;

import static android.text.InputType.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text input for native code. */
@RunWith(RobolectricTestRunner.class)
public class TextViewTest {
  Activity activity;
  TextView.iglEditText field;

  @Before public void setUp() throws Exception {
    activity = Game.start().get();
    field = TextView.s_textView.m_keyboardText;
  }

  private static List<String> calls() {
    List<String> r = new ArrayList<>(Game.engine());
    // matches needs the whole string, so the trailing .* lets any suffix through: "updateText 123"
    // and "keyboardEnterKey" are kept, while "onVideoComplete" is dropped.
    r.removeIf(m -> !m.matches("(updateText|keyboard).*"));
    return r;
  }

  private boolean keyboardShown() {
    // Robolectric's shadow InputMethodManager records whether soft input was last shown or hidden.
    return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
  }

  @Test public void typedTextFilteredAndEnterReachEngine() throws Exception {
    // Arguments follow the column order of the cases table below: keyboard 4, return key 1, caps
    // 0, no autocorrect, a filter of up to four digits, and 600.
    Game.onGameThread(() -> TextView.ShowTextView(4, 1, 0, false, "[0-9]{0,4}", 600));
    Game.onGameThread(() -> TextView.setText("12"));
    assertEquals(View.VISIBLE, field.getVisibility());
    assertTrue(keyboardShown());
    assertEquals("12", field.getText().toString());
    // The count is taken after setText, so later assertions index only entries made by the edits
    // below.
    int n = calls().size();
    field.append("3");
    // An accepted character sends the whole text, not just the added character.
    assertEquals("updateText 123", calls().get(n));
    field.append("x");
    // Appending x makes 123x, which fails [0-9]{0,4}, so the field is put back to 123.
    assertEquals("rejected edit restores the text", "123", field.getText().toString());
    field.onEditorAction(IME_ACTION_DONE);
    // Only the updateText 123 entry lies past n: neither the rejected x nor a DONE action reached
    // the engine here, while the GO action below sends keyboardEnterKey.
    assertEquals(n + 1, calls().size());
    field.onEditorAction(IME_ACTION_GO);
    assertEquals("keyboardEnterKey", calls().get(calls().size() - 1));
  }

  @Test public void codesSetKeyboardReturnKeyCapsAndCorrection() throws Exception {
    // Autocorrect 1 gives AUTO_CORRECT and 0 gives NO_SUGGESTIONS; caps 1, 2 and 3 give CAP_WORDS,
    // CAP_SENTENCES and CAP_CHARACTERS; return keys 2, 3 and 4 give SEARCH, SEND and NEXT; code 9
    // in the first three columns falls back to what 0 gives.
    int[][] cases = { // keyboard, return key, caps, autocorrect, input type, ime action
        {0, 0, 0, 1, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_AUTO_CORRECT, IME_ACTION_DONE},
        {2, 2, 2, 0, TYPE_CLASS_NUMBER | TYPE_TEXT_FLAG_NO_SUGGESTIONS | TYPE_TEXT_FLAG_CAP_SENTENCES, IME_ACTION_SEARCH},
        {5, 3, 3, 0, TYPE_CLASS_PHONE | TYPE_TEXT_FLAG_NO_SUGGESTIONS | TYPE_TEXT_FLAG_CAP_CHARACTERS, IME_ACTION_SEND},
        {1, 4, 1, 1, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_AUTO_CORRECT | TYPE_TEXT_FLAG_CAP_WORDS, IME_ACTION_NEXT},
        {3, 0, 0, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_URI | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE},
        {6, 0, 0, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PERSON_NAME | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE},
        {7, 0, 0, 0, TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE},
        {9, 9, 9, 0, TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_NO_SUGGESTIONS, IME_ACTION_DONE}};
    for (int[] c : cases) {
      Game.onGameThread(() -> TextView.ShowTextView(c[0], c[1], c[2], c[3] == 1, ".*", 600));
      assertEquals(c[4], field.getInputType());
      // IME_FLAG_NO_FULLSCREEN is expected on every row, whatever the return key.
      assertEquals(c[5] | IME_FLAG_NO_FULLSCREEN, field.getImeOptions());
    }
  }

  @Test public void hidingAndBackKey() throws Exception {
    Game.onGameThread(() -> TextView.ShowTextView(0, 0, 0, false, ".*", 600));
    Game.onGameThread(() -> TextView.setText("ab"));
    int n = calls().size();
    TextView.s_textView.HideKeyboard(); // the field never holds the input connection under Robolectric
    Game.onGameThread(TextView::HideTextView);
    assertEquals(View.INVISIBLE, field.getVisibility());
    // The field is left INVISIBLE, while the whole keyboard layout is removed with GONE.
    assertEquals(View.GONE, TextView.s_textView.m_keyboardLayout.getVisibility());
    assertFalse(keyboardShown());
    field.append("c");
    assertEquals("no keyboardClosed, watcher detached", n, calls().size());
    // Back is delivered straight to the field before the IME sees it; this is what reports
    // keyboardClosed and moves focus back to the GL surface.
    field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertEquals("keyboardClosed", calls().get(n));
    assertTrue(activity.glSurfaceView.isFocused());
  }
}
