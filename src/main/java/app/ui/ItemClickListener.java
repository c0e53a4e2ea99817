/*
 * Single abstract method, so a lambda can serve as the listener.
 */
package app.ui;

/**
 * Told the adapter position of a clicked guide row.
 */
public interface ItemClickListener {
    void onItemClick(int position);
}
