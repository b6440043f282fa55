package za.co.melrilor.sos.ui.picker;

/**
 * One option of the GenericPicker: the name shown, the ID handed back and a rank that sorts the
 * option. Options of a lower rank come first, so the "None" and "Other" options, made with rank 0,
 * sit above the providers, which are sorted by name.
 */
public class Generic {
    /**
     * One above the rank 0 that "None" and "Other" use, so any option built without a rank sorts
     * after them.
     */
    private static final int DEFAULT_RANK = 1;

    private String name;
    private String id;
    private int rank;

    /**
     * No ID is held, so the listener receives null as the ID.
     */
    public Generic(String name) {
        this(name, null);
    }

    public Generic(String name, String id) {
        this(name, id, DEFAULT_RANK);
    }

    public Generic(String name, String id, int rank) {
        this.name = name;
        this.id = id;
        this.rank = rank;
    }

    public String getName() {
        return name;
    }

    public String getID() {
        return id;
    }

    /**
     * Orders by rank, then by name ignoring case.
     */
    public static int compare(Generic lhs, Generic rhs) {
        if (lhs.rank != rhs.rank) {
            // Ranks are compared rather than subtracted, so ranks far apart cannot overflow the
            // result.
            return lhs.rank < rhs.rank ? -1 : 1;
        }
        // A null name on either side throws NullPointerException. Names that differ only in case
        // compare as equal.
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
