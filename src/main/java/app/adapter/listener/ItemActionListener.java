/*
 * Callback interface through which list adapters report taps on their rows.
 */
package app.adapter.listener;

/**
 * A list row's action: the row position and the command code its adapter sends.
 */
public interface ItemActionListener {
    boolean onItemAction(int position, int cmd);
}
