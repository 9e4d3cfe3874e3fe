/*
 * Runs the game inside the Cocos2d-x activity and forwards each lifecycle callback, back press and
 * activity result to one GameJavaHelper created in onCreate, so every other callback relies on
 * onCreate having run first.
 */
package com.taprun.bubblefarm;

import android.content.Intent;
import android.os.Bundle;

import com.GameJavaHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: creates the Java helper and hands it the lifecycle. */
public class AppActivity extends Cocos2dxActivity {
    /**
     * Created in onCreate; every later callback dereferences it without a null check.
     */
    private GameJavaHelper helper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper = new GameJavaHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        helper.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.onStop();
    }

    @Override
    protected void onDestroy() {
        // The helper is torn down before the superclass destroys the activity, the reverse of the
        // other callbacks, which call super first.
        helper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the platform's default back handling, finishing the activity,
        // does not run; the helper alone decides what back does.
        helper.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.onActivityResult(requestCode, resultCode, data);
    }
}
