/*
 * Holds the state of one emergency alert in public mutable fields: ids, service-provider numbers,
 * type and resolution strings, a start time and three flags. Every field starts at 0, an empty
 * string or false, except EMERGENCY_TRACKING, which starts true. Reset writes back exactly those
 * starting values, and the constructor calls it. Copy overwrites all eighteen fields from another
 * instance, so one object can take over a second alert's state without being replaced.
 */
package za.co.melrilor.sos.tools;

public class Alert {
    /**
     * These initial values are repeated in Reset; a field added or changed in one list must be
     * changed in the other, or a reset instance will differ from a new one.
     */
    public int        EMERGENCY_ID                        = 0;
    public int        SOS_SERVICE_TYPE_ID                 = 0;
    public String     EMERGENCY_ENTITY                    = "";
    public String     EMERGENCY_EVENT_TYPE                = "";
    public String     EVENT_TYPE                          = "";
    public int        SOS_EMERGENCY_SERVICE_PROVIDER_ID   = 0;
    public int        SERVICE_PROVIDER_ID                 = 0;
    public int        DYNAMIC_BUTTON_SERVICE_PROVIDER_ID  = 0;
    public String     DYNAMIC_BUTTON_SP_NUMBER            = "";
    public int        DYNAMIC_BUTTON_EMERGENCY_ID         = 0;
    public String     EMERGENCY_SP_NUMBER                 = "";
    public String     EMERGENCY_TYPE                      = "";
    public String     EMERGENCY_CLEAR_TIME                = "";
    /**
     * The start time is held as a long, while the clear time is a String; callers must convert
     * between the two themselves.
     */
    public long       EMERGENCY_START_TIME                = 0;
    public String     EMERGENCY_RESOLUTION                = "";
    /**
     * This is the only flag that defaults to true, both here and in Reset.
     */
    public boolean    EMERGENCY_TRACKING                  = true;
    public boolean    VOICE_CALL                          = false;
    public boolean    USER_NOTIFIED                       = false;

    public Alert(){
        this.Reset();
    }

    /**
     * Restores every field to its starting value, so an instance can be cleared and reused in
     * place. Holders of a reference see the cleared values at once.
     */
    public void Reset(){
        EMERGENCY_ID                        = 0;
        SOS_SERVICE_TYPE_ID                 = 0;
        EMERGENCY_ENTITY                    = "";
        EMERGENCY_EVENT_TYPE                = "";
        EVENT_TYPE                          = "";
        SOS_EMERGENCY_SERVICE_PROVIDER_ID   = 0;
        SERVICE_PROVIDER_ID                 = 0;
        DYNAMIC_BUTTON_SERVICE_PROVIDER_ID  = 0;
        DYNAMIC_BUTTON_SP_NUMBER            = "";
        DYNAMIC_BUTTON_EMERGENCY_ID         = 0;
        EMERGENCY_SP_NUMBER                 = "";
        EMERGENCY_TYPE                      = "";
        EMERGENCY_CLEAR_TIME                = "";
        EMERGENCY_START_TIME                = 0;
        EMERGENCY_RESOLUTION                = "";
        EMERGENCY_TRACKING                  = true;
        VOICE_CALL                          = false;
        USER_NOTIFIED                       = false;
    }

    /**
     * A null source leaves this instance untouched and reports nothing. Otherwise each field is
     * assigned directly, so the String fields share the source's references rather than new
     * copies.
     */
    public void Copy(Alert src) {
        if (src != null) {
            this.EMERGENCY_ID = src.EMERGENCY_ID;
            this.SOS_SERVICE_TYPE_ID = src.SOS_SERVICE_TYPE_ID;
            this.EMERGENCY_ENTITY = src.EMERGENCY_ENTITY;
            this.EMERGENCY_EVENT_TYPE = src.EMERGENCY_EVENT_TYPE;
            this.EVENT_TYPE = src.EVENT_TYPE;
            this.SOS_EMERGENCY_SERVICE_PROVIDER_ID = src.SOS_EMERGENCY_SERVICE_PROVIDER_ID;
            this.SERVICE_PROVIDER_ID = src.SERVICE_PROVIDER_ID;
            this.DYNAMIC_BUTTON_SERVICE_PROVIDER_ID = src.DYNAMIC_BUTTON_SERVICE_PROVIDER_ID;
            this.DYNAMIC_BUTTON_SP_NUMBER = src.DYNAMIC_BUTTON_SP_NUMBER;
            this.DYNAMIC_BUTTON_EMERGENCY_ID = src.DYNAMIC_BUTTON_EMERGENCY_ID;
            this.EMERGENCY_SP_NUMBER = src.EMERGENCY_SP_NUMBER;
            this.EMERGENCY_TYPE = src.EMERGENCY_TYPE;
            this.EMERGENCY_CLEAR_TIME = src.EMERGENCY_CLEAR_TIME;
            this.EMERGENCY_START_TIME = src.EMERGENCY_START_TIME;
            this.EMERGENCY_RESOLUTION = src.EMERGENCY_RESOLUTION;
            this.EMERGENCY_TRACKING = src.EMERGENCY_TRACKING;
            this.VOICE_CALL = src.VOICE_CALL;
            this.USER_NOTIFIED = src.USER_NOTIFIED;
        }
    }
}
