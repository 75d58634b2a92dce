/*
 * Login form: user name, then password, sent to forumManager.login.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.system.dz.specialspiel.R;

import app.core.api.ForumRepository.ForumPage;

/** The forum's login: user name and password; the forum manager keeps a good one in the account store. */
public class ForumSignInActivity extends ForumFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, which creates fields. Index 1 is the password field in
        // hint order, so its text is masked.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    protected int[] hints() {
        return new int[]{R.string.forum_user_name, R.string.forum_password};
    }

    @Override
    protected ForumPage<?> send(String[] values) {
        return app.forumManager.login(moduleId, values[0], values[1]);
    }
}
