package com.melvedor.player.start;

/** The host's part of the device: stand-ins for what a real device offers and Robolectric lacks. */
final class HostDevice {
    private HostDevice() {
    }

    static void register() {
        devicecerts.AndroidCAStoreProvider.register();
    }
}
