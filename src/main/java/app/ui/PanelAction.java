package app.ui;

/**
 * The listener a ToggleSwitchView reports to; SettingsIndexListener carries the panel and the
 * row index that ToggleSwitchView.performClick switches on.
 */
public interface PanelAction {
}
