/*
 * Callback for deleting the item with the given content id.
 */
package xyz.fenveza.relaxation.ui.Adapters;

public interface OnDeleteListener {

    void onItemDelete(int contentId);
}
