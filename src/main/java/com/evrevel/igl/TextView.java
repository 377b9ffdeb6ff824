/*
 * Lets native code use the Android soft keyboard through an almost invisible EditText held in a
 * full-screen RelativeLayout. Native code calls the static ShowTextView with its own codes for
 * keyboard type, return key and capitalization. These are turned into an InputType and an IME
 * action, and the instance overload then positions the field, focuses it and opens the keyboard on
 * the UI thread. TextInputWrapper checks each edit against a regex. A non-matching edit is
 * reverted to the last accepted text, and a matching one is passed to native updateText. The
 * configured action key reports keyboardEnterKey, while back, HideKeyboard and onPause report
 * keyboardClosed. The static entry points all go through s_textView, so the constructor has to run
 * before any of them.
 */
package com.evrevel.igl;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.util.regex.Pattern;

public class TextView{
    final static String TAG = "TextView";
    /**
     * The static entry points reach the instance through this field, which holds the most recently
     * constructed TextView.
     */
    static TextView s_textView;

    private static final int KEYBOARD_FILTER_DEFAULT 				= 0;
    private static final int KEYBOARD_FILTER_USERNAME 				= 1;
    private static final int KEYBOARD_FILTER_GMAIL 					= 2;
    private static final int KEYBOARD_FILTER_KNIGHTS_CUSTOM 		= 3;
    private static final int KEYBOARD_FILTER_FRIENDS_CODE 			= 4;

    /**
     * Values of the keyboard argument that native code passes to the static ShowTextView.
     */
    private static final int NATIVE_DEFAULT_KEYBOARD 				= 0;
    private static final int NATIVE_ASCII_KEYBOARD 					= 1;
    private static final int NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD = 2;
    private static final int NATIVE_URL_KEYBOARD 					= 3;
    private static final int NATIVE_NUMBER_PAD_KEYBOARD 			= 4;
    private static final int NATIVE_PHONE_PAD_KEYBOARD 				= 5;
    private static final int NATIVE_NAME_PHONE_PAD_KEYBOARD 		= 6;
    private static final int NATIVE_EMAIL_KEYBOARD 					= 7;

    /**
     * Values of the return_key argument, each mapped to an EditorInfo IME action.
     */
    private static final int NATIVE_RETURN_DEFAULT_KEY 				= 0;
    private static final int NATIVE_RETURN_GO_KEY 					= 1;
    private static final int NATIVE_RETURN_SEARCH_KEY 				= 2;
    private static final int NATIVE_RETURN_SEND_KEY 				= 3;
    private static final int NATIVE_RETURN_NEXT_KEY 				= 4;

    /**
     * Values of the auto_cap argument, each mapped to an InputType capitalization flag.
     */
    private static final int NATIVE_AUTO_CAPITALIZE_NONE 			= 0;
    private static final int NATIVE_AUTO_CAPITALIZE_WORDS 			= 1;
    private static final int NATIVE_AUTO_CAPITALIZE_SENTENCE 		= 2;
    private static final int NATIVE_AUTO_CAPITALIZE_ALL 			= 3;

    //--------------------------------------------------------------------------------------
    Activity           			m_activity;
    RelativeLayout 				m_keyboardLayout;
    iglEditText        			m_keyboardText;
    /**
     * One wrapper serves as both the editor-action listener, attached once in the constructor, and
     * the text watcher, which only setText attaches.
     */
    TextInputWrapper   			m_textInputWraper;
    InputMethodManager 			m_inputService;

    //--------------------------------------------------------------------------------------
    public class iglEditText extends EditText{

        /**
         * Last size and margins applied by set_size.
         */
        int m_Width;
        int m_Height;

        int m_TopMargin;
        int m_LeftMargin;
        int m_BottomMargin;

