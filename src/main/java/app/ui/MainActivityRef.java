package app.ui;

import com.melvedor.player.ui.MainActivity;

/**
 * Holds a MainActivity in a final field; no behavior of its own.
 */
public final class MainActivityRef { public final MainActivity activity; public MainActivityRef(MainActivity activity){this.activity=activity;} }
