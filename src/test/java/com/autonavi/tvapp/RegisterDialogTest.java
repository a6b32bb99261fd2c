/*
 * Checks RegisterDialog as built by its Builder. One listener records the which value of every
 * button click, show idles the main looper so the dialog is laid out, and the tests read texts,
 * visibility and clicks from the shown views. The first test fills every field, the second walks
 * through the empty-field messages, and the third covers the other buttons, the back key and a
 * builder with only a register button.
 */
package com.autonavi.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterDialogTest {
    private final List<Integer> clicks = new ArrayList<Integer>();
    /**
     * Adds each click's which value in order, so tests can compare the whole sequence at once.
     */
    private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            clicks.add(which);
        }
    };
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private RegisterDialog.Builder builder() {
        // The same listener goes to every button, so only the which value tells the buttons apart.
        return new RegisterDialog.Builder(activity).setTitle("注册").setBackKeyListener(listener)
                .setPositiveButton("注册", listener).setNeutralButton("条款", listener).setSmsButton("获取验证码", listener);
    }

    private RegisterDialog show(RegisterDialog.Builder builder) {
        RegisterDialog dialog = builder.create();
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsPresetTextsAndRegistersWhenAllAreFilled() {
        RegisterDialog dialog = show(builder().setPhoneNum("13800138000").setAuthCode("1234")
                .setNickName("tv").setPassword("secret").setMessage("请填写"));

        assertEquals("注册", ((TextView) dialog.findViewById(R.id.reg_title)).getText().toString());
        // getMessage gives the text of the message area, which also shows the empty-field errors
        // checked in the next test.
        assertEquals("请填写", dialog.getMessage());
        EditText phone = (EditText) dialog.findViewById(R.id.phoneNumtext);
        assertEquals("13800138000", phone.getText().toString());
        // room for what is typed: twelve characters of the field's text size at the least
        assertTrue(phone.getWidth() >= 12 * phone.getTextSize());

        dialog.findViewById(R.id.registerButton).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void registerNamesTheFirstEmptyFieldInScreenOrder() {
        RegisterDialog dialog = show(builder());
        View register = dialog.findViewById(R.id.registerButton);
        int[] fields = {R.id.phoneNumtext, R.id.secCodeText, R.id.nickNameText, R.id.pwdText};
        String[] messages = {"手机号不能为空！", "验证码不能为空！", "昵称不能为空！", "密码不能为空！"};

        // Each click names the first field still empty, and the loop then fills that field. The
        // four clicks therefore step through phone, code, nick name and password, and the listener
        // sees nothing until all four hold text.
        for (int i = 0; i < fields.length; i++) {
            register.performClick();
            assertEquals(messages[i], dialog.getMessage());
            ((EditText) dialog.findViewById(fields[i])).setText("x");
        }
        assertTrue(clicks.isEmpty());
        register.performClick();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void otherButtonsAndExits() {
        RegisterDialog dialog = show(builder());
        dialog.findViewById(R.id.smsBtn).performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.policyButton).performClick();
        assertFalse(dialog.isShowing());

        dialog = show(builder());
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(dialog.isShowing());

        dialog = show(builder());
        dialog.findViewById(R.id.returnView).performClick();
        assertFalse(dialog.isShowing());
        // The SMS button reports BUTTON_NEGATIVE and keeps the dialog open, and the terms button
        // reports BUTTON_NEUTRAL and closes it. Both the back key and returnView report 0 through
        // the back-key listener and close it.
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, 0, 0), clicks);

        // Only a positive button is set here, so the terms and SMS buttons, which were never set,
        // are expected to be GONE.
        dialog = show(new RegisterDialog.Builder(activity).setPositiveButton("注册", listener));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.registerButton).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.policyButton).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.smsBtn).getVisibility());
    }
}
