/*
 * Receives the name and ID of the option tapped in the picker.
 */
package za.co.melrilor.sos.ui.picker;

public interface GenericPickerListener {
    void onSelected(String name, String id);
}
