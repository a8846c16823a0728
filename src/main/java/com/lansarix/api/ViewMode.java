/*
 * Lists the overlay modes, each with a display name, a mode string and optional aliases. A static
 * map built at class load resolves text to a mode without regard to case. For example,
 * lookup("discoveryStrip") becomes "discoverystrip" and gives DISCOVERY_STRIP, and
 * lookup("Fullscreen") gives EXPANDED through its alias.
 */
package com.lansarix.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The mode that the overlay will be in.
 *
 * <ul>
 * <li>{@link #HIDDEN} - The overlay will be hidden.</li>
 * <li>{@link #LOGO} - The overlay will be displayed with only the Origin logo.</li>
 * <li>{@link #DISCOVERY_STRIP} - The Overlay will be displayed with the Origin logo plus
 * the discovery strip.</li>
 * <li>{@link #EXPANDED} - The Overlay will be displayed in expanded mode.</li>
 * </ul>
 *
 */
public enum ViewMode {
  HIDDEN("hidden", "hidden"),
  LOGO("logo", "logo"),
  DISCOVERY_STRIP("discovery strip", "discoveryStrip"),
  EXPANDED("expanded page", "expanded", "fullscreen"),
  ;

  /**
   * Returns null both for null input and for text that matches no mode string or alias.
   */
  public static ViewMode lookup(String name) {
    if (name != null) {
      return lookup.get(name.toLowerCase());
    } else {
      return null;
    }
  }

  public final String modeString;
  public final String prettyName;
  private final String[] aka;
  /**
   * The map must be declared before the static block, because static initializers run in text
   * order after the constants are built.
   */
  private static Map<String, ViewMode> lookup = new HashMap<String, ViewMode>();

  private ViewMode(String prettyName, String modeString, String... aka) {
    this.modeString = modeString;
    this.prettyName = prettyName;
    this.aka = aka;
  }

  static {
    for (ViewMode mode : values()) {
      lookup.put(mode.modeString.toLowerCase(), mode);
      for (String aka : mode.aka) {
        // Aliases are stored as written and not lowercased, while lookup always lowercases its
        // input, so an alias can only match if it is written in lowercase.
        lookup.put(aka, mode);
      }
    }
  }
}
