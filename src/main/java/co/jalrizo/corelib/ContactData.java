package co.jalrizo.corelib;

/**
 * A contact matched to a dialled number.
 */
public class ContactData {
    public String name;
    public String contactId;
    public String contactLabel;
}