        //--------------------------------------------------------------------------------------
        public iglEditText(Activity context){
            super(context);
            setVisibility(INVISIBLE);
            // No extract UI stops the IME from covering the screen with its own full-screen edit
            // box, so input stays on this field.
            setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            setGravity(Gravity.TOP | Gravity.LEFT);
            setBackgroundColor(Color.TRANSPARENT);
            setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));

        }

        //--------------------------------------------------------------------------------------
        @Override
        public boolean onKeyPreIme(int pKeyCode, KeyEvent pKeyEvent){
            // The framework still gets the key first and its result is returned. Back closes
            // input for both the activity and native code, once per press: on its key down, not
            // again on its key up.
            boolean ret = super.onKeyPreIme(pKeyCode, pKeyEvent);
            if(pKeyCode == KeyEvent.KEYCODE_BACK && pKeyEvent.getAction() == KeyEvent.ACTION_DOWN){
                m_activity.editTextOnBackKey();
                keyboardClosed();
            }
            return ret;
        }

        //--------------------------------------------------------------------------------------
        public void set_size(int x, int y, int width, int height){
            // The cast holds because the field is added to m_keyboardLayout, a RelativeLayout,
            // which converts plain ViewGroup params into its own type when the child is added.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

            m_LeftMargin = x;
            m_TopMargin = y;
            // This is the distance from the box's lower edge (minus padding) to the bottom of the
            // screen. For example, screenHeight 1920, y 1500, height 50 and 10 px top and bottom
            // padding give 1920 − (1550 − 10 − 10) = 390.
            m_BottomMargin = Activity.screenHeight - ((y + height) - getPaddingBottom() - getPaddingTop());

            params.leftMargin   = x;
            params.topMargin    = y;
            params.bottomMargin = m_BottomMargin;


            m_Width  = params.width = width;
            m_Height = params.height = height;

            params.alignWithParent = true;

            // With bottom alignment, the bottom margin fixes where the box's lower edge sits, so
            // the field ends up about y + height from the top in a parent as tall as screenHeight.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            setLayoutParams(params);
            invalidate();
        }

        //--------------------------------------------------------------------------------------
        public void HideTextView(){
            // The watcher is detached first so the field stops validating and reporting text while
            // hidden. Only setText attaches it again.
            removeTextChangedListener(m_textInputWraper);
            s_textView.m_inputService.hideSoftInputFromWindow(m_keyboardText.getWindowToken(), 0);
            setVisibility(INVISIBLE);
        }

    }

    public class TextInputWrapper implements TextWatcher, android.widget.TextView.OnEditorActionListener{

        /**
         * Last text that matched the pattern, used to restore the field when an edit fails the
         * check. setText also seeds it.
         */
        public String text;
        /**
         * Compiled on every ShowTextView call. Both watcher callbacks match the whole text against
         * it.
         */
        public Pattern pattern;
        /**
         * Action copied from the IME options at show time, so onEditorAction accepts only that
         * key.
         */
        public int ime_action;

        //--------------------------------------------------------------------------------------
        public void afterTextChanged(Editable s){
            // For example, with pattern [0-9]* and text "12", typing "a" gives "12a", which fails,
            // so the text is replaced with "12". That replace re-enters the watcher:
            // beforeTextChanged sees "12a" and sets text to "", then afterTextChanged sees "12",
            // which matches, so updateText("12") is called.
            if(!pattern.matcher(s).matches()){
                s.replace(0, s.length(), text);
            }
            else{
                updateText(s.toString());
            }
        }

        //--------------------------------------------------------------------------------------
        public boolean onEditorAction(android.widget.TextView pTextView, int pActionID, KeyEvent pKeyEvent){
            boolean result = false;
            // Only the configured action on this field is consumed and passed to native code. Any
            // other action returns false and so gets the framework's default handling.
            if(m_keyboardText == pTextView && pActionID == ime_action){
                keyboardEnterKey();
                result = true;
            }
            return result;
        }

        //--------------------------------------------------------------------------------------
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
            // Snapshot taken before each change. If the current text already fails the pattern,
            // the restore value becomes the empty string.
            if(!pattern.matcher(s).matches()){
                text = "";
            }
            else{
                text = s.toString();
            }
        }

        //--------------------------------------------------------------------------------------
        public void onTextChanged(CharSequence s, int start, int before, int count){
        
        }
    }

    //--------------------------------------------------------------------------------------
    public TextView(Activity activity){

        // Registers this instance for the static calls before any other setup takes place.
        s_textView = this;

        m_activity = activity;

        m_keyboardLayout = new RelativeLayout(m_activity);
        m_keyboardLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // The layout stays hidden until ShowTextView makes both it and the field visible.
        m_keyboardLayout.setVisibility(View.INVISIBLE);
        m_keyboardLayout.setGravity(Gravity.BOTTOM);

        m_keyboardText = new iglEditText(m_activity);
        m_keyboardLayout.addView(m_keyboardText);

        m_textInputWraper = new TextInputWrapper();
        m_keyboardText.setOnEditorActionListener(m_textInputWraper);

        // Here s_textView is this instance, so this is the same as asking m_activity for the
        // input-method service.
        m_inputService = (InputMethodManager) s_textView.m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    //--------------------------------------------------------------------------------------
    public void HideKeyboard(){

        // Native code is told only when this field is the IME's current target, so calling this
        // while no input is active does nothing.
        if (m_inputService.isActive(m_keyboardText)){

            m_inputService.hideSoftInputFromWindow(m_keyboardText.getWindowToken(), 0);

            keyboardClosed();
        }
    }


    //--------------------------------------------------------------------------------------
    public void onGlobalLayout(){

    }

    //--------------------------------------------------------------------------------------
    public void onPause(){

        // The work is posted to the UI thread. If the keyboard is serving this field, it is closed
        // and native code is told, just as HideKeyboard does.
        s_textView.m_activity.runOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            public void run(){
                if(s_textView.m_inputService.isActive(s_textView.m_keyboardText)){
                    s_textView.m_keyboardText.HideTextView();
                    s_textView.m_keyboardLayout.setVisibility(View.GONE);
                    keyboardClosed();
                }
            }

        });
    }
    
    //--------------------------------------------------------------------------------------
    public static void ShowTextView(final int keyboard, final int return_key, final int auto_cap, final boolean auto_correct, final String regex, final int y){

    	// Done and plain text are the defaults, and any code not matched by a switch below keeps
    	// them.
    	int ime_action = EditorInfo.IME_ACTION_DONE;
    	int input_type = InputType.TYPE_CLASS_TEXT;
    
    	// The default and ASCII codes both give plain text, and the numbers-and-punctuation and
    	// number-pad codes both give the numeric class.
    	switch (keyboard) {

            //--------------------------------------------------------------------------------------
            case NATIVE_DEFAULT_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_TEXT;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_ASCII_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_TEXT;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_NUMBERS_AND_PUNCTUATION_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_URL_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_NUMBER_PAD_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_NUMBER;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_PHONE_PAD_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_PHONE;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_NAME_PHONE_PAD_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_EMAIL_KEYBOARD: {
                input_type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            }
        }

    	switch (return_key) {

            //--------------------------------------------------------------------------------------
            case NATIVE_RETURN_DEFAULT_KEY:{
                ime_action = EditorInfo.IME_ACTION_DONE;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_RETURN_GO_KEY: {
                ime_action = EditorInfo.IME_ACTION_GO;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_RETURN_SEARCH_KEY:{
                ime_action = EditorInfo.IME_ACTION_SEARCH;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_RETURN_SEND_KEY: {
                ime_action = EditorInfo.IME_ACTION_SEND;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_RETURN_NEXT_KEY: {
                ime_action = EditorInfo.IME_ACTION_NEXT;
                break;
            }
        }

    	// The choice of suggestion flag is ORed onto the class chosen above. For example, the
    	// email keyboard with auto_correct false and no capitalization gives TEXT | EMAIL_ADDRESS
    	// | NO_SUGGESTIONS.
    	if(auto_correct)
    		input_type |= InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
    	else
    		input_type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    		
    	switch (auto_cap) {

            //--------------------------------------------------------------------------------------
            case NATIVE_AUTO_CAPITALIZE_NONE: {
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_AUTO_CAPITALIZE_WORDS: {
                input_type |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_AUTO_CAPITALIZE_SENTENCE: {
                input_type |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            }

            //--------------------------------------------------------------------------------------
            case NATIVE_AUTO_CAPITALIZE_ALL: {
                input_type |= InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            }
        }

    	// Hands the combined input type and action to the instance, which does the UI work.
    	s_textView.ShowTextView(input_type, ime_action, regex, y);
    }

    //--------------------------------------------------------------------------------------
    public void ShowTextView(final int input_type, final int ime_action, final String regex, final int _y){

        // y is computed on the calling thread before posting. It converts _y by the GL view's
        // scale, adds a ninth of the screen height, and caps the result at 100 px above the
        // bottom. For example, _y 600, scale 2 and screenHeight 1920 give round(300 + 213.3) =
        // 513.
        final int y = Math.min(Math.round(_y / Activity.instance.glSurfaceView.scale + Activity.screenHeight / 9f), Activity.screenHeight - 100);
        m_activity.runOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            public void run(){
                // DOTALL lets . also match line breaks within the text being checked.
                m_textInputWraper.pattern = Pattern.compile(regex, Pattern.DOTALL);
                // A 50x50 box with 1 px text keeps the field nearly invisible while it still takes
                // focus.
                m_keyboardText.set_size(0, y, 50, 50);
                m_keyboardText.setTextSize( TypedValue.COMPLEX_UNIT_PX, 1 );
                m_keyboardText.setSingleLine(true);
                m_keyboardText.setHorizontallyScrolling(true);
                m_keyboardText.setInputType(input_type);
                m_keyboardText.setVisibility(View.VISIBLE);
                m_keyboardLayout.setAlpha(1);
                m_keyboardLayout.setVisibility(View.VISIBLE);
                m_keyboardText.setCursorVisible(true);
                m_keyboardText.setFocusableInTouchMode(true);

                // No-fullscreen keeps the IME from taking over the screen in landscape. The action
                // bits set which key the IME shows for return.
                m_keyboardText.setImeOptions(ime_action | EditorInfo.IME_FLAG_NO_FULLSCREEN);

                m_textInputWraper.ime_action = ime_action;

                // The field has to hold focus before showSoftInput, because the IME only opens for
                // the view it is currently serving.
                m_keyboardText.requestFocusFromTouch();

                m_inputService.showSoftInput(s_textView.m_keyboardText, 0);

                // Both views are laid out again so that set_size's new params take effect.
                m_keyboardText.requestLayout();
                m_keyboardLayout.requestLayout();
            }
        });
    }

    //--------------------------------------------------------------------------------------
    public static void HideTextView(){
        // Unlike HideKeyboard and onPause, this does not call keyboardClosed, because this path is
        // itself requested from native code.
        s_textView.m_activity.runOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            public void run(){
                s_textView.m_keyboardText.HideTextView();
                s_textView.m_keyboardLayout.setVisibility(View.GONE);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    public static void setText(final String text){
        s_textView.m_activity.runOnUiThread(new Runnable(){

            //--------------------------------------------------------------------------------------
            public void run(){

                // The restore value is set first. The watcher is detached while the text is
                // cleared and filled, so these programmatic changes are neither checked nor sent
                // to native code, and it is attached again afterwards.
                s_textView.m_textInputWraper.text = text;
                s_textView.m_keyboardText.removeTextChangedListener(s_textView.m_textInputWraper);
                s_textView.m_keyboardText.setText("");
                s_textView.m_keyboardText.append(text);
                s_textView.m_keyboardText.addTextChangedListener(s_textView.m_textInputWraper);
            }
        });
    }

    //--------------------------------------------------------------------------------------
    static native void keyboardEnterKey();

    /**
     * Implemented in native code. keyboardClosed is called on the UI thread from the back key,
     * HideKeyboard and onPause, and updateText receives each accepted edit.
     */
    static native void keyboardClosed();
    static native void updateText(String text);

}
