package us.calnerio.model;

/**
 * Holds a name and a company id, the id kept as a String.
 */
public class RoomCandidate {
    public final String name;
    public final String company_id;

    public RoomCandidate(String name, String company_id) {
        this.name = name;
        this.company_id = company_id;
    }
}
