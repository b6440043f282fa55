/*
 * Stand-in for the country picker library's listener (com.countrypicker), which is not served
 * here. Written from its callers: MainActivity, AddContactActivity and EnterMobileActivity.
 */
package com.countrypicker;

public interface CountryPickerListener {
    /**
     * @param name      the country's name in the device's language
     * @param code      ISO 3166 region code, e.g. "ZA"
     * @param dialCode  dialling code with a leading plus, e.g. "+27"
     * @param flagResId flag drawable; 0, as the stand-in ships no flag images
     */
    void onSelectCountry(String name, String code, String dialCode, int flagResId);
}
