/*
 * Callback pair that receives text progress messages and a completion signal.
 */
package app.listener;

public interface StatusListener
{
    void onMessage(String message);

    void onDone();
}
