/*
 * Timezone entry whose text form is its description, not its id.
 */
package lorvivik.ideappsolutions.com.models;

public class DateTimeZone {
    public String id;
    public String description;

    @Override
    public String toString() {
        return description;
    }
}
