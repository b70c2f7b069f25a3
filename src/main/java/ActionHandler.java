/**
 * Callback that receives the menu, the chosen item index and an event type code.
 */
public interface ActionHandler
{
    public void onAction(Menu menu, int itemIndex, int eventType);
}
