/*
 * Stores a settings panel and an index behind the PanelAction interface. No behaviour is defined
 * here.
 */
package app.ui;

public final class SettingsIndexListener implements PanelAction {
    public final int index;
    public final SettingsPanel panel;

    public SettingsIndexListener(SettingsPanel panel, int index) {
        this.index = index;
        this.panel = panel;
    }
}
