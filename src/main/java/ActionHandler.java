public interface ActionHandler
{
    public void onAction(Menu menu2, int i, int j);
}
