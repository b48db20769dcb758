// implemented by the owner of the screens so that they can
// send requests back to it
public interface TextHost 
{
	// some events take text arguments so here is one
	public void showMessage( String msg );
	/**
	 * Screens call this to end the app; SaveScreen does so on key 7.
	 */
	public void close();
	public Object getResource( String name );
}
