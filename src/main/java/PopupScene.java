// a scene shown over a running level; SideScrollingScreen lets one be replaced by its pause menu
public abstract class PopupScene implements Scene
{
}
