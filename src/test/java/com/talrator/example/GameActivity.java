package com.talrator.example;

import android.app.Activity;

/** The example game's activity, named by the manifest's com_talrator_game_activity. */
public class GameActivity extends Activity {
}
