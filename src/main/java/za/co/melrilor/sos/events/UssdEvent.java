/*
 * Immutable event that carries a USSD string and a service provider number, stamped with the
 * wall-clock milliseconds at which it was constructed.
 */
package za.co.melrilor.sos.events;

public class UssdEvent {
    public final long triggerTime = System.currentTimeMillis();;
    public final String ussdString,serviceProviderNumber;

    public UssdEvent(String ussdsString, String serviceProviderNumber) {
        this.ussdString = ussdsString;
        this.serviceProviderNumber = serviceProviderNumber;
    }
}
