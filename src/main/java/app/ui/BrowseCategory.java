/*
 * Three browse categories; each constant's ordinal follows this declaration order.
 */
package app.ui;

public enum BrowseCategory {
      GROUPS,
      CHANNELS,
      PROGRAMS
}
