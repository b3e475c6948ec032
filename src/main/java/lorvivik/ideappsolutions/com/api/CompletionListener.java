/*
 * Shared callback reporting success plus an error message that may be null.
 */
package lorvivik.ideappsolutions.com.api;

public interface CompletionListener
{
    void onComplete(boolean success, String errorMessage);
}
