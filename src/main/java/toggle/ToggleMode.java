package toggle;

/** How a touch changes a two-state switch (the variable-zoom scope). */
public interface ToggleMode {
    enum ToggleAction {SWITCH, SET_TRUE, SET_FALSE}
}
